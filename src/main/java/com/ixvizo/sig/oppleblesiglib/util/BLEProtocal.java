/*
 * Defines the byte layout of a message with an 11-byte header and an optional parameter block, and
 * holds one message being built or read. The numbered constants are byte offsets and field lengths
 * used to read or write the header, request parameters, device notifications and replies. The
 * accessors write header fields into `head` through ByteUtil, `setParameters` attaches the
 * payload, and `getWholePacket` joins the two into one array. Offsets built on POS_PARAMETERS
 * count from the start of the whole packet, while offsets starting at 0 count from the start of
 * the parameter array.
 */
package com.ixvizo.sig.oppleblesiglib.util;

public class BLEProtocal {
    /**
     * Sized from LENGTH_HEAD, which is declared further down but is a compile-time constant, so
     * this is 11 zero bytes. Any header field never set is sent as 0, the same value as
     * TRANS_NO_NONE.
     */
    byte[] head = new byte[LENGTH_HEAD];
    /**
     * Null until setParameters is called; getWholePacket then sends only the header.
     */
    byte[] parameters;

    public static final int ADDR_APP = 0;
    /**
     * When passed to setSrcAdd or setDestAdd as a short, 0xFFFF becomes -1; the two bytes stored
     * are the same either way.
     */
    public static final int ADDR_BROADCAST = 0xFFFF;

    public static final int OPCODE_SUCCESS = 0;
    public static final int OPCODE_NOT_WORK = 2;

    /**
     * Equals the sum of the header fields below: 2 + 2 + 1 + 1 + 1 + 2 + 2 = 11. It therefore
     * equals POS_PARAMETERS.
     */
    public static final int LENGTH_HEAD = 11;
    public static final int LENGTH_U8INT = 1;
    public static final int LENGTH_U16INT = 2;
    public static final int LENGTH_U24INT = 3;
    public static final int LENGTH_U32INT = 4;
    public static final int LENGTH_U40INT = 5;
    public static final int LENGTH_U48INT = 6;
    public static final int LENGTH_MAC = 6;
    public static final int LENGTH_IDENTIFY_REQ = LENGTH_U8INT;
    /**
     * Matches the LDR offsets below: work mode at 0, rate at 1, then a 16-bit threshold at 2,
     * giving 4 bytes.
     */
    public static final int LENGTH_LDR_SENSOR_PARA_REQ = LENGTH_U8INT + LENGTH_U8INT + LENGTH_U16INT;
    public static final int LENGTH_PIR_SENSOR_PARA_REQ = LENGTH_U8INT + LENGTH_U16INT;
    public static final int LENGTH_NET_CONF_REQ = LENGTH_U8INT + LENGTH_U16INT;
    public static final int LENGTH_RGB_SET_REQ = 3 * LENGTH_U8INT;
    public static final int LENGTH_ADD_GRP_REQ = LENGTH_U16INT;
    public static final int LENGTH_DEL_GRP_REQ = LENGTH_U16INT;
    /**
     * Six bytes. The RGB step offsets below use one byte each for step time and the three colours,
     * ending with blue at offset 5.
     */
    public static final int LENGTH_RGB_STEP_REQ = LENGTH_U8INT * 2 + LENGTH_U16INT + LENGTH_U16INT;
    /**
     * Six bytes, matching the CCT step offsets: control type 0, step count 1, 16-bit step time 2,
     * 16-bit CCT 4.
     */
    public static final int LENGTH_CCT_STEP_REQ = LENGTH_U8INT * 2 + LENGTH_U16INT + LENGTH_U16INT;
    public static final int LENGTH_ENABLE_DISABLE_IFTTT_REQ = LENGTH_U8INT + LENGTH_U32INT;
    public static final int LENGTH_IFTTT_STATE_QUERY_ITEM_REQ = LENGTH_U16INT;
    public static final int LENGTH_IFTTT_STATE_SETTING_REQ = LENGTH_U16INT + LENGTH_U8INT;
    /**
     * Three 16-bit fields (class, SKU, version) at offsets 0, 2 and 4 of the parameter array.
     */
    public static final int LENGTH_OTA_REQ = LENGTH_U16INT + LENGTH_U16INT + LENGTH_U16INT;

