/*
 * Describes an automation rule that is stored as a database row and sent to devices as a packed
 * byte message. Only the annotated fields have columns. setJsonIfttt copies most of the other
 * fields into an IftttNoJson and keeps the Gson text in jsonIfttt. saveToByteMsg builds msg and
 * stores the offsets it computes in BLEProtocal fields, which each call overwrites. Subclasses
 * override both methods and the two update hooks, which read msg back into a TriggerActionIfttt.
 */
package com.ixvizo.sdk.model;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.util.ByteUtil;
import com.ixvizo.sdk.util.LogUtils;

import java.io.Serializable;
import java.util.List;

@DatabaseTable
public class Ifttt implements Serializable,Cloneable{

	/*
	 * -------设备类型-------
	 */
	public final static int TYPE_LIGHT = 1;
	public final static int TYPE_MOTOR = 2;
	
	/*
	 * -------需要写入数据库的属性-------
	 */
	@DatabaseField(id = true)
	protected String id;
	@DatabaseField
	protected int groupNo;//组号
	/**
	 * Stale whenever a non-column field changes, until setJsonIfttt runs again.
	 */
	@DatabaseField
	protected String jsonIfttt;
	@DatabaseField
	protected int sensorGpNo;
	@DatabaseField
	protected int ruleInstID;//规则序号
	
	/*
	 * -------不需要写入数据库的属性-------
	 */
	protected int doId;
	/**
	 * Null until saveToByteMsg or setMsg fills it; the subclass update hooks read from it.
	 */
	protected byte[] msg;
	protected int msgId;
	protected int delayTime;//灯联动延迟
	protected int bright;//亮度
	protected int deviceType;//设备类型
	
	/**
	 * Held as a long, but saveToByteMsg casts it to short, so only the low 16 bits go out: 70000
	 * is sent as 4464.
	 */
	protected long ruleTmp1ID;//规则模板ID
	protected int ruleAttr ;//触发和执行关系

	protected int sensorNum;//红外设备的组号数量
	/**
	 * Its length sets every offset after the group list, while byte 17 gets sensorNum; readers
	 * find the later fields from byte 17, so keep the two equal.
	 */
	protected int[] sensorGpNos;//数据库中没有红外的这个属性
	protected int para;
	/**
	 * Starts at 1, has no setter here and is not in the JSON; it is written as byte 0 of msg.
	 */
	protected int enable = 1;
	
