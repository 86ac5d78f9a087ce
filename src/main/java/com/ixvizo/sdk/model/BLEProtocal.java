/*
 * Defines the byte layout of BLE messages between the app and devices, and holds one message while
 * it is built. Most members are offset and length constants. Header positions are absolute packet
 * offsets. Most request and response positions are offsets inside the parameter block, which
 * starts right after the 11-byte header. An instance keeps an 11-byte header array that the typed
 * setters edit in place, plus a separate parameter array, and getWholePacket joins the two into
 * the bytes to send.
 */
package com.ixvizo.sdk.model;

import com.ixvizo.sdk.util.ByteUtil;

/*       					 BLE消息头格式
 * ┌-----------------┬-----┬----┐
 * |   	源地址		|2   | 0  |
 * ┝-----------------┼-----┼----┤
 * |   	目的地址		|2   | 2  |
 * ┝-----------------┼-----┼----┤
 * |   	源事务号		|1   | 4  |
 * ┝-----------------┼-----┼----┤
 * |   	目的事务号	|1   | 5  |
 * ┝-----------------┼-----┼----┤
 * |   	   消息长度 	|1   | 6  |
 * ┝-----------------┼-----┼----┤
 * |   	   分组号 	|2   | 7  |
 * ┝-----------------┼-----┼----┤
 * |    　 消息类型	|2   | 9  |
 * ┝-----------------┼-----┼----┤
 * |    　参数  		|n   | 11 |
 * └-----------------┴-----┴----┘
 */
public class BLEProtocal {

	//OPCODE
	public static final int 	OPCODE_SUCCESS								=   0;
	public static final int 	OPCODE_NOT_WORK								=	2;
	
	//MAC ADDRESS
	public static final int 	LENGTH_MAC 									= 6;
	//DATA LENGTH
	public static final int 	LENGTH_HEAD 								= 11;
	/**
	 * Field widths in bytes, used as copy lengths; LENGTH_U16INT is the size of each two-byte
	 * header field, such as the addresses, group number and message type.
	 */
	public static final int 	LENGTH_U8INT 								= 1;
	public static final int 	LENGTH_U16INT 								= 2;
	public static final int 	LENGTH_U24INT 								= 3;
	public static final int 	LENGTH_U32INT 								= 4;
	public static final int 	LENGTH_U40INT 								= 5;
	public static final int 	LENGTH_U48INT 								= 6;

	//ADDRESS
	public static final int 	ADDR_APP 									= 0;
	/**
	 * To pass this to setDestAdd it must be cast to short, and getDestAdd then returns -1 rather
	 * than 65535, so compare against (short) ADDR_BROADCAST.
	 */
	public static final int 	ADDR_BROADCAST 								= 0xffff;
	
	//FLAG
	public static final int 	TRANS_NO_NONE 										= 0;
	public static final int 	POS_FLAG_DATA 										= 2;
	
	//REGTYPE
	public static final String REGTYPE_EMAIL								="8";

	//MSGTYPE DEFINE
	public static int LENGTH_IFTTT_MOVE;
	/**
	 * The IFTTT move and daylight positions mix final constants with non-final statics that have
	 * no initializer here; those read 0 until assigned, and an assignment changes them for every
	 * user of the class.
	 */
	public static final int POS_IFTTT_MOVE_GROUP_NO = 9;
	public static int POS_IFTTT_MOVE_SHUTTER_ANGLE;
	public static int POS_IFTTT_MOVE_PERCENT;
	public static int POS_IFTTT_MOVE_DELAY_TIME;

	public static int POS_IFTTT_NOBODY_SHUTTER_ANGLE;
	public static int POS_IFTTT_NOBODY_PERCENT;
	public static int POS_IFTTT_NOBODY_OFF_DELAY_TIME;

	public static int LENGTH_IFTTT_DAYLIGHT;
	public static final int POS_IFTTT_DAYLIGHT_SENSOR_NUM = 8;
	public static final int POS_IFTTT_DAYLIGHT_SENSOR_GP_NO = 9;
	public static int POS_IFTTT_DAYLIGHT_SENSOR_THRESHOLD;
	public static int POS_IFTTT_DAYLIGHT_MODE;//模式

	/**
	 * Three two-byte fields (class, SKU and version at 0, 2 and 4 below) make up this six-byte OTA
	 * request.
	 */
	public static final int	LENGTH_OTA_REQ 								= 6;
	