    public static final int POS_SHORT_NAME_LENGTH = 3;
    public static final int POS_SECOND_PART_LENGTH = 3;
    /**
     * Header offsets chain one after another: source 0, destination 2, source trans 4, destination
     * trans 5, length 6, group 7, type 9, parameters 11.
     */
    public static final int POS_SRC_ADDR = 0;
    public static final int POS_DST_ADDR = POS_SRC_ADDR + LENGTH_U16INT;
    public static final int POS_SRC_TRANS_NO = POS_DST_ADDR + LENGTH_U16INT;
    public static final int TRANS_NO_NONE = 0x00;
    public static final int POS_DST_TRANS_NO = POS_SRC_TRANS_NO + LENGTH_U8INT;
    public static final int POS_MSG_LENGTH = POS_DST_TRANS_NO + LENGTH_U8INT;
    public static final int POS_FLAG_DATA = 2;
    public static final int POS_GP_NO = POS_MSG_LENGTH + LENGTH_U8INT;
    public static final int POS_MSG_TYPE = POS_GP_NO + LENGTH_U16INT;
    public static final int POS_PARAMETERS = POS_MSG_TYPE + LENGTH_U16INT;

    //device notify
    public static final int POS_NOTIFY_SN = 1;
    public static final String REGTYPE_EMAIL = "8";
    public static final int POS_NOTIFY_SKU = POS_NOTIFY_SN + LENGTH_U8INT;
    public static final int POS_NOTIFY_NET_WORK_ADDR = 0;
    public static final int POS_NOTIFY_GP_NO = POS_NOTIFY_SKU + LENGTH_U16INT;
    public static final int POS_NOTIFY_STATE = POS_NOTIFY_GP_NO + LENGTH_U16INT;
    public static final int POS_NOTIFY_BRIGHT = POS_NOTIFY_STATE + LENGTH_U8INT;
    public static final int POS_NOTIFY_DAY_LIGHT = POS_NOTIFY_BRIGHT + LENGTH_U8INT;    //for sensor state
    public static final int POS_NOTIFY_PIR = POS_NOTIFY_STATE + LENGTH_U8INT;
    public static final int POS_NOTIFY_PM25_TEMP = POS_NOTIFY_STATE + LENGTH_U8INT;
    public static final int POS_NOTIFY_PM25_HUMIDITY = POS_NOTIFY_PM25_TEMP + LENGTH_U16INT;
    /**
     * Two bytes past state, at 8. This is the same offset as POS_NOTIFY_DAY_LIGHT.
     */
    public static final int POS_NOTIFY_POWER = POS_NOTIFY_STATE + LENGTH_U16INT;
    public static final int POS_NOTIFY_ONOFF = POS_NOTIFY_STATE + LENGTH_U8INT;

    //common state query
    public static final int POS_IDENTIFY_STATE = 0;

    //ldr
    public static final int POS_LDR_SENSOR_PARA_REQ_WORKMODE = 0;
    public static final int POS_LDR_SENSOR_PARA_REQ_RATE = POS_LDR_SENSOR_PARA_REQ_WORKMODE + LENGTH_U8INT;
    public static final int POS_LDR_SENSOR_PARA_REQ_DAYLIGHT_THRESHOLD = POS_LDR_SENSOR_PARA_REQ_RATE + LENGTH_U8INT;

    //pir
    public static final int POS_PIR_SENSOR_PARA_REQ_WORKMODE = 0;
    public static final int POS_PIR_SENSOR_PARA_REQ_DELAY_TIME = POS_PIR_SENSOR_PARA_REQ_WORKMODE + LENGTH_U8INT;

    //net const
    public static final int POS_NET_CONF_REQ_BRIDGETIMES = 0;
    public static final int POS_NET_CONF_REQ_NOTIFYTIME = POS_NET_CONF_REQ_BRIDGETIMES + LENGTH_U8INT;
    public static final int POS_NET_CONF_REQ_BEACONTIME = POS_NET_CONF_REQ_NOTIFYTIME + LENGTH_U8INT;
    /**
     * Reply offsets are absolute packet offsets starting at 11, unlike the request offsets just
     * above, which count from 0 in the parameter array.
     */
    public static final int POS_NET_CONF_RES_BRIDGETIMES = POS_PARAMETERS;
    public static final int POS_NET_CONF_RES_NOTIFYTIME = POS_NET_CONF_RES_BRIDGETIMES + LENGTH_U8INT;
    public static final int POS_NET_CONF_RES_BEACONTIME = POS_NET_CONF_RES_NOTIFYTIME + LENGTH_U8INT;

    //rgb set
    public static final int POS_RGB_SET_REQ_RED_COLOR = 0;
    public static final int POS_RGB_SET_REQ_GREEN_COLOR = POS_RGB_SET_REQ_RED_COLOR + 1;
    public static final int POS_RGB_SET_REQ_BLUE_COLOR = POS_RGB_SET_REQ_GREEN_COLOR + 1;

