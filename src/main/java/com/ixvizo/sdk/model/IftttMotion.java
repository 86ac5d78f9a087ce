/*
 * Motion-sensor rule for lights: it adds cct to the base message, plus the no-body dim, no-body
 * cct and off-delay values, and it reads such a message back. saveToByteMsg and both update hooks
 * each compute the same offsets into the shared BLEProtocal fields from the sensor group count, so
 * the three copies of that layout must change together. updateActionsAndTriggers copies the light
 * values from msg onto the matching device. updateMainInfoOfActionAndTriggers copies the rule
 * header into the saved rule and trims the trigger sensors to the groups listed in msg.
 */
package com.ixvizo.sdk.model;

import com.google.gson.Gson;
import com.j256.ormlite.table.DatabaseTable;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.Light;
import com.ixvizo.sdk.device.LightCurtainMotor;
import com.ixvizo.sdk.device.Sensor;
import com.ixvizo.sdk.util.ByteUtil;
import com.ixvizo.sdk.util.LogUtils;

import java.io.Serializable;
import java.util.List;

@DatabaseTable
public class IftttMotion extends Ifttt implements Serializable{

	//色温
	protected int cct;
	
	//无人亮度百分比
	protected int noBodyDim;
	
	//无人色温
	protected int noBodyCct = 0xFFFF;
	
	//无人离人延时
	protected int noBodyOffDelayTime;
	
	
	/**
	 * Same fields as the base JSON plus the four light values; deviceType is written as TYPE_LIGHT
	 * whatever the field holds.
	 */
	@Override
	public void setJsonIfttt() {
		IftttNoJson iftttNoJson = new IftttNoJson();
		iftttNoJson.setBright(getBright());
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
		
		
		iftttNoJson.setNoBodyDim(getNoBodyDim());
		iftttNoJson.setNoBodyOffDelayTime(getNoBodyOffDelayTime());
		
		iftttNoJson.setCct(getCct());
		iftttNoJson.setNoBodyCct(getNoBodyCct());
		
		iftttNoJson.setDeviceType(TYPE_LIGHT);//设备类型固定为灯
		
		jsonIfttt = new Gson().toJson(iftttNoJson);
	}

	public IftttMotion() {
		super();
	}