	//send tl command pos
	public static final int 	POS_TL_TLCOMMAND 				    = 7;
	public static final int 	POS_TL_TRANS_NO 				    = 10;
	public static final int 	POS_TL_MSGTYPE 				        = 11;
	public static final int 	POS_TL_SHORT_ID 				    = 12;
	/**
	 * Brief MAC, add/quit group, detail class and query source opcode all sit at 13, so only one
	 * of them applies to a given TL message; detail class, SKU and version follow each other two
	 * bytes apart (13, 15, 17).
	 */
	public static final int 	POS_TL_BRIEF_MAC 				    = 13;
	public static final int 	POS_TL_ADD_QUIT_GROUP 				= 13;
	public static final int 	POS_TL_DETAIL_CLASS 				= 13;
	public static final int 	POS_TL_DETAIL_SKU 				    = 15;
	public static final int 	POS_TL_DETAIL_VERSION 				= 17;
	public static final int 	POS_TL_QUERY_SOURCE_OPCODE 			= 13;
	public static final int 	POS_TL_QUERY_SOURCETYPE_NUM 		= 14;
	
	//OTA parameters    
	public static final int 	POS_OTA_PRODUCT_CLASS 				= 0;			  //2 byte
	public static final int 	POS_OTA_PRODUCT_SKU 				= 2;			  //2 byte
	public static final int 	POS_OTA_VERSION 				    = 4;			  //2 byte

	//BLE Header pos(POS_BLE_FLAG used by device & APP)
	public static final int 	POS_DST_ADDR 									= 2;
	public static final int 	POS_SRC_TRANS_NO 									= 4;
	public static final int 	POS_DST_TRANS_NO 									= 5; 
	public static final int 	POS_MSG_LENGTH 										= 6; 
	public static final int 	POS_MSG_TYPE 										= 9;
	public static final int 	POS_PARAMETERS 								= 11;
	/**
	 * getWholePacket copies this after the header; setParameters stores the caller's array itself,
	 * so later changes to that array show up in the next packet built.
	 */
	byte []   		parameters;
	/**
	 * Allocated once per instance and changed in place by the setters; every byte starts at 0,
	 * including the destination transaction number, which has no setter here.
	 */
	byte []   		head 											= new byte [LENGTH_HEAD];
	
	/**
	 * IFTTT move offsets are not listed in order: do ID 8, group number 9, message ID 11,
	 * parameters 13, sensor number 17 and sensor group 18.
	 */
	public static final int 	POS_IFTTT_MOVE_DO_ID 	                        = 8;
	public static final int 	POS_IFTTT_MOVE_SENSOR_NUM 	                    = 17;
	public static final int 	POS_IFTTT_MOVE_SENSOR_GP_NO 	                = 18;
	public static final int 	POS_IFTTT_MOVE_PARA 							= 13;
	public static final int 	POS_IFTTT_MOVE_MSGID 							= 11;

	/**
	 * Rule record: enable flag at 0, a four-byte rule instance ID at 1 to 4, a two-byte template
	 * ID at 5 and 6, and the attribute at 7.
	 */
	public static final int 	POS_IFTTT_ENABLE 							    = 0;
	public static final int 	POS_IFTTT_RULE_INST_ID 							= 1;
	public static final int 	POS_IFTTT_RULE_TMP1_ID 							= 5;
	public static final int 	POS_IFTTT_RULE_ATTR 							= 7;

	public static final int 	LENGTH_IDENTIFY_REQ 							= 1;
	public static final int 	POS_IDENTIFY_STATE 							    = 0;

	/**
	 * One byte each for red, green and blue gives the three-byte set request.
	 */
	public static final int 	LENGTH_RGB_SET_REQ 							= 3;
	public static final int 	POS_RGB_SET_REQ_RED_COLOR 					= 0;
	public static final int 	POS_RGB_SET_REQ_GREEN_COLOR 				= 1;
	public static final int 	POS_RGB_SET_REQ_BLUE_COLOR 					= 2;

	/**
	 * Control type, step count and a one-byte step time come first, then the three colour bytes at
	 * 3 to 5, six bytes in total.
	 */
	public static final int 	LENGTH_RGB_STEP_REQ 						= 6;
	public static final int 	POS_RGB_STEP_REQ_CTRLTYPE 					= 0;
	public static final int 	POS_RGB_STEP_REQ_STEP_NUM 					= 1;
	public static final int 	POS_RGB_STEP_REQ_STEP_TIME 					= 2;
	public static final int 	POS_RGB_STEP_REQ_REDCOLOR 					= 3;
	public static final int 	POS_RGB_STEP_REQ_GREENCOLOR 				= 4;
	public static final int 	POS_RGB_STEP_REQ_BLUECOLOR 					= 5;

	/**
	 * Unlike the RGB step, the step time here spans bytes 2 and 3, so the two-byte colour
	 * temperature sits at 4 and 5.
	 */
	public static final int 	LENGTH_CCT_STEP_REQ 						= 6;
	public static final int 	POS_CCT_STEP_REQ_CTRLTYPE 					= 0;
	public static final int 	POS_CCT_STEP_REQ_STEP_NUM 					= 1;
	public static final int 	POS_CCT_STEP_REQ_STEP_TIME 					= 2;
	public static final int 	POS_CCT_STEP_REQ_CCT 						= 4;