    //add grp
    public static final int POS_ADD_GRP_REQ_GROUP_NO = 0;

    //del grp
    public static final int POS_DEL_GRP_REQ_GROUP_NO = 0;

    //step bright
    public static final int POS_BRIGHT_STEP_CTRLTYPE = 0;
    public static final int POS_BRIGHT_STEP_STEP_NUM = POS_BRIGHT_STEP_CTRLTYPE + LENGTH_U8INT;
    public static final int POS_BRIGHT_STEP_STEP_TIME = POS_BRIGHT_STEP_STEP_NUM + LENGTH_U8INT;
    /**
     * Control type 0, step count 1, 16-bit step time 2, brightness 4.
     */
    public static final int POS_BRIGHT_STEP_BRIGHT = POS_BRIGHT_STEP_STEP_TIME + LENGTH_U16INT;

    //step cct
    public static final int POS_CCT_STEP_REQ_CTRLTYPE = 0;
    public static final int POS_CCT_STEP_REQ_STEP_NUM = POS_CCT_STEP_REQ_CTRLTYPE + LENGTH_U8INT;
    public static final int POS_CCT_STEP_REQ_STEP_TIME = POS_CCT_STEP_REQ_STEP_NUM + LENGTH_U8INT;
    public static final int POS_CCT_STEP_REQ_CCT = POS_CCT_STEP_REQ_STEP_TIME + LENGTH_U16INT;

    //step rgb
    public static final int POS_RGB_STEP_REQ_CTRLTYPE = 0;
    public static final int POS_RGB_STEP_REQ_STEP_NUM = POS_RGB_STEP_REQ_CTRLTYPE + LENGTH_U8INT;
    public static final int POS_RGB_STEP_REQ_STEP_TIME = POS_RGB_STEP_REQ_STEP_NUM + LENGTH_U8INT;
    /**
     * The step time here advances by one byte, not two as in the bright and CCT steps, so red sits
     * at 3, green at 4 and blue at 5.
     */
    public static final int POS_RGB_STEP_REQ_REDCOLOR = POS_RGB_STEP_REQ_STEP_TIME + LENGTH_U8INT;
    public static final int POS_RGB_STEP_REQ_GREENCOLOR = POS_RGB_STEP_REQ_REDCOLOR + LENGTH_U8INT;
    public static final int POS_RGB_STEP_REQ_BLUECOLOR = POS_RGB_STEP_REQ_GREENCOLOR + LENGTH_U8INT;

    //update ota
    public static final int POS_OTA_PRODUCT_CLASS = 0;
    public static final int POS_OTA_PRODUCT_SKU = POS_OTA_PRODUCT_CLASS + LENGTH_U16INT;
    public static final int POS_OTA_VERSION = POS_OTA_PRODUCT_SKU + LENGTH_U16INT;

    //sensor read
    public static final int POS_SENSOR_READ_WORK_MODE = POS_PARAMETERS;
    public static final int POS_SENSOR_READ_DELAY_TIME = POS_SENSOR_READ_WORK_MODE + LENGTH_U8INT;

    //ifttt set work mode
    public static final int POS_ENABLE_DISABLE_IFTTT_RULE_ID = 0;
    /**
     * The rule ID is 32 bits here, so the state byte sits at 4, which gives the 5 bytes of
     * LENGTH_ENABLE_DISABLE_IFTTT_REQ.
     */
    public static final int POS_ENABLE_DISABLE_IFTTT_STATE = POS_ENABLE_DISABLE_IFTTT_RULE_ID + LENGTH_U32INT;

    //ifttt state query all
    public static final int POS_IFTTT_STATE_QUERY_ALL_RES_RULE_NUM = 0;
    public static final int POS_IFTTT_STATE_QUERY_ALL_RES_RULE_ID = POS_IFTTT_STATE_QUERY_ALL_RES_RULE_NUM + LENGTH_U8INT;
    public static final int POS_IFTTT_STATE_QUERY_ALL_RES_RULE_TEMP1_ID = POS_IFTTT_STATE_QUERY_ALL_RES_RULE_ID + LENGTH_U16INT;
    public static final int POS_IFTTT_STATE_QUERY_ALL_RES_RULE_ATTR = POS_IFTTT_STATE_QUERY_ALL_RES_RULE_TEMP1_ID + LENGTH_U16INT;

    //ifttt state query item
    public static final int POS_IFTTT_STATE_QUERY_ITEM_REQ_RULE_ID = 0;