	/**
	 * The base call runs first, but the offsets it set are recomputed below and its msg is
	 * replaced by the longer buffer.
	 */
	@Override
	public void saveToByteMsg() {
		super.saveToByteMsg();
		
		// With two groups: delay 22, brightness 23, cct 24–25, no-body dim 26, no-body cct 27–28,
		// off delay 29, and msg is 30 bytes. With sensorGpNos null each offset is 4 lower and msg
		// is 26 bytes.
		if(sensorGpNos != null) {
			BLEProtocal.POS_IFTTT_MOVE_DELAY_TIME = 17 + 1 + sensorGpNos.length * 2;
		}else {
			BLEProtocal.POS_IFTTT_MOVE_DELAY_TIME = 17 +  1;
		}
		BLEProtocal.POS_IFTTT_MOVE_PERCENT = BLEProtocal.POS_IFTTT_MOVE_DELAY_TIME + 1;
		BLEProtocal.POS_IFTTT_MOVE_SHUTTER_ANGLE = BLEProtocal.POS_IFTTT_MOVE_PERCENT + 1;
		BLEProtocal.POS_IFTTT_NOBODY_PERCENT = BLEProtocal.POS_IFTTT_MOVE_SHUTTER_ANGLE + 2;
		BLEProtocal.POS_IFTTT_NOBODY_SHUTTER_ANGLE = BLEProtocal.POS_IFTTT_NOBODY_PERCENT + 1;
		BLEProtocal.POS_IFTTT_NOBODY_OFF_DELAY_TIME = BLEProtocal.POS_IFTTT_NOBODY_SHUTTER_ANGLE + 2;
		BLEProtocal.LENGTH_IFTTT_MOVE = BLEProtocal.POS_IFTTT_NOBODY_OFF_DELAY_TIME + 1;
		msg = new byte[BLEProtocal.LENGTH_IFTTT_MOVE];

		//数据 
		/*
		 [0]:使能
		 [1~4]:规则序号
		 [5~6]:规则模板 ID
		 [7]:触发和执行关系
		 [8]:开关 ID
		 [9~10]:CMD2 目标组号
		 [11~12]:CMD2 场景 ID
		 [13~16]:CMD2 4Byte 数据
		 
		 [17]:红外组号数量
		 [18~]:红外组号（n 个，每个 2 字节）
		 
		 [18 + 2n]:延时时间
		 [19 + 2n]:亮度百分比
		 [20 + 2n ~ 21 + 2n]:色温
		 [22 + 2n]:无人亮度百分比
		 [23 + 2n ~ 24 + 2n]:无人色温
		 [25 + 2n]:无人离人延时
		 */

		System.arraycopy(ByteUtil.short8ToByte((short) enable), 0, msg, 0, 1);
		System.arraycopy(ByteUtil.intToByte(ruleInstID), 0, msg, 1, 4);
		System.arraycopy(ByteUtil.shortToByte((short) ruleTmp1ID), 0, msg, 5, 2);
		System.arraycopy(ByteUtil.short8ToByte((short) ruleAttr), 0, msg, 7, 1);
		
		System.arraycopy(ByteUtil.short8ToByte((short) doId), 0, msg, 8, 1);
		System.arraycopy(ByteUtil.shortToByte((short) groupNo), 0, msg, 9, 2);
		System.arraycopy(ByteUtil.shortToByte((short) msgId), 0, msg, 11, 2);
		System.arraycopy(ByteUtil.intToByte(para), 0, msg, 13, 4);
		
		//传红外或者门锁类似红外，的组号
		if(sensorGpNos != null) {
			System.arraycopy(ByteUtil.short8ToByte((short) sensorNum), 0, msg, 17, 1);

			for(int i = 0; i < sensorGpNos.length; i++) {
				System.arraycopy(ByteUtil.shortToByte((short) sensorGpNos[i]), 0, msg, 18 + i * 2, 2);
				LogUtils.d("Jas", "ifttt设定动静 sensorNum:" + sensorNum + " sensorGpNos[" + i + "]):" + sensorGpNos[i]);
			}
		}
		
		System.arraycopy(ByteUtil.short8ToByte((short) delayTime), 0, msg, BLEProtocal.POS_IFTTT_MOVE_DELAY_TIME, 1);
		System.arraycopy(ByteUtil.short8ToByte((short) bright), 0, msg, BLEProtocal.POS_IFTTT_MOVE_PERCENT, 1);
		
		System.arraycopy(ByteUtil.shortToByte((short) cct), 0, msg, BLEProtocal.POS_IFTTT_MOVE_SHUTTER_ANGLE, 2);
		
		System.arraycopy(ByteUtil.short8ToByte((short) noBodyDim), 0, msg, BLEProtocal.POS_IFTTT_NOBODY_PERCENT, 1);
		
		// Unless setNoBodyCct has run, this writes the default 0xFFFF, which the short cast turns
		// into -1.
		System.arraycopy(ByteUtil.shortToByte((short) noBodyCct), 0, msg, BLEProtocal.POS_IFTTT_NOBODY_SHUTTER_ANGLE, 2);
		
		System.arraycopy(ByteUtil.short8ToByte((short) noBodyOffDelayTime), 0, msg, BLEProtocal.POS_IFTTT_NOBODY_OFF_DELAY_TIME, 1);
		
		LogUtils.d("Jas", "ifttt设定动静  enable:" + enable + " ruleInstID:" + ruleInstID + " ruleTmp1ID:" + ruleTmp1ID + " ruleAttr:" + ruleAttr + " doId：" + doId + " groupNo:" + groupNo + " msgId:" + msgId + " para:" + para  + " delayTime:" + delayTime + " bright:" + bright + " cct:" + cct + " noBodyDim:" + noBodyDim  + " noBodyCct:" + noBodyCct + " noBodyOffDelayTime:" + noBodyOffDelayTime);
	}