	public static final int 	POS_BRIGHT_STEP_CTRLTYPE 					= 0;
	public static final int 	POS_BRIGHT_STEP_STEP_NUM 					= 1;
	public static final int 	POS_BRIGHT_STEP_STEP_TIME 					= 2;
	public static final int 	POS_BRIGHT_STEP_BRIGHT 						= 4;

	public static final int 	POS_SRC_ADDR 										= 0;

	//SMART PARAMETERS POSITION POINTER IN THE PAYLOAD DEFINE
	public static final int 	POS_SMART_PARAM_FIRST_KEY 					= 0;
	public static final int 	POS_SMART_PARAM_EACH_PARAM 				    = 1;

	public static final int 	POS_GP_NO 						= 7;
	public static final int 	LENGTH_ADD_GRP_REQ 						= 2;
	public static final int 	POS_ADD_GRP_REQ_GROUP_NO			= 0;
	public static final int 	LENGTH_DEL_GRP_REQ 						= 2;
	public static final int 	POS_DEL_GRP_REQ_GROUP_NO			= 0;

	/**
	 * A four-byte rule ID at 0 to 3, then the one-byte state at 4.
	 */
	public static final int 	LENGTH_ENABLE_DISABLE_IFTTT_REQ 					= 5;
	public static final int 	POS_ENABLE_DISABLE_IFTTT_RULE_ID            = 0;
	public static final int 	POS_ENABLE_DISABLE_IFTTT_STATE 				= 4;

	public static final int 	LENGTH_IFTTT_STATE_QUERY_ITEM_REQ            = 2;
	public static final int 	POS_IFTTT_STATE_QUERY_ITEM_REQ_RULE_ID       = 0;
	public static final int 	POS_IFTTT_STATE_QUERY_ITEM_RES_RULE_TMP_ID   = 0;
	public static final int 	POS_IFTTT_STATE_QUERY_ITEM_RES_RULE_ATTR     = 1;

	/**
	 * Query-all response: rule count at 0, then a two-byte rule ID at 1, a two-byte template ID at
	 * 3 and the attribute at 5.
	 */
	public static final int 	POS_IFTTT_STATE_QUERY_ALL_RES_RULE_NUM       = 0;
	public static final int 	POS_IFTTT_STATE_QUERY_ALL_RES_RULE_ID        = 1;
	public static final int 	POS_IFTTT_STATE_QUERY_ALL_RES_RULE_TEMP1_ID  = 3;
	public static final int 	POS_IFTTT_STATE_QUERY_ALL_RES_RULE_ATTR      = 5;

	public static final int 	LENGTH_IFTTT_STATE_SETTING_REQ               = 3;
	public static final int 	POS_IFTTT_STATE_SETTING_REQ_RULE_ID          = 0;
	public static final int 	POS_IFTTT_STATE_SETTING_REQ_RULE_ATTR        = 2;

	public static final int 	LENGTH_NET_CONF_REQ 						= 3;
	public static final int 	POS_NET_CONF_REQ_BRIDGETIMES 				= 0;
	public static final int 	POS_NET_CONF_REQ_NOTIFYTIME 				= 1;
	public static final int 	POS_NET_CONF_REQ_BEACONTIME 				= 2;
	/**
	 * Request offsets 0 to 2 are inside the parameter block, while these response offsets are
	 * absolute; they agree once the 11-byte header is added, e.g. bridge times 0 + 11 = 11.
	 */
	public static final int 	POS_NET_CONF_RES_BRIDGETIMES 				= 11;
	public static final int 	POS_NET_CONF_RES_NOTIFYTIME 				= 12;
	public static final int 	POS_NET_CONF_RES_BEACONTIME 				= 13;

	/**
	 * One work-mode byte, then a two-byte delay time at 1 and 2.
	 */
	public static final int 	LENGTH_PIR_SENSOR_PARA_REQ 					= 3;
	public static final int 	POS_PIR_SENSOR_PARA_REQ_WORKMODE 			= 0;
	public static final int 	POS_PIR_SENSOR_PARA_REQ_DELAY_TIME 			= 1;

	/**
	 * Work mode, one rate byte, then a two-byte daylight threshold at 2 and 3.
	 */
	public static final int 	LENGTH_LDR_SENSOR_PARA_REQ 					= 4;
	public static final int 	POS_LDR_SENSOR_PARA_REQ_WORKMODE 			= 0;
	public static final int 	POS_LDR_SENSOR_PARA_REQ_RATE 				= 1;
	public static final int 	POS_LDR_SENSOR_PARA_REQ_DAYLIGHT_THRESHOLD 	= 2;

	public static final int 	POS_SENSOR_READ_WORK_MODE 					= 11;
	public static final int 	POS_SENSOR_READ_DELAY_TIME 					= 12;

