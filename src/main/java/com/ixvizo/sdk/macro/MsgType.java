/*
 * Collects message-type codes as static constants, most of them short values grouped by feature:
 * groups and scenes, search and pairing, sensor reports, light and motor control, network setup,
 * OTA, IFTTT and device parameters. Request and response codes come in named pairs, while a set of
 * int constants prefixed TL_ uses its own numbering, several of them small integers. Nothing here
 * is computed or changes at run time.
 */
package com.ixvizo.sdk.macro;

/**
 * Every short value here lies below 0x8000, so each int literal fits a signed short without a
 * cast; a code of 0x8000 or above would need an explicit (short) cast to compile.
 */
public class MsgType {
    /**
     * Each request and response pair declared with matching names has the response one above the
     * request, as with 0x0201 and 0x0202 here.
     */
    public static final short BRIEF_SEARCH_REQ = 0x0201;
    public static final short BRIEF_SEARCH_RES = 0x0202;
    public static final short ADD_GRP_REQ = 0x0303;
    public static final short ADD_GRP_RES = 0x0304;
    public static final short DEL_GRP_REQ = 0x0305;
    public static final short DEL_GRP_RES = 0x0306;

    public static final short ADD_UPDATE_SCENE_REQ = 0x0309;
    public static final short ADD_UPDATE_SCENE_RES = 0x030A;
    public static final short DEL_SCENE_REQ = 0x030B;
    public static final short DEL_SCENE_RES = 0x030C;
    /**
     * CALL_SCENE_REQ has no response constant, unlike the other scene codes.
     */
    public static final short CALL_SCENE_REQ = 0x030D;
    public static final short DETAIL_SEARCH_REQ = 0x0225;
    public static final short DETAIL_SEARCH_RES = 0x0226;

    public static final short PAIR_REQ = 0x02E0;
    public static final short PAIR_RES = 0x02E1;
    public static final short ALL_DEVICE_NOTIFY_REQ = 0x0601;
    /**
     * 在线状态上报
     */
    public static final short DEVICE_ONLINE_REPORT_RES = 0x0519;
    /**
     * 主动上报复位
     */
    public static final short DEVICE_RESET_REPORT = 0x051B;

    public static final short SET_RESET_REQ = 0x0320;

    public static final short SET_RESET_RES = 0x0321;

    public static final short SENSOR_PEOPLE_REPORT_RES = 0x0507;//  PIR心跳包上报
    public static final short PIR_SENSOR_PARA_CONF_REQ = 0x0503;//  PIR参数配置请求
    public static final short PIR_SENSOR_PARA_CONF_RES = 0x0504;//  PIR参数配置应答
    public static final short LDR_SENSOR_PARA_CONF_REQ = 0x0505;//  LDR参数配置请求
    public static final short LDR_SENSOR_PARA_CONF_RES = 0x0506;//  LDR参数配置应答
    public static final short SENSOR_BRIGHT_REPORT_RES = 0x0509;//  LDR亮度值上报

    /**
     * TL_ codes are int rather than short and overlap numerically with other codes: this value 1
     * equals CALL_DAYLIGHT, so one switch cannot list both as case labels.
     */
    public static final int TL_NORMAL_ADD_GROUP_RES = 0x0001;

    //添加空气传感器
    public static final short SENSOR_VOC_REPORT_RES    = 0x0539;//VOC
    /**
     * The air sensor reports are odd codes two apart, 0x0537, 0x0539 and 0x053B, like the
     * temperature and humidity reports 0x0515 and 0x0517.
     */
    public static final short SENSOR_PM25_REPORT_RES   = 0x0537;//PM2.5


    public static final short SENSOR_CO2_REPORT_RES   = 0x053B;//CO2

    public static final short SENSOR_TEMP_REPORT_RES	 = 0x0515;//温度
    public static final short SENSOR_HUMIDITY_RES	 = 0x0517;//湿度


    /**
     * 组号
     */
    public static final int TL_NORMAL_REMOVE_GROUP_RES = 2;
    /**
     * 场景号
     */
    public static final int TL_NORMAL_SET_SCENE_RES = 3;
    /**
     * 升级进度
     */
    public static final int TL_NORMAL_MESHOTA_PROGRESS_RES = 4;
    /**
     * 查询id 0数据
     */
    public static final int TL_NORMAL_SOURCE_QUERY_ID0_RES = 5;
    /**
     * 查询id 非0数据
     */
    public static final int TL_NORMAL_SOURCE_QUERY_ID_NOT_0_RES = 6;
    /**
     * 开关
     */
    public static final short SWITCH_REQ = 785;

    /**
     * These light requests are written in decimal: SWITCH_REQ 785 is 0x0311, 787 is 0x0313, 789 is
     * 0x0315, 791 is 0x0317, 793 is 0x0319 and 795 is 0x031B.
     */
    public static final short RGB_STEP_REQ = 793;
    public static final short RGB_SET_REQ = 791;

    public static final short BRIGHT_STEP_REQ = 789;
    public static final short BRIGHT_SET_REQ = 787;

    /**
     * CCT_STEP_REQ, 904, is 0x0388, outside the 0x0311 to 0x031B run of the other light requests.
     */
    public static final short CCT_STEP_REQ = 904;
    public static final short CCT_SET_REQ = 795;
    public static final short CALL_DAYLIGHT = 1;

    //窗帘相关操作
    public static final short MOTOR_RUN_PERCENT_REQ = 866;//转到百分比
    public static final short MOTOR_SHUTTER_ANGLE_REQ = 0x03E8;//百叶转到角度,0xffff表示停止运动
    /**
     * The stop and shutter requests, 0x03E6 and 0x03E8, sit two apart, while the percent request
     * above is written in decimal, 866 being 0x0362.
     */
    public static final short MOTOR_STOP_REQ = 0x03E6;//电机停