	/**
	 * Needs msg already in this class's layout and at least 18 bytes long: byte 17 gives the group
	 * count, and every later offset is derived from it, not from sensorGpNos.
	 */
	@Override
	public void updateActionsAndTriggers(TriggerActionIfttt iftttSaved,
	        short shortId, List<BaseControlDevice> listNoAll) {

		// This local shadows the field, which stays as it was.
		int sensorNum = ByteUtil.byteToShort(msg[17]);
		
		if(sensorNum > 0) {
			BLEProtocal.POS_IFTTT_MOVE_DELAY_TIME = 17 + 1 + sensorNum * 2;
		}else {
			BLEProtocal.POS_IFTTT_MOVE_DELAY_TIME = 17 +  1;
		}
		BLEProtocal.POS_IFTTT_MOVE_PERCENT = BLEProtocal.POS_IFTTT_MOVE_DELAY_TIME + 1;
		BLEProtocal.POS_IFTTT_MOVE_SHUTTER_ANGLE = BLEProtocal.POS_IFTTT_MOVE_PERCENT + 1;
		BLEProtocal.POS_IFTTT_NOBODY_PERCENT = BLEProtocal.POS_IFTTT_MOVE_SHUTTER_ANGLE + 2;
		BLEProtocal.POS_IFTTT_NOBODY_SHUTTER_ANGLE = BLEProtocal.POS_IFTTT_NOBODY_PERCENT + 1;
		BLEProtocal.POS_IFTTT_NOBODY_OFF_DELAY_TIME = BLEProtocal.POS_IFTTT_NOBODY_SHUTTER_ANGLE + 2;

		// bright and noBodyDim come from one byte each, cct and noBodyCct from two; neither delay
		// byte is read here.
		int bright = ByteUtil.byteToInt(msg[BLEProtocal.POS_IFTTT_MOVE_PERCENT]);
		short cct = ByteUtil.byteToShort(msg, BLEProtocal.POS_IFTTT_MOVE_SHUTTER_ANGLE);
		
		short noBodyDim = ByteUtil.byteToShort(msg[BLEProtocal.POS_IFTTT_NOBODY_PERCENT]);
		
		short noBodyCct = ByteUtil.byteToShort(msg, BLEProtocal.POS_IFTTT_NOBODY_SHUTTER_ANGLE);
		// Only the entry whose short ID equals shortId is changed, and only when it is a Light but
		// not a LightCurtainMotor; other entries pass through untouched.
		for(int j = 0; j < listNoAll.size(); j++) {
				BaseControlDevice baseControlDevice = listNoAll.get(j);
				if(baseControlDevice.getShortID() != shortId) {
					continue;
				}else if(baseControlDevice instanceof Light && !(baseControlDevice instanceof LightCurtainMotor)) {
					//不要窗帘的设置更新过来
					LogUtils.d("JasSceneEdit", shortId + "    bright " + bright);
					
					LogUtils.d("JasSceneEdit", shortId + "    cct " + cct);
					
					LogUtils.d("JasSceneEdit", shortId + "    noBodybright " + noBodyDim);
					
					LogUtils.d("JasSceneEdit", shortId + "    noBodycct " + noBodyCct);
					
					((Light)baseControlDevice).setBright(bright);
					((Light)baseControlDevice).setCct(cct);
					
					((Light)baseControlDevice).setNoBodyDim(noBodyDim);
					
					((Light)baseControlDevice).setNoBodyCct(noBodyCct);
				}
			}
		
		// The whole list, edited in place, becomes the action devices, not only the matched light.
		iftttSaved.setActionDevices(listNoAll);		
		
	}
	