	//NOTIFY
	public static final int 	POS_NOTIFY_NET_WORK_ADDR 					= 0;
	public static final int 	POS_NOTIFY_SN 								= 1;
	public static final int 	POS_NOTIFY_SKU 								= 2;
	/**
	 * SKU and group number take two bytes each (2–3 and 4–5). On/off, brightness, PIR and PM2.5
	 * temperature all read byte 7, so only one of those meanings applies to a given notify.
	 */
	public static final int 	POS_NOTIFY_GP_NO 							= 4;
	public static final int 	POS_NOTIFY_STATE 							= 6;
	public static final int 	POS_NOTIFY_ONOFF 							= 7;
	public static final int 	POS_NOTIFY_BRIGHT 							= 7;
	public static final int 	POS_NOTIFY_PIR 								= 7;
	public static final int 	POS_NOTIFY_PM25_TEMP 						= 7;
	public static final int 	POS_NOTIFY_POWER 							= 8;
	public static final int 	POS_NOTIFY_DAY_LIGHT 						= 8;
	public static final int 	POS_NOTIFY_PM25_HUMIDITY 					= 9;

	//REPORT
	public static final int 	POS_BRIGHT_REPORT_BRIGHT 					= 11;
	public static final int 	POS_CO2_REPORT 								= 11;
	public static final int 	POS_DEVICE_REPORT_ENERGY 					= 11;
	public static final int 	POS_HUMIDITY_REPORT_HUMIDITY 				= 11;
	public static final int 	POS_PEOPLE_REPORT_PEOPLE 					= 11;
	public static final int 	POS_PM25_REPORT 							= 11;
	public static final int 	POS_RESET_REPORT_STATUS 					= 11;
	public static final int 	POS_TEMP_REPORT_TEMP 						= 11;
	public static final int 	POS_VOC_REPORT 								= 11;

	//SCENE
	public static final int 	POS_QUERY_SCENE_SCENE_NUM 					= 12;
	public static final int 	POS_QUERY_SCENE_SCENE_NO_ARRAY 				= 14;

	public static final int 	POS_SHORT_NAME_LENGTH 						= 3;

	/**
	 * Writes the two bytes from ByteUtil.shortToByte into header bytes 0 and 1 in that helper's
	 * byte order; getSrcAdd reads them back with the matching byteToShort.
	 */
	public void setSrcAdd(short srcAdd) {
		System.arraycopy(ByteUtil.shortToByte(srcAdd), 0, head, POS_SRC_ADDR, LENGTH_U16INT);
	}

	public short getSrcAdd() {
		return ByteUtil.byteToShort(head, POS_SRC_ADDR);
	}

	public void setDestAdd(short destAdd) {
		System.arraycopy(ByteUtil.shortToByte(destAdd), 0, head, POS_DST_ADDR, LENGTH_U16INT);
	}

	public short getDestAdd() {
		return ByteUtil.byteToShort(head, POS_DST_ADDR);
	}

	public void setSrcTrans(byte srcTrans) {
		head[POS_SRC_TRANS_NO] = srcTrans;
	}

	public byte getSrcTrans() {
		return head[POS_SRC_TRANS_NO];
	}

	/**
	 * Only one signed byte, so lengths above 127 come back negative from getMsgLen (mask with
	 * 0xff). getWholePacket does not fill this byte from the parameter length, so set it before
	 * building.
	 */
	public void setMsglen(byte msgLen) {
		head[POS_MSG_LENGTH] = msgLen;
	}

	public byte getMsgLen() {
		return head[POS_MSG_LENGTH];
	}

	/**
	 * The group number occupies header bytes 7 and 8, between the message length and the message
	 * type.
	 */
	public void setGpNo(short gpNo) {
		System.arraycopy(ByteUtil.shortToByte(gpNo), 0, head, POS_GP_NO, LENGTH_U16INT);
	}

	public short getGpNo() {
		return ByteUtil.byteToShort(head, POS_GP_NO);
	}

	public void setMsgType(short msgType) {
		System.arraycopy(ByteUtil.shortToByte(msgType), 0, head, POS_MSG_TYPE, LENGTH_U16INT);
	}

	public short getMsgType() {
		return ByteUtil.byteToShort(head, POS_MSG_TYPE);
	}

	// 消息头 + 参数
	public byte[] getWholePacket() {
		byte[] packet;
		if (parameters == null) {
			packet = head.clone();
		} else {
			packet = new byte[parameters.length + LENGTH_HEAD];
			System.arraycopy(head, 0, packet, 0, LENGTH_HEAD);
			System.arraycopy(parameters, 0, packet, POS_PARAMETERS, parameters.length);
		}
		return packet;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getParameters() {
		return parameters;
	}

	public void setParameters(byte[] parameters) {
		this.parameters = parameters;
	}

}