	/**
	 * 此对象复制时候可用
	 */	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies shallowly, so the copy shares the msg and sensorGpNos arrays; assign
		// new arrays rather than editing the shared ones.
		return super.clone();
	}
	
	/**
	 * msg is copied by reference, so run saveToByteMsg first if the JSON should hold the current
	 * bytes; deviceType and enable are left out.
	 */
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
		

		jsonIfttt = new Gson().toJson(iftttNoJson);
	}

	public Ifttt() {
		super();
	}

	/**
	 * With two sensor groups the delay byte lands at 22, brightness at 23, and msg is 24 bytes;
	 * with sensorGpNos null they are 18, 19 and 20.
	 */
	public void saveToByteMsg() {
		if(sensorGpNos != null) {
			BLEProtocal.POS_IFTTT_MOVE_DELAY_TIME = 17 + 1 + sensorGpNos.length * 2;
		}else {
			BLEProtocal.POS_IFTTT_MOVE_DELAY_TIME = 17 +  1;
		}
		BLEProtocal.POS_IFTTT_MOVE_PERCENT = BLEProtocal.POS_IFTTT_MOVE_DELAY_TIME + 1;
		BLEProtocal.LENGTH_IFTTT_MOVE = BLEProtocal.POS_IFTTT_MOVE_PERCENT + 1;
		// A new array is all zeros, so with no groups byte 17, the count, stays 0.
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
		 */

		System.arraycopy(ByteUtil.short8ToByte((short) enable), 0, msg, 0, 1);
		System.arraycopy(ByteUtil.intToByte(ruleInstID), 0, msg, 1, 4);
		System.arraycopy(ByteUtil.shortToByte((short) ruleTmp1ID), 0, msg, 5, 2);
		System.arraycopy(ByteUtil.short8ToByte((short) ruleAttr), 0, msg, 7, 1);

		// One-byte slots take only the first byte short8ToByte returns, after the short cast has
		// kept the low 16 bits.
		System.arraycopy(ByteUtil.short8ToByte((short) doId), 0, msg, 8, 1);
		System.arraycopy(ByteUtil.shortToByte((short) groupNo), 0, msg, 9, 2);
		System.arraycopy(ByteUtil.shortToByte((short) msgId), 0, msg, 11, 2);
		System.arraycopy(ByteUtil.intToByte(para), 0, msg, 13, 4);
		
		//传红外或者门锁类似红外，的组号
		if(sensorGpNos != null) {
			System.arraycopy(ByteUtil.short8ToByte((short) sensorNum), 0, msg, 17, 1);

			for(int i = 0; i < sensorGpNos.length; i++) {
				System.arraycopy(ByteUtil.shortToByte((short) sensorGpNos[i]), 0, msg, 18 + i * 2, 2);
			}
		}
		
		System.arraycopy(ByteUtil.short8ToByte((short) delayTime), 0, msg, BLEProtocal.POS_IFTTT_MOVE_DELAY_TIME, 1);
		System.arraycopy(ByteUtil.short8ToByte((short) bright), 0, msg, BLEProtocal.POS_IFTTT_MOVE_PERCENT, 1);
	}

	//由子类重写
	public void updateActionsAndTriggers(TriggerActionIfttt iftttSaved,
			short shortId, List<BaseControlDevice> listNoAll) {
		// The base hook only logs; IftttMotion copies light settings from msg onto the matching
		// device.
		LogUtils.d("JasSceneEdit", "updateActionsAndTriggers");
	}
	
		/**
		 * No-op here; IftttMotion fills the rule header and trigger devices from msg.
		 */
		public void updateMainInfoOfActionAndTriggers(TriggerActionIfttt iftttSaved,
			List<BaseControlDevice> listNoAll) {
		}

	public int getBright() {
		return bright;
	}

	public int getDelayTime() {
		return delayTime;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public int getDoId() {
		return doId;
	}

	public int getGroupNo() {
		return groupNo;
	}

	public String getId() {
		return id;
	}

	public String getJsonIfttt() {
		return jsonIfttt;
	}

	public byte[] getMsg() {
		return msg;
	}

	public int getMsgId() {
		return msgId;
	}

	public int getPara() {
		return para;
	}

	public int getRuleAttr() {
		return ruleAttr;
	}

	public int getRuleInstID() {
		return ruleInstID;
	}

	public long getRuleTmp1ID() {
		return ruleTmp1ID;
	}

	public int getSensorGpNo() {
		return sensorGpNo;
	}
	
	public int[] getSensorGpNos() {
		return sensorGpNos;
	}

	public int getSensorNum() {
		return sensorNum;
	}

	public void setBright(int bright) {
		this.bright = bright;
	}

	public void setDelayTime(int delayTime) {
		this.delayTime = delayTime;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public void setDoId(int doId) {
		this.doId = doId;
	}

	public void setGroupNo(int groupNo) {
		this.groupNo = groupNo;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setMsg(byte[] msg) {
		this.msg = msg;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public void setPara(int para) {
		this.para = para;
	}

	
	public void setRuleAttr(int ruleAttr) {
		this.ruleAttr = ruleAttr;
	}

	
	public void setRuleInstID(int ruleInstID) {
		this.ruleInstID = ruleInstID;
	}

	public void setRuleTmp1ID(long ruleTmp1ID) {
		this.ruleTmp1ID = ruleTmp1ID;
	}

	public void setSensorGpNo(int sensorGpNo) {
		this.sensorGpNo = sensorGpNo;
	}

	public void setSensorGpNos(int[] sensorGpNos) {
		this.sensorGpNos = sensorGpNos;
	}
	
	public void setSensorNum(int sensorNum) {
		this.sensorNum = sensorNum;
	}
}
