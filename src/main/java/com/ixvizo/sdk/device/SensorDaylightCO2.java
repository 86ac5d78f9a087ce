/*
 * Models an air-quality sensor that adds CO2 and VOC readings and their report rules to the PM2.5
 * sensor it extends, and it inherits that sensor's temperature and humidity notify parsing. The
 * constructor retags the product and lists the four smart-parameter keys the device answers with.
 * Each send method writes one 1-byte rule through the inherited setAllSmartParam. dealSmartParam
 * decodes the device's reply record by record into the rule fields, and getCO2State maps the
 * current CO2 value onto four bands.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMethod_NoMotion;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.util.ByteUtil;
import com.ixvizo.sdk.util.LogUtils;

public class SensorDaylightCO2 extends SensorDaylightPM25 implements IMethod_NoMotion {
	public final static int STATE_CO2_EXCELLENT = 0;
	public final static int STATE_CO2_GOOD = 1;
	public final static int STATE_CO2_LIGHTLY_EXCEEDED = 2;
	public final static int STATE_CO2_MODERATELY_EXCEEDED = 3;
	
	public final static int STATE_VOC_EXCELLENT = 0;
	public final static int STATE_VOC_GOOD = 1;
	public final static int STATE_VOC_LIGHTLY_POLLUTED = 2;
	public final static int STATE_VOC_MODERATELY_POLLUTED = 3;
	
	private int co2;
	private int voc;
	
	/**
	 * These hold the last rules read back by dealSmartParam or set through the setters; each comes
	 * from a signed byte, so device values above 127 arrive negative.
	 */
	private int co2ReportRule;
	private int vocReportRule;
	
	/**
	 * These keys hide the parent's same-named constants; lux and temperature/humidity keep the
	 * parent's values, so both classes' parsers agree on them.
	 */
	protected final static byte KEY_SMART_PARAM_LUX_REPORT_RULES = 0x01;
	protected final static byte KEY_SMART_PARAM_TEMP_HUMI_REPORT_RULES = 0x02;
	protected final static byte KEY_SMART_PARAM_VOC_REPORT_RULES = 0x04;
	protected final static byte KEY_SMART_PARAM_CO2_REPORT_RULES = 0x05;
	
	public SensorDaylightCO2() {
		// This runs after the parent constructors, so these class and SKU values and the key list
		// replace the ones set by SensorMotionDaylight and SensorDaylightPM25.
		setProductClass((short) 768);
		setProductSku((short) 772);
		
		// The length of this array fixes how many records dealSmartParam reads, four here; records
		// are matched by key byte, so their order in the reply does not matter.
		SUPPORT_SMART_PARAM_KEYS = new byte[] {KEY_SMART_PARAM_VOC_REPORT_RULES, KEY_SMART_PARAM_CO2_REPORT_RULES, KEY_SMART_PARAM_TEMP_HUMI_REPORT_RULES, KEY_SMART_PARAM_LUX_REPORT_RULES};
	}
	
	@Override
	public void setDeviceDefaultName() {
		deviceName = BLEApplication.getInstance().getString(R.string.sensor_co2);
	}
	
	@Override
	public String getDefaultName() {
		return  BLEApplication.getInstance().getString(R.string.sensor_co2);
	}
	
	/**
	 * 设定VOC上报规则
	 * @param rules
	 * @param callBack
	 */
	public void sendVOCReportRules(int rules, final IMsgCallBack callBack){
		LogUtils.d("Jas", "开始设定VOC上报规则: " + rules);
		byte[][] values = new byte[1][1];
		// The length entry {1} below tells setAllSmartParam that this key carries one byte.
		values[0] = ByteUtil.short8ToByte((short) rules);
		// The flag is passed as true unconditionally, whereas the microwave sensor passes it only
		// from firmware version 4250.
		setAllSmartParam(new int[] { KEY_SMART_PARAM_VOC_REPORT_RULES }, values, new int[]{1}, true, callBack);
	}
	
	/**
	 * 设定CO2上报规则
	 * @param rules
	 * @param callBack
	 */
	public void sendCO2ReportRules(int rules, final IMsgCallBack callBack){
		LogUtils.d("Jas", "开始设定CO2上报规则: " + rules);
		byte[][] values = new byte[1][1];
		values[0] = ByteUtil.short8ToByte((short) rules);
		setAllSmartParam(new int[] { KEY_SMART_PARAM_CO2_REPORT_RULES }, values, new int[]{1}, true, callBack);
	}
	
	@Override
	public void dealSmartParam(byte[] body) {
		// Each record is the key in byte 0, then the value, then four bytes that are skipped.
		// Example: 04 01 + 4 bytes, 05 02 ... sets vocReportRule to 1, then the body is cut to
		// start at index 6, so co2ReportRule becomes 2. An unknown key leaves the length at 0, so
		// only five bytes are skipped.
		for (int i = 0; i < SUPPORT_SMART_PARAM_KEYS.length; i++) {
			LogUtils.d("Jas", "body = " + ByteUtil.byteToHexStringNoBlank(body));
			int totalParamLength = 0;
			switch (body[0]) {
			case KEY_SMART_PARAM_LUX_REPORT_RULES:
				luxReportRule = body[1];
				LogUtils.d("Jas", "luxReportRule = " + luxReportRule);
				totalParamLength = 1;
				break;
			case KEY_SMART_PARAM_TEMP_HUMI_REPORT_RULES:
				tempHumiReportRule = body[1];
				LogUtils.d("Jas", "tempHumiReportRule = " + tempHumiReportRule);
				totalParamLength = 1;
				break;
			case KEY_SMART_PARAM_VOC_REPORT_RULES:
				vocReportRule = body[1];
				LogUtils.d("Jas", "vocReportRule = " + vocReportRule);
				totalParamLength = 1;
				break;
			case KEY_SMART_PARAM_CO2_REPORT_RULES:
				co2ReportRule = body[1];
				LogUtils.d("Jas", "co2ReportRule = " + co2ReportRule);
				totalParamLength = 1;
				break;
			}
			
			// The body is not trimmed after the last record, and anything left in it is ignored.
			if (i == SUPPORT_SMART_PARAM_KEYS.length - 1)
				return;
			
			// This drops the key byte, the value bytes and the four trailing bytes; a body shorter
			// than one full record per key makes this size negative and throws
			// NegativeArraySizeException.
			byte[] cloneBody = new byte[body.length - 1 - totalParamLength - 4];
			System.arraycopy(body, 5 + totalParamLength, cloneBody, 0, body.length - 1 - totalParamLength - 4);
			body = cloneBody;
		}
	}
	
	@Override
	public void setNotifyInfo(BaseControlDevice device) {
		// Readings are copied only from another CO2 sensor, and any other device is ignored; the
		// presence flag, pm25 and the report rules are not copied.
		if (device instanceof SensorDaylightCO2){
			SensorDaylightCO2 sensor = (SensorDaylightCO2) device;
			this.daylight = sensor.getDaylight();
			this.temp = sensor.getTemp();
			this.humidity = sensor.getHumidity();
			this.co2 = sensor.getCo2();
			this.voc = sensor.getVoc();
		}
	}
	
	/**
	 * 获取co2状态
	 * @return
	 */
	public int getCO2State(){
		// Example: co2 = 650 fails the first test and matches 301..700, giving STATE_CO2_GOOD.
		if (co2 >= 0 && co2 <= 300){
			return STATE_CO2_EXCELLENT;
		} else if (co2 >= 301 && co2 <= 700){
			return STATE_CO2_GOOD;
		} else if (co2 >= 701 && co2 <= 1200){
			return STATE_CO2_LIGHTLY_EXCEEDED;
		} else if (co2 >= 1201){
			return STATE_CO2_MODERATELY_EXCEEDED;
		}
		// Values below 0 also return 0, the same as STATE_CO2_EXCELLENT.
		return 0;
	}
	
	public int getCo2() {
		return co2;
	}
	
	public int getCo2ReportRule() {
		return co2ReportRule;
	}
	
	public int getVoc() {
		return voc;
	}
	
	public int getVocReportRule() {
		return vocReportRule;
	}
	
	public void setCo2(int co2) {
		this.co2 = co2;
	}
	
	public void setCo2ReportRule(int co2ReportRule) {
		this.co2ReportRule = co2ReportRule;
	}
	
	public void setVoc(int voc) {
		this.voc = voc;
	}
	
	public void setVocReportRule(int vocReportRule) {
		this.vocReportRule = vocReportRule;
	}
}
