/*
 * Models a curtain-motor automation rule and converts it three ways: to JSON through IftttNoJson
 * and Gson, to a binary rule message, and from that message back onto the matching motor devices
 * of a trigger-action set. The binary layout has a fixed 17-byte header, then a sensor count and a
 * sensor list whose length varies, then the motor fields. The offsets of those motor fields live
 * in shared static fields of BLEProtocal, so saveToByteMsg and updateActionsAndTriggers each
 * recompute them before touching msg.
 */
package com.ixvizo.sdk.model;

import com.google.gson.Gson;
import com.j256.ormlite.table.DatabaseTable;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.LightCurtainMotor;
import com.ixvizo.sdk.device.LightCurtainMotorShutter;
import com.ixvizo.sdk.util.ByteUtil;
import com.ixvizo.sdk.util.LogUtils;

import java.io.Serializable;
import java.util.List;

@DatabaseTable
public class IftttMotionCutrain extends IftttMotion implements Serializable {

	/**
	 * Motion percent, written as one byte right after the delay time; it starts at 0, unlike the
	 * no-body fields below.
	 */
	int runPercent;
	/**
	 * 0xff is 255, the value updateActionsAndTriggers reads as leaving the no-body scene, so a
	 * rule kept at this default decodes with setJoinNobodyScene(false).
	 */
	int noBodyRunPercent = 0xff;
	/**
	 * Angles take two bytes; 0xffff cast to short is -1, whose two bytes are both 0xff in either
	 * byte order.
	 */
	int shutterAngel = 0xffff;
	int noBodyShutterAngel = 0xffff;

	public int getNoBodyRunPercent() {
		return noBodyRunPercent;
	}

	public int getNoBodyShutterAngel() {
		return noBodyShutterAngel;
	}

	public int getRunPercent() {
		return runPercent;
	}

	public int getShutterAngel() {
		return shutterAngel;
	}

	public void setNoBodyRunPercent(int noBodyRunPercent) {
		this.noBodyRunPercent = noBodyRunPercent;
	}

	public void setNoBodyShutterAngel(int noBodyShutterAngel) {
		this.noBodyShutterAngel = noBodyShutterAngel;
	}

	public void setRunPercent(int runPercent) {
		this.runPercent = runPercent;
	}

	public void setShutterAngel(int shutterAngel) {
		this.shutterAngel = shutterAngel;
	}


