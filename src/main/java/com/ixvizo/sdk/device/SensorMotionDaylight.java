/*
 * Base class for the motion and daylight sensors: it stores presence, daylight, temperature,
 * humidity and delay time, and parses presence and daylight from notify frames. It sends
 * configuration commands through FastPacketUtil.FastData with a 3000 ms timeout. Subclasses
 * replace the product tags, opt out of motion parsing through IMethod_NoMotion, or switch delay
 * setting to the smart-parameter path. dealSeifBusiness stamps each sensor event with a group
 * number derived from the device MAC and the event number.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMethod_NoMotion;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.manger.AreaManager;
import com.ixvizo.sdk.model.SensorEvent;
import com.ixvizo.sdk.util.ByteUtil;
import com.ixvizo.sdk.util.FastPacketUtil;
import com.ixvizo.sdk.util.LogUtils;

import java.io.Serializable;
import java.util.List;

public class SensorMotionDaylight extends Sensor implements Serializable {
	
	/**
	 * This is the value of notify byte 7 that means someone is present; any other value means
	 * nobody is.
	 */
	public static final int PIR_PEOPLE_IN = 1;
	
	public static final int TEST_DELAY_TIME = 5;
	protected boolean peopleIn;
	protected short daylight;
	protected double temp;
	protected int humidity;
	protected int delayTime;
	
	public SensorMotionDaylight() {
		// Subclass constructors run after this one and overwrite both values.
		setProductClass((short) 512);
		setProductSku((short) 513);
	}
	
	/**
	 * 设置红外传感器延时时间
	 * @param delayTime
	 * @param callBack
	 */
	@Override
	public void sendPirSensorDelayTime(int type, int delayTime, final IMsgCallBack callBack){
		LogUtils.d("Jas", "开始红外传感器延时设定: " + type + " " + delayTime);
		// The payload of opcode 1283 puts the type in byte 0 and the delay in bytes 1-2. The short
		// cast wraps large delays, so 70000 becomes 4464.
		byte[] b = new byte[3];
		System.arraycopy(ByteUtil.short8ToByte((short) type), 0, b, 0, 1);
		System.arraycopy(ByteUtil.shortToByte((short) delayTime), 0, b, 1, 2);
		FastPacketUtil.FastData(this, (short) 1283, b, 3 * 1000, new IMsgCallBack(){
			@Override
			public void onSuccess(int status, String msg, List<?> result) {
				callBack.onSuccess(status, msg, result);
			}
			@Override
			public void onFail(int status, String msg, List<?> result) {
				// A failure forwards only the status; the message and the result are replaced by
				// null.
				callBack.onFail(status, null, null);
			}
		});
	}
	
	/**
	 * 照度传感器参数设定
	 * @param percent
	 * @param delayTime
	 * @param mlux
	 * @param callBack
	 */
	@Override
	public void SEND_LDR_SENSOR_PARA_CONF(int percent, int delayTime, int mlux, final IMsgCallBack callBack){
		short percent8 = (short) percent;
		short delayTime8 = (short) delayTime;
		LogUtils.d("Jas", "开始照度传感器参数设定: " + percent8 + " " + delayTime8 + " " + mlux);
		// The payload of opcode 1285 puts percent in byte 0, the delay in byte 1 and mlux in bytes
		// 2-3; percent and delay keep only the single byte that short8ToByte returns.
		byte[] b = new byte[4];
		System.arraycopy(ByteUtil.short8ToByte(percent8), 0, b, 0, 1);
		System.arraycopy(ByteUtil.short8ToByte(delayTime8), 0, b, 1, 1);
		System.arraycopy(ByteUtil.shortToByte((short) mlux), 0, b, 2, 2);
		FastPacketUtil.FastData(this, (short) 1285, b, 3 * 1000, new IMsgCallBack(){
			@Override
			public void onSuccess(int status, String msg, List<?> result) {
				callBack.onSuccess(status, msg, result);
			}
			@Override
			public void onFail(int status, String msg, List<?> result) {
				callBack.onFail(status, null, null);
			}
		});
		
	}
	
	/**
	 * 获取红外延时时间
	 */
	public void sendReadDelayTime(final IMsgCallBack callBack) {
		LogUtils.d("Jas", "开始读取延时时间 ");
		// Opcode 1568 is sent with no payload, and the caller's callback is passed straight
		// through, unlike the two setters above, which wrap it.
		FastPacketUtil.FastData(this, (short) 1568, null, 3000, callBack);
	}
	
	@Override
	public void processNotify(byte[] bytes) {
		super.processNotify(bytes);
		
		// Frames for classes implementing IMethod_NoMotion carry no presence or daylight field, so
		// those values keep their earlier state.
		if (!(this instanceof IMethod_NoMotion)){
			//人走
			short person = bytes[7];
			if (person == PIR_PEOPLE_IN){
				peopleIn = true;
			} else {
				peopleIn = false;
			}
			
			//照度
			short daylightValue = ByteUtil.byteToShort(bytes, 8);
			if (daylightValue < 0)
				daylightValue = 0;
			
			this.daylight = daylightValue;
		} else {
			LogUtils.d("Jas", getMac() + " 没有有人无人和照度的notify字段");
		}
	}
	
	@Override
	public void dealSeifBusiness() {
		// The parent's business logic runs first, and then each event gets its group number.
		super.dealSeifBusiness();
		List<SensorEvent> events = getSensorEvents();
		for (int i = 0;i < events.size();i++) {
			//设置群组编号
			events.get(i).setGpNo((int) getButtonGpNo(getMac(), events.get(i).getEventNo()));
			getSensorEvents().set(i, events.get(i));
		}
	}
	
	@Override
	public void setNotifyInfo(BaseControlDevice device) {
		if (device instanceof SensorMotionDaylight){
			// Only the live readings are copied; delayTime is not.
			SensorMotionDaylight sensor = (SensorMotionDaylight) device;
			this.peopleIn = sensor.isPeopleIn();
			this.daylight = sensor.getDaylight();
			this.temp = sensor.getTemp();
			this.humidity = sensor.getHumidity();
		}
	}
	
	public long getButtonGpNo(String mac, int eventNo) {
		// Only the low 8 bits of the event number are passed, so 257 is passed as 1.
		return AreaManager.getInstance().genGrpNum(ByteUtil.macToByte(mac), (byte) eventNo);
	}
	
	public short getDaylight() {
		return daylight;
	}
	
	public int getDelayTime() {
		return delayTime;
	}
	
	public int getHumidity() {
		return humidity;
	}
	
	public double getTemp() {
		return temp;
	}
	
	public boolean isPeopleIn() {
		return peopleIn;
	}
	
	public void setDaylight(short daylight) {
		this.daylight = daylight;
	}
	
	public void setDelayTime(int delayTime) {
		this.delayTime = delayTime;
	}
	
	public void setHumidity(int humidity) {
		this.humidity = humidity;
	}
	
	public void setPeopleIn(boolean peopleIn) {
		this.peopleIn = peopleIn;
	}
	
	public void setTemp(double temp) {
		this.temp = temp;
	}
	
	@Override
	public void setDeviceDefaultName() {
		deviceName = BLEApplication.getInstance().getString(R.string.sensor);
	}
	
	@Override
	public String getDefaultName() {
		return  BLEApplication.getInstance().getString(R.string.sensor);
	}
}