    public static final int TL_BRIEF_RES = 0x00E1;   // brief返回

    /***********************快速配网**************************************/
    public static final short AP_CHANGE_CONFIG_REQ = 0x02B1;   // wifi信息下发
    public static final short AP_CHANGE_CONFIG_RES = 0x02B2;   // wifi信息下发返回

    public static final short PIR_SENSOR_READ_DELAY_TIME_REQ = 0x0620;// PIR读除颤期请求
    public static final short PIR_SENSOR_READ_DELAY_TIME_RES = 0x0621; // 除颤期读到的值

    public static final short GET_BLE_SEARCH_CHILDREN_DEVICES_REQ = 0x02B7;
    public static final short GET_BLE_SEARCH_CHILDREN_DEVICES_RES = 0x02B8;
    public static final short POST_BLE_SEARCH_CHILDREN_DEVICES_REQ = 0x02B5;
    public static final short POST_BLE_SEARCH_CHILDREN_DEVICES_RES = 0x02B6;
    public static final short DEL_APNET_REQ = 0x02AB;
    public static final short DEL_APNET_RES = 0x02AC;
    public static final short GET_ETH_REQ = 0x02AD;
    public static final short GET_ETH_RES = 0x02AE;
    public static final short POST_ETH_REQ = 0x02AF;
    public static final short POST_ETH_RES = 0x02B0;

    public static final short GET_AP_REQ = 0x02EA;
    public static final short GET_AP_RES = 0x02EB;
    public static final short POST_AP_REQ = 0x02EC;
    public static final short POST_AP_RES = 0x02ED;
    public static final short REBOOT_DEVICE_REQ = 0x020D;
    public static final short REBOOT_DEVICE_RES = 0x020E;
    /**
     * RESTART_DEVICE_REQ reuses 0x020D from REBOOT_DEVICE_REQ, so the two names are
     * interchangeable and cannot both be case labels in one switch.
     */
    public static final short RESTART_DEVICE_REQ = 0x020D;
    public static final short STOP_MESH_REQ=0x0610;

    public static final short QUERY_SOURCETYPE_VERSION_REQ = 0x026B;
    public static final short QUERY_SOURCETYPE_VERSION_RES = 0x026C;
    public static final short OTA_START_UPDATE_REQ = 0x0267;

    public static final short DEVICE_ENERGY_REPORT_RES = 0x051D;

    public final static short ENABLE_DISABLE_IFTTT_REQ = 0x022D;
    public final static short ENABLE_DISABLE_IFTTT_RES =0x022E;

    public final static short GET_DEVICE_LOG_REQ=0x02EE;
    public final static short GET_DEVICE_LOG_RES=0x02EF;

    public final static short OTA_REQ=0x02F0;
    /**
     * START_MESH_OTA_REQ equals OTA_REQ, 0x02F0, and carries the same switch restriction.
     */
    public final static short START_MESH_OTA_REQ=0x02F0;

    public final static short OTA_FIREWARE_TRANS_RES=0x00AC;

    public final static short IDENTIFY_REQ= 0x0370;
    public final static short IDENTIFY_RES= 0x0371;


    public final static short OTA_START_BLE2DALI_MAC_UPDATE_REQ=0x028B;
    public final static short OTA_START_BLE2DALI_MAC_UPDATE_RES=0x028C;
    public final static short OTA_START_BLE2DALI_CLS_SKU_UPDATE_REQ=0x028D;
    public final static short OTA_START_BLE2DALI_CLS_SKU_UPDATE_RES=0x028E;
    //GATT链路主动断开
    public final static short GATT_BREAK_REQ=0x0666;
    public final static short GATT_BREAK_RES=0x0667;

    /**
     * These int response codes lie below 0x0100, apart from the 0x02xx to 0x06xx short codes.
     */
    public final static int TL_NORMAL_RES = 0x00EB;
    public final static int TL_NORMAL_MESHOTA_RES = 0x00C8;
    public final static int TL_NORMAL_DETAIL_QUERY_RES = 0x0042;

    /**
     * The address and password change requests have no response constants here.
     */
    public final static short CHANGE_ADDR_REQ = 0x0223;

    //修改密码
    public final static short CHANGE_PWD_REQ = 0x0221;

    public final static short ALT_NAME_REQ = 0x0205;      //修改昵称
    public final static short ALT_NAME_RES = 0x0206;
    public final static short RESET_DEVICE_REQ = 0x0207;    //复位设备
    public final static short RESET_DEVICE_RES= 0x0208;

    public final static short QUERY_NAME_REQ = 0x0212;      //查询昵称
    public final static short QUERY_NAME_RES = 0x0213;

    public final static short IFTTT_SET_REQ = 0x0227;       //设置IFTTT
    public final static short IFTTT_SET_RES = 0x0228;

    public final static short DELETE_IFTTT_REQ = 0x0233;    //删除联动
    public final static short DELETE_IFTTT_RES = 0x0234;

    /**
     * Query and set codes for smart-device parameters form two pairs, the query pair 0x0398 and
     * 0x0399 just below the set pair 0x039A and 0x039B.
     */
    public final static short SET_SMART_DEVICE_PARAM_REQ = 0x039A;
    public final static short SET_SMART_DEVICE_PARAM_RES = 0x039B;
    public final static short QUERY_SMART_DEVICE_PARAM_REQ = 0x0398;
    public final static short QUERY_SMART_DEVICE_PARAM_RES= 0x0399;

}