	@Override
	public void setJsonIfttt() {
		// enable is not copied, so the JSON always carries IftttNoJson's default of 1; the light
		// fields stay 0 and deviceType is fixed to TYPE_MOTOR.
		IftttNoJson iftttNoJson = new IftttNoJson();
		iftttNoJson.setRunPercent(getRunPercent());
		iftttNoJson.setDoId(getDoId());
		iftttNoJson.setGroupNo(getGroupNo());
		iftttNoJson.setId(getId());
		iftttNoJson.setMsg(getMsg());
		iftttNoJson.setDelayTime(getDelayTime());
		iftttNoJson.setRuleAttr(getRuleAttr());
		iftttNoJson.setRuleInstID(getRuleInstID());
		iftttNoJson.setRuleTmp1ID(getRuleTmp1ID());
		iftttNoJson.setSensorGpNo(getSensorGpNo());
		iftttNoJson.setSensorGpNos(getSensorGpNos());
		iftttNoJson.setSensorNum(getSensorNum());
		iftttNoJson.setMsgId(getMsgId());
		iftttNoJson.setPara(getPara());
		iftttNoJson.setNoBodyRunPercent(getNoBodyRunPercent());
		iftttNoJson.setNoBodyOffDelayTime(getNoBodyOffDelayTime());
		iftttNoJson.setShutterAngel(getShutterAngel());
		iftttNoJson.setNoBodyShutterAngel(getNoBodyShutterAngel());
		iftttNoJson.setDeviceType(TYPE_MOTOR);

		// The result is kept in jsonIfttt rather than returned.
		jsonIfttt = new Gson().toJson(iftttNoJson);

	}
	@Override
	public void saveToByteMsg() {
		// msg is reassigned below, so any array the parent call built there is discarded.
		super.saveToByteMsg();
		// Header is 17 bytes (enable 1, rule instance 4, template 2, attribute 1, doId 1, group 2,
		// msgId 2, para 4), then a count byte at 17 and two bytes per sensor group. With two
		// groups the delay time lands at 17 + 4 + 1 = 22; with none it lands at 18.
		if(sensorGpNos !=null){
			BLEProtocal.POS_IFTTT_MOVE_DELAY_TIME = 17 + sensorGpNos.length *2 +1; 
		}else{
			BLEProtocal.POS_IFTTT_MOVE_DELAY_TIME = 17 + 1;
		}
		
		// Percent takes 1 byte, shutter angle 2, no-body percent 1, no-body angle 2 and off-delay
		// 1. For a delay at 22 this gives 23, 24, 26, 27, 29 and a length of 30; for a delay at 18
		// the message is 26 bytes.
		BLEProtocal.POS_IFTTT_MOVE_PERCENT = BLEProtocal.POS_IFTTT_MOVE_DELAY_TIME+1;
		BLEProtocal.POS_IFTTT_MOVE_SHUTTER_ANGLE = BLEProtocal.POS_IFTTT_MOVE_PERCENT+1;
		
		BLEProtocal.POS_IFTTT_NOBODY_PERCENT = BLEProtocal.POS_IFTTT_MOVE_SHUTTER_ANGLE+2;
		BLEProtocal.POS_IFTTT_NOBODY_SHUTTER_ANGLE = BLEProtocal.POS_IFTTT_NOBODY_PERCENT+1;
		BLEProtocal.POS_IFTTT_NOBODY_OFF_DELAY_TIME = BLEProtocal.POS_IFTTT_NOBODY_SHUTTER_ANGLE+2;
		
		BLEProtocal.LENGTH_IFTTT_MOVE = BLEProtocal.POS_IFTTT_NOBODY_OFF_DELAY_TIME+1;
		
		// The positions are static and shared, so they must be set right before this allocation
		// and the writes below; encoding or decoding another rule in between would move them.
		msg = new byte[BLEProtocal.LENGTH_IFTTT_MOVE];
		// Casts to short keep only the low 16 bits, so for example a groupNo of 65537 is written
		// as 1.
		System.arraycopy(ByteUtil.short8ToByte((short) enable), 0, msg, 0, 1);
		System.arraycopy(ByteUtil.intToByte(ruleInstID), 0, msg, 1, 4);
		System.arraycopy(ByteUtil.shortToByte((short) ruleTmp1ID), 0, msg, 1 + 4, 2);
		System.arraycopy(ByteUtil.short8ToByte((short)ruleAttr), 0, msg, 1 + 4 + 2, 1);
		System.arraycopy(ByteUtil.short8ToByte((short)doId), 0, msg, 1 + 4 + 2 + 1, 1);
		System.arraycopy(ByteUtil.shortToByte((short) groupNo), 0, msg, 1 + 4 + 2 + 1 + 1, 2);
		System.arraycopy(ByteUtil.shortToByte((short) msgId), 0, msg, 1 + 4 + 2 + 1 + 1 + 2, 2);
		System.arraycopy(ByteUtil.intToByte(para), 0, msg, 1 + 4 + 2 + 1 + 1 + 2 + 2, 4);
		
		
		// Byte 17 is written only when sensorGpNos is set; otherwise it stays 0 from the fresh
		// array, which the decoder reads as no sensors. The decoder takes the count from this
		// byte, so sensorNum must equal sensorGpNos.length for its offsets to match the ones used
		// here.
		if(sensorGpNos !=null){
			int length = sensorGpNos.length;
			System.arraycopy(ByteUtil.short8ToByte((short) sensorNum), 0, msg, 1 + 4 + 2 + 1 + 1 + 2 + 2 + 4, 1);
			for (int i = 0; i < length; i++) {
				System.arraycopy(ByteUtil.shortToByte((short) sensorGpNos[i]), 0, msg, 1 + 4 + 2 + 1 + 1 + 2 + 2 + 4 + 1 + i * 2, 2);
				LogUtils.d("Jas", "ifttt设定电机 sensorNum:" + sensorNum + " sensorGpNos["+i+"]):" + sensorGpNos[i]);
			}
		}
		
		

		System.arraycopy(ByteUtil.short8ToByte((short) delayTime), 0, msg, BLEProtocal.POS_IFTTT_MOVE_DELAY_TIME, 1);
		System.arraycopy(ByteUtil.short8ToByte((short) runPercent), 0, msg, BLEProtocal.POS_IFTTT_MOVE_PERCENT, 1);
		System.arraycopy(ByteUtil.shortToByte((short) shutterAngel), 0, msg, BLEProtocal.POS_IFTTT_MOVE_SHUTTER_ANGLE, 2);
		
		System.arraycopy(ByteUtil.short8ToByte((short) noBodyRunPercent), 0, msg, BLEProtocal.POS_IFTTT_NOBODY_PERCENT, 1);
		System.arraycopy(ByteUtil.shortToByte((short) noBodyShutterAngel), 0, msg, BLEProtocal.POS_IFTTT_NOBODY_SHUTTER_ANGLE, 2);
		System.arraycopy(ByteUtil.short8ToByte((short) noBodyOffDelayTime), 0, msg, BLEProtocal.POS_IFTTT_NOBODY_OFF_DELAY_TIME, 1);
		LogUtils.d("Jas",
				"ifttt设定电机 " + " enable:" + enable + " ruleInstID:" + ruleInstID + " ruleTmp1ID:" + ruleTmp1ID + " ruleAttr:" + ruleAttr + " doId："
						+ doId + " groupNo:" + groupNo + " msgId:" + msgId + " para:" + para + " delayTime:" + delayTime + " runPercent:" + runPercent + " shutterAngel:" + shutterAngel + " noBodyRunPercent:" + noBodyRunPercent
						+ " noBodyShutterAngel:" + noBodyShutterAngel + " noBodyOffDelayTime:" + noBodyOffDelayTime );
	}
	@Override
	public void updateActionsAndTriggers(TriggerActionIfttt triggerActionIfttt, short deviceId, List<BaseControlDevice> devicesActions) {
		
		// msg must already hold an encoded rule of at least 18 bytes; the count read here rebuilds
		// the same offset chain as saveToByteMsg and overwrites whatever another rule left in the
		// static fields.
		short sensorCount = ByteUtil.byteToShort(msg[17]);
		if(sensorCount>0){
			BLEProtocal.POS_IFTTT_MOVE_DELAY_TIME = 17 + sensorCount *2 +1; 
			
		}else{
			BLEProtocal.POS_IFTTT_MOVE_DELAY_TIME = 17 + 1;
		}
		BLEProtocal.POS_IFTTT_MOVE_PERCENT = BLEProtocal.POS_IFTTT_MOVE_DELAY_TIME+1;
		BLEProtocal.POS_IFTTT_MOVE_SHUTTER_ANGLE = BLEProtocal.POS_IFTTT_MOVE_PERCENT+1;
		
		BLEProtocal.POS_IFTTT_NOBODY_PERCENT = BLEProtocal.POS_IFTTT_MOVE_SHUTTER_ANGLE+2;
		BLEProtocal.POS_IFTTT_NOBODY_SHUTTER_ANGLE = BLEProtocal.POS_IFTTT_NOBODY_PERCENT+1;
		BLEProtocal.POS_IFTTT_NOBODY_OFF_DELAY_TIME = BLEProtocal.POS_IFTTT_NOBODY_SHUTTER_ANGLE+2;

		// Percent and angle are read once, before the loop, and applied to every device whose
		// short ID equals deviceId.
		int percent = ByteUtil.byteToInt(msg[BLEProtocal.POS_IFTTT_MOVE_PERCENT]);
		short angle = ByteUtil.byteToShort(msg, BLEProtocal.POS_IFTTT_MOVE_SHUTTER_ANGLE );
		for (int j = 0; j < devicesActions.size(); j++) {
			BaseControlDevice baseControlDevice = devicesActions.get(j);
			if (baseControlDevice.getShortID() == deviceId) {
				// The motor and shutter checks are separate, so a device that is an instance of
				// both gets the percent and the angle updates.
				if (baseControlDevice instanceof LightCurtainMotor) {
					
					LogUtils.d("JasSceneEdit",deviceId+"    percent "+percent);
					
					((LightCurtainMotor) baseControlDevice).setPercent(percent);
					short noBodyPercent = ByteUtil.byteToShort(msg[BLEProtocal.POS_IFTTT_NOBODY_PERCENT]);
					((LightCurtainMotor) baseControlDevice).setNoBodyRunPercent(noBodyPercent);
					// 255 in either percent byte takes the device out of the matching scene; other
					// values leave its join flags unchanged.
					if(percent == 255){
						((LightCurtainMotor) baseControlDevice).setJoinScene(false);
					}
					if(noBodyPercent == 255){
						((LightCurtainMotor) baseControlDevice).setJoinNobodyScene(false);
					}
					
				}
				if (baseControlDevice instanceof LightCurtainMotorShutter) {
					
					LogUtils.d("JasSceneEdit", deviceId+"    angel "+angle);
					
					((LightCurtainMotorShutter) baseControlDevice).setAngel(angle);
					short noBodyAngle = ByteUtil.byteToShort(msg, BLEProtocal.POS_IFTTT_NOBODY_SHUTTER_ANGLE );
					((LightCurtainMotorShutter) baseControlDevice).setNoBodyShutterAngle(noBodyAngle);
				}

			}
		}
		// The whole list is handed over, including devices that did not match deviceId.
		triggerActionIfttt.setActionDevices(devicesActions);
	}
}