	/**
	 * Copies the template ID from bytes 5–6, ruleAttr from byte 7 and doId from byte 8 into
	 * iftttSaved; like the hook above, it needs msg filled in this class's layout.
	 */
	@Override
	public void updateMainInfoOfActionAndTriggers(TriggerActionIfttt iftttSaved,
	        List<BaseControlDevice> listNoAll) {
		//设置id
		short ruleTmpId = ByteUtil.byteToShort(msg, 5);
		short ruleAttr = ByteUtil.byteToShort(msg[7]);
		short doid = ByteUtil.byteToShort(msg[8]);
		iftttSaved.setRuleTmpId(ruleTmpId);
		iftttSaved.setRuleAttr(ruleAttr);
		iftttSaved.setIftttDoId(doid);
		short sensorNum = ByteUtil.byteToShort(msg[17]);
		
		// Same offset rules as saveToByteMsg; only the off-delay position is used here, at the
		// end.
		if(sensorNum > 0) {
			BLEProtocal.POS_IFTTT_MOVE_DELAY_TIME = 17 + 1 + sensorNum * 2;
		}else {
			BLEProtocal.POS_IFTTT_MOVE_DELAY_TIME = 17 +  1;
		}
		BLEProtocal.POS_IFTTT_MOVE_PERCENT = BLEProtocal.POS_IFTTT_MOVE_DELAY_TIME + 1;
		BLEProtocal.POS_IFTTT_MOVE_SHUTTER_ANGLE = BLEProtocal.POS_IFTTT_MOVE_PERCENT + 1;
		BLEProtocal.POS_IFTTT_NOBODY_PERCENT = BLEProtocal.POS_IFTTT_MOVE_SHUTTER_ANGLE + 2;
		BLEProtocal.POS_IFTTT_NOBODY_SHUTTER_ANGLE = BLEProtocal.POS_IFTTT_NOBODY_PERCENT + 1;
		BLEProtocal.POS_IFTTT_NOBODY_OFF_DELAY_TIME = BLEProtocal.POS_IFTTT_NOBODY_SHUTTER_ANGLE + 2;
		
		//移除组号不在消息中的红外触发设备
		if(sensorNum > 0) {
			int[] sensorGpNos = new int[sensorNum];
			for(int i = 0; i < sensorNum; i++) {
				// Group numbers sit two bytes apiece from byte 18, as saveToByteMsg writes them.
				sensorGpNos[i] = ByteUtil.byte2ToInt(msg, 18 + i * 2);
			}
			for(int i = 0; i < listNoAll.size(); i++) {
				if(!(listNoAll.get(i) instanceof Sensor)) {
					continue;
				}
				Sensor securitySensor = (Sensor)listNoAll.get(i);
				SensorEvent sensorEvent = securitySensor.getSensorEvents().get(0);
				
				int index = 0;
				while(true) {
					//组号匹配则保留
					if(sensorGpNos[index] == sensorEvent.getGpNo()) {
						break;
					}
					index++;
					if(index >= sensorGpNos.length) {
						listNoAll.remove(i);
						//因为下面i又++了，此时，本来下个的变成这个i号了，要是不减1就变成了i + 2号，一样实现了，list size不断 -1 ，不过程序混乱了
						i--;
						break;
					}
				}
			}
		}
		// listNoAll is changed in place, so the caller's list also loses the dropped sensors.
		iftttSaved.setTriggerDevices(listNoAll);
			
				
		// Read from the offset computed above and stored in iftttSaved.
		short noBodyOffDelayTime = ByteUtil.byteToShort(msg[BLEProtocal.POS_IFTTT_NOBODY_OFF_DELAY_TIME]);
		LogUtils.d("JasSceneEdit", "noBodyDim:" + noBodyDim);
		iftttSaved.setNoBodyOffDelayTime(noBodyOffDelayTime);
			
	}

	public int getCct() {
		return cct;
	}

	public int getNoBodyCct() {
		return noBodyCct;
	}

	public int getNoBodyDim() {
		return noBodyDim;
	}

	public int getNoBodyOffDelayTime() {
		return noBodyOffDelayTime;
	}

	public void setCct(int cct) {
		this.cct = cct;
	}

	public void setNoBodyCct(int noBodyCct) {
		this.noBodyCct = noBodyCct;
	}

	public void setNoBodyDim(int noBodyDim) {
		this.noBodyDim = noBodyDim;
	}

	public void setNoBodyOffDelayTime(int noBodyOffDelayTime) {
		this.noBodyOffDelayTime = noBodyOffDelayTime;
	}
}