    public static final int POS_IFTTT_STATE_QUERY_ITEM_RES_RULE_TMP_ID = 0;
    /**
     * The template ID in this reply is one byte, so the attribute is at offset 1.
     */
    public static final int POS_IFTTT_STATE_QUERY_ITEM_RES_RULE_ATTR = POS_IFTTT_STATE_QUERY_ITEM_RES_RULE_TMP_ID + LENGTH_U8INT;

    //ifttt state setting
    public static final int POS_IFTTT_STATE_SETTING_REQ_RULE_ID = 0;
    /**
     * A 16-bit rule ID followed by one attribute byte, 3 bytes in all, matching
     * LENGTH_IFTTT_STATE_SETTING_REQ.
     */
    public static final int POS_IFTTT_STATE_SETTING_REQ_RULE_ATTR = POS_IFTTT_STATE_SETTING_REQ_RULE_ID + LENGTH_U16INT;

    //device report measured value
    public static final int POS_TEMP_REPORT_TEMP = POS_PARAMETERS;
    public static final int POS_PEOPLE_REPORT_PEOPLE = POS_PARAMETERS;
    public static final int POS_DEVICE_REPORT_ENERGY = POS_PARAMETERS;
    public static final int POS_CO2_REPORT = POS_PARAMETERS;
    public static final int POS_HUMIDITY_REPORT_HUMIDITY = POS_PARAMETERS;
    public static final int POS_PM25_REPORT = POS_PARAMETERS;
    public static final int POS_VOC_REPORT = POS_PARAMETERS;
    public static final int POS_RESET_REPORT_STATUS = POS_PARAMETERS;

    /**
     * Common rule prefix: enable 0, 32-bit instance ID 1, 16-bit template ID 5, attribute 7. The
     * move and daylight layouts continue from it.
     */
    public static final int POS_IFTTT_ENABLE = 0;
    public static final int POS_IFTTT_RULE_INST_ID = POS_IFTTT_ENABLE + LENGTH_U8INT;
    public static final int POS_IFTTT_RULE_TMP1_ID = POS_IFTTT_RULE_INST_ID + LENGTH_U32INT;
    public static final int POS_IFTTT_RULE_ATTR = POS_IFTTT_RULE_TMP1_ID + LENGTH_U16INT;

    //smart param
    public static final int POS_SMART_PARAM_EACH_PARAM = LENGTH_U8INT;
    public static final int POS_SMART_PARAM_FIRST_KEY = 0;

    // for textlinker
    public static final int POS_TL_MSGTYPE = LENGTH_HEAD;
    public static final int POS_TL_TRANS_NO = POS_MSG_TYPE + LENGTH_U8INT;
    public static final int POS_TL_SHORT_ID = POS_TL_MSGTYPE + LENGTH_U8INT;
    public static final int POS_TL_TLCOMMAND = POS_GP_NO;
    public static final int POS_TL_BRIEF_MAC = POS_TL_SHORT_ID + LENGTH_U8INT;
    public static final int POS_TL_QUERY_SOURCE_OPCODE = POS_TL_BRIEF_MAC;
    public static final int POS_TL_ADD_QUIT_GROUP = POS_TL_BRIEF_MAC;
    public static final int POS_TL_DETAIL_CLASS = POS_TL_BRIEF_MAC;
    public static final int POS_TL_DETAIL_SKU = POS_TL_DETAIL_CLASS + LENGTH_U16INT;
    public static final int POS_TL_DETAIL_VERSION = POS_TL_DETAIL_SKU + LENGTH_U16INT;

    //query scene
    public static final int POS_QUERY_SCENE_SCENE_NUM = POS_PARAMETERS + LENGTH_U8INT;
    public static final int POS_QUERY_SCENE_SCENE_NO_ARRAY = POS_QUERY_SCENE_SCENE_NUM + LENGTH_U16INT;

    //move sensor ifttt
    public static final int POS_IFTTT_MOVE_DO_ID = POS_IFTTT_RULE_ATTR + LENGTH_U8INT;
    public static final int POS_IFTTT_MOVE_GROUP_NO = POS_IFTTT_MOVE_DO_ID + LENGTH_U8INT;
    public static final int POS_IFTTT_MOVE_MSGID = POS_IFTTT_MOVE_GROUP_NO + LENGTH_U16INT;
    public static final int POS_IFTTT_MOVE_PARA = POS_IFTTT_MOVE_MSGID + LENGTH_U16INT;
    /**
     * These are neither final nor initialised in this class, so they read 0 until some code
     * assigns them; the same holds for the other non-final POS_IFTTT and LENGTH_IFTTT fields
     * below.
     */
    public static int POS_IFTTT_MOVE_PERCENT;
    public static int POS_IFTTT_MOVE_SHUTTER_ANGLE;
    public static int POS_IFTTT_MOVE_DELAY_TIME;
    public static final int POS_IFTTT_MOVE_SENSOR_NUM = POS_IFTTT_MOVE_PARA + LENGTH_U32INT;
    public static final int POS_IFTTT_MOVE_SENSOR_GP_NO = POS_IFTTT_MOVE_SENSOR_NUM + LENGTH_U8INT;
    public static int LENGTH_IFTTT_MOVE;

