/*
 * Daylight rule: a shorter message with no switch, target or delay bytes, then a two-byte
 * threshold and a two-byte mode after the sensor groups. Its JSON leaves out bright, doId,
 * delayTime and para and adds the two daylight values.
 */
package com.ixvizo.sdk.model;

import com.google.gson.Gson;
import com.ixvizo.sdk.util.ByteUtil;
import com.ixvizo.sdk.util.LogUtils;

public class IftttDaylight extends Ifttt{

	private int sensorThreshold;
	
	public IftttDaylight() {
		super();
	}
	
	@Override
	public void setJsonIfttt() {
		IftttNoJson iftttNoJson = new IftttNoJson();

		iftttNoJson.setGroupNo(getGroupNo());
		iftttNoJson.setId(getId());
		iftttNoJson.setMsg(getMsg());

		iftttNoJson.setRuleAttr(getRuleAttr());
		iftttNoJson.setRuleInstID(getRuleInstID());
		iftttNoJson.setRuleTmp1ID(getRuleTmp1ID());

		iftttNoJson.setSensorGpNo(getSensorGpNo());
		iftttNoJson.setSensorGpNos(getSensorGpNos());
		iftttNoJson.setSensorNum(getSensorNum());
		iftttNoJson.setMsgId(getMsgId());
		iftttNoJson.setDaylightMode(getDaylightMode());
		
		iftttNoJson.setSensorThreshold(getSensorThreshold());
		
		jsonIfttt = new Gson().toJson(iftttNoJson);
	}
	
	@Override
	public void saveToByteMsg() {
		// The group list starts at byte 9 here. With two groups the threshold takes bytes 13–14,
		// the mode takes 15–16, and msg is 17 bytes. With sensorGpNos null they start at 9 and 11,
		// and msg is 13 bytes.
		if(sensorGpNos != null) {
			BLEProtocal.POS_IFTTT_DAYLIGHT_SENSOR_THRESHOLD = 8 + 1 + sensorGpNos.length * 2;
		}else {
			BLEProtocal.POS_IFTTT_DAYLIGHT_SENSOR_THRESHOLD = 8 +  1;
		}
		BLEProtocal.POS_IFTTT_DAYLIGHT_MODE = BLEProtocal.POS_IFTTT_DAYLIGHT_SENSOR_THRESHOLD + 2;
		BLEProtocal.LENGTH_IFTTT_DAYLIGHT = BLEProtocal.POS_IFTTT_DAYLIGHT_MODE + 2;
		msg = new byte[BLEProtocal.LENGTH_IFTTT_DAYLIGHT];

		//数据 
		/*
		 [0]:使能
		 [1~4]:规则序号
		 [5~6]:规则模板 ID
		 [7]:触发和执行关系
		 
		 [8]:红外组号数量
		 [9~]:红外组号（n 个，每个 2 字节）
		 
		 [9 + 2n ~ 10 + 2n]:阈值 
		 [11 + 2n ~ 12 + 2n]:采光模式
		 */

		System.arraycopy(ByteUtil.short8ToByte((short) enable), 0, msg, 0, 1);
		System.arraycopy(ByteUtil.intToByte(ruleInstID), 0, msg, 1, 4);
		System.arraycopy(ByteUtil.shortToByte((short) ruleTmp1ID), 0, msg, 5, 2);
		System.arraycopy(ByteUtil.short8ToByte((short) ruleAttr), 0, msg, 7, 1);
		
		//传红外或者门锁类似红外，的组号
		if(sensorGpNos != null) {
			// Byte 8 gets sensorNum while the loop writes sensorGpNos.length entries, so the two
			// should match.
			System.arraycopy(ByteUtil.short8ToByte((short) sensorNum), 0, msg, 8, 1);

			for(int i = 0; i < sensorGpNos.length; i++) {
				System.arraycopy(ByteUtil.shortToByte((short) sensorGpNos[i]), 0, msg, 9 + i * 2, 2);
				LogUtils.d("Jas", "ifttt设定横照 sensorNum:" + sensorNum + " sensorGpNos[" + i + "]):" + sensorGpNos[i]);
			}
		}
		
		// Both values are cast to short and written as two bytes; only the daylight offset fields
		// in BLEProtocal are touched, not the motion ones.
		System.arraycopy(ByteUtil.shortToByte((short) sensorThreshold), 0, msg, BLEProtocal.POS_IFTTT_DAYLIGHT_SENSOR_THRESHOLD, 2);
		System.arraycopy(ByteUtil.shortToByte((short) daylightMode), 0, msg, BLEProtocal.POS_IFTTT_DAYLIGHT_MODE, 2);
		
		LogUtils.d("Jas", "ifttt设定横照  enable:" + enable + " ruleInstID:" + ruleInstID + " ruleTmp1ID:" + ruleTmp1ID + " ruleAttr:" + ruleAttr + " sensorThreshold：" + sensorThreshold + " daylightMode:" + daylightMode);
	}

	public int getDaylightMode() {
		return daylightMode;
	}
	
	/**
	 * Zero until setDaylightMode runs; it fills the last two bytes of msg.
	 */
	private int daylightMode;

	public int getSensorThreshold() {
		return sensorThreshold;
	}

	public void setDaylightMode(int daylightMode) {
		this.daylightMode = daylightMode;
	}

	public void setSensorThreshold(int sensorThreshold) {
		this.sensorThreshold = sensorThreshold;
	}

}
