/*
 * Microwave motion sensor that keeps the inherited presence and daylight parsing but sets
 * sensitivity and delay through the smart-parameter interface instead of the opcode that
 * SensorMotionDaylight uses. Both setters and dealSmartParam depend on firmware version 4250. From
 * that version on, the flag passed to setAllSmartParam is true and every record in a reply is
 * followed by four bytes that the parser skips.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.util.ByteUtil;
import com.ixvizo.sdk.util.LogUtils;

public class SensorMotionDaylightMicrowave extends SensorMotionDaylight {
	public final static int SENSIBILITY_LOW = 1;
	public final static int SENSIBILITY_MIDDLE = 2;
	public final static int SENSIBILITY_HIGH = 3;
	
	protected int sensibility;
	
	/**
	 * These keys share values with the air-quality sensors' keys but mean different parameters, so
	 * their meaning holds only for this device family.
	 */
	protected final static byte KEY_SMART_PARAM_SENSIBILITY = 0x02;
	protected final static byte KEY_SMART_PARAM_DELAY_TIME = 0x03;

	public SensorMotionDaylightMicrowave() {
		setProductClass((short) 768);
		setProductSku((short) 770);
		
		SUPPORT_SMART_PARAM_KEYS = new byte[] {KEY_SMART_PARAM_DELAY_TIME, KEY_SMART_PARAM_SENSIBILITY};
	}
	
	@Override
	public void setDeviceDefaultName() {
		deviceName = BLEApplication.getInstance().getString(R.string.sensor_microwave);
	}
	
	@Override
	public String getDefaultName() {
		return  BLEApplication.getInstance().getString(R.string.sensor_microwave);
	}
	
	/**
	 * 设置传感器灵敏度
	 * @param sensibility
	 * @param callBack
	 */
	public void sendPirSensorSensibility(final int sensibility, final IMsgCallBack callBack){
		LogUtils.d("Jas", "开始传感器灵敏度设定，使用智能设备参数接口: " + sensibility);
		byte[][] values = new byte[1][1];
		values[0] = ByteUtil.short8ToByte((short) sensibility);
		// Sensitivity travels as one byte, so SENSIBILITY_HIGH sends 3.
		setAllSmartParam(new int[] { KEY_SMART_PARAM_SENSIBILITY }, values, new int[]{1}, getVersion() >= 4250, callBack);
	}
	
	/**
	 * 设置红外传感器延时时间
	 * @param delayTime
	 * @param callBack
	 */
	@Override
	public void sendPirSensorDelayTime(int type, int delayTime, final IMsgCallBack callBack){
		LogUtils.d("Jas", "开始传感器延时设定，使用智能设备参数接口: " + delayTime);
		// The delay is sent as two bytes under key 0x03 instead of the 3-byte opcode payload that
		// the parent uses.
		byte[][] values = new byte[1][2];
		values[0] = ByteUtil.shortToByte((short) delayTime);
		setAllSmartParam(new int[] { KEY_SMART_PARAM_DELAY_TIME }, values, new int[]{2}, getVersion() >= 4250, callBack);
	}
	
	@Override
	public void dealSmartParam(byte[] body) {
		// Example at version 4250 or later: 03 d1 d2 + 4 bytes, 02 02 sets delayTime from d1 d2,
		// then cuts 7 bytes (the key, two value bytes and four skipped bytes) so that sensibility
		// reads 2. Below version 4250 only 3 bytes are cut.
		for (int i = 0; i < SUPPORT_SMART_PARAM_KEYS.length; i++) {
			LogUtils.d("Jas", "body = " + ByteUtil.byteToHexStringNoBlank(body));
			int totalParamLength = 0;
			switch (body[0]) {
			case KEY_SMART_PARAM_DELAY_TIME:
				delayTime = ByteUtil.byteToShort(body, 1);
				LogUtils.d("Jas", "delayTime = " + delayTime);
				totalParamLength = 2;
				break;
			case KEY_SMART_PARAM_SENSIBILITY:
				sensibility = body[1];
				LogUtils.d("Jas", "sensibility = " + sensibility);
				totalParamLength = 1;
				break;
			}
			
			//版本4250及以上，每个参数后还有4个字节需要跳过
			int addLength = getVersion() >= 4250 ? 4 : 0;
			if (i == SUPPORT_SMART_PARAM_KEYS.length - 1)
				return;
			
			byte[] cloneBody = new byte[body.length - 1 - totalParamLength - addLength];
			System.arraycopy(body, 1 + totalParamLength + addLength, cloneBody, 0, body.length - 1 - totalParamLength - addLength);
			body = cloneBody;
		}
	}
	
	public int getSensibility() {
		return sensibility;
	}
	
	public void setSensibility(int sensibility) {
		this.sensibility = sensibility;
	}
}