    //daylight
    public static final int POS_IFTTT_DAYLIGHT_SENSOR_NUM = POS_IFTTT_RULE_ATTR + LENGTH_U8INT;
    public static final int POS_IFTTT_DAYLIGHT_SENSOR_GP_NO = POS_IFTTT_DAYLIGHT_SENSOR_NUM + LENGTH_U8INT;
    public static int POS_IFTTT_DAYLIGHT_MODE;
    public static int POS_IFTTT_DAYLIGHT_SENSOR_THRESHOLD;
    public static int LENGTH_IFTTT_DAYLIGHT;


    public static int POS_IFTTT_NOBODY_OFF_DELAY_TIME;
    public static int POS_IFTTT_NOBODY_SHUTTER_ANGLE;
    public static int POS_IFTTT_NOBODY_PERCENT;
    //bright report
    public static final int POS_BRIGHT_REPORT_BRIGHT = POS_PARAMETERS;

    public void setSrcAdd(short add) {
        // Writes two bytes at offset 0. The byte order comes from ByteUtil.shortToByte, and
        // getSrcAdd reads the value back with the matching ByteUtil.byteToShort.
        byte[] array = ByteUtil.shortToByte(add);
        System.arraycopy(array, 0, head, POS_SRC_ADDR, LENGTH_U16INT);
    }

    public short getSrcAdd() {
        return ByteUtil.byteToShort(head, POS_SRC_ADDR);
    }

    public void setDestAdd(short add) {
        byte[] array = ByteUtil.shortToByte(add);
        System.arraycopy(array, 0, head, POS_DST_ADDR, LENGTH_U16INT);
    }

    public short getDestAdd() {
        return ByteUtil.byteToShort(head, POS_DST_ADDR);
    }

    public void setSrcTrans(byte trans) {
        // Writes one raw byte at offset 4.
        head[POS_SRC_TRANS_NO] = trans;
    }

    public byte getSrcTrans() {
        return head[POS_SRC_TRANS_NO];
    }

    public void setMsglen(byte len) {
        // Stored as a signed byte. A length above 127 still keeps its 8 bits, but getMsgLen
        // returns it as a negative byte.
        head[POS_MSG_LENGTH] = len;
    }

    public byte getMsgLen() {
        // Returns the signed byte. A caller needs `& 0xFF` to get values 128 to 255.
        return head[POS_MSG_LENGTH];
    }

    public void setGpNo(short gpno) {
        // Two bytes at offset 7, the same position the text-linker layout reads as its command.
        byte[] array = ByteUtil.shortToByte(gpno);
        System.arraycopy(array, 0, head, POS_GP_NO, LENGTH_U16INT);
    }

    public short getGpNo() {
        return ByteUtil.byteToShort(head, POS_GP_NO);
    }

    public void setMsgType(short type) {
        // Message type occupies offsets 9 and 10, which ends the header.
        byte[] array = ByteUtil.shortToByte(type);
        System.arraycopy(array, 0, head, POS_MSG_TYPE, LENGTH_U16INT);
    }

    public short getMsgType() {
        return ByteUtil.byteToShort(head, POS_MSG_TYPE);
    }

    /**
     * Always returns a new array, so changing the result never changes `head` or `parameters`. For
     * example, a 4-byte parameter block gives 11 + 4 = 15 bytes, with the parameters starting at
     * offset 11.
     */
    public byte[] getWholePacket() {
        byte[] array;
        if (null == parameters) {
            // A null payload gives an 11-byte copy of the header alone.
            array = head.clone();
        } else {
            array = new byte[LENGTH_HEAD + parameters.length];
            System.arraycopy(head, 0, array, 0, LENGTH_HEAD);
            System.arraycopy(parameters, 0, array, LENGTH_HEAD, parameters.length);
        }
        return array;
    }

    public byte[] getParameters() {
        // Returns the stored reference, so a caller's changes to this array show up in later calls
        // to getWholePacket.
        return parameters;
    }

    public void setParameters(byte[] parameters) {
        // Keeps the caller's array, not a copy. Null clears the payload, and an empty array gives
        // a packet the same as the header alone.
        this.parameters = parameters;
    }
}
