/*
 * Models a sensor that reports PM2.5, temperature and humidity, with lux, temperature/humidity and
 * PM2.5 report rules stored per device. Because it implements IMethod_NoMotion, the inherited
 * notify parser skips presence and daylight, and processNotify here reads temperature and humidity
 * from fixed offsets of the notify frame. Rules are written one key at a time through
 * setAllSmartParam and read back by dealSmartParam, which walks the reply as key, value and four
 * trailing bytes per supported key. getPM25State sorts the stored PM2.5 value into six bands, and
 * the CO2 sensor extends this class to reuse its fields and parsing.
 */
package com.ixvizo.sdk.device;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMethod_NoMotion;
import com.ixvizo.sdk.bleinterface.IMethod_Report_Lux;
import com.ixvizo.sdk.bleinterface.IMethod_Report_TempHumidty;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.util.ByteUtil;
import com.ixvizo.sdk.util.LogUtils;

public class SensorDaylightPM25 extends SensorMotionDaylight implements
		IMethod_NoMotion, IMethod_Report_Lux, IMethod_Report_TempHumidty {
	public final static int STATE_PM25_EXCELLENT = 0;
	public final static int STATE_PM25_GOOD = 1;
	public final static int STATE_PM25_LIGHTLY_POLLUTED = 2;
	public final static int STATE_PM25_MODERATELY_POLLUTED = 3;
	public final static int STATE_PM25_HEAVILY_POLLUTED = 4;
	public final static int STATE_PM25_SEVERELY_POLLUTED = 5;
	
	private int pm25;
	
	/**
	 * These are protected so that the CO2 subclass's dealSmartParam can fill them from its own key
	 * list.
	 */
	protected int luxReportRule;
	protected int tempHumiReportRule;
	
	private int pm25ReportRule;
	
	protected final static byte KEY_SMART_PARAM_LUX_REPORT_RULES = 0x01;
	protected final static byte KEY_SMART_PARAM_TEMP_HUMI_REPORT_RULES = 0x02;
	/**
	 * Key values are per device family; the microwave sensor uses 0x02 for sensibility, not for
	 * temperature/humidity.
	 */
	protected final static byte KEY_SMART_PARAM_PM25_REPORT_RULES = 0x06;
	
	public SensorDaylightPM25() {
		setProductClass((short) 768);
		setProductSku((short) 769);
		
		// There are three keys, so dealSmartParam reads exactly three records.
		SUPPORT_SMART_PARAM_KEYS = new byte[] {KEY_SMART_PARAM_PM25_REPORT_RULES, KEY_SMART_PARAM_TEMP_HUMI_REPORT_RULES, KEY_SMART_PARAM_LUX_REPORT_RULES};
	}
	
	@Override
	public void setDeviceDefaultName() {
		deviceName = BLEApplication.getInstance().getString(R.string.sensor_pm25);
	}
	
	@Override
	public String getDefaultName() {
		return  BLEApplication.getInstance().getString(R.string.sensor_pm25);
	}
	
	/**
	 * 设定PM2.5上报规则
	 * @param rules
	 * @param callBack
	 */
	public void sendPM25ReportRules(int rules, final IMsgCallBack callBack){
		LogUtils.d("Jas", "开始设定pm2.5上报规则: " + rules);
		byte[][] values = new byte[1][1];
		values[0] = ByteUtil.short8ToByte((short) rules);
		setAllSmartParam(new int[] { KEY_SMART_PARAM_PM25_REPORT_RULES }, values, new int[]{1}, true, callBack);
	}
	
	/**
	 * 设定温湿度上报规则
	 * @param rules
	 * @param callBack
	 */
	@Override
	public void sendTempHumiReportRules(int rules, final IMsgCallBack callBack) {
		LogUtils.d("Jas", "开始设定温湿度上报规则: " + rules);
		byte[][] values = new byte[1][1];
		values[0] = ByteUtil.short8ToByte((short) rules);
		// This uses the same single-byte scheme as sendPM25ReportRules; only the key differs, and
		// sendLuxReportRules below follows the same pattern.
		setAllSmartParam(new int[] { KEY_SMART_PARAM_TEMP_HUMI_REPORT_RULES }, values, new int[]{1}, true, callBack);
	}
	
	/**
	 * 设定照度上报规则
	 * @param rules
	 * @param callBack
	 */
	@Override
	public void sendLuxReportRules(int rules, final IMsgCallBack callBack) {
		LogUtils.d("Jas", "开始设定照度上报规则: " + rules);
		byte[][] values = new byte[1][1];
		values[0] = ByteUtil.short8ToByte((short) rules);
		setAllSmartParam(new int[] { KEY_SMART_PARAM_LUX_REPORT_RULES }, values, new int[]{1}, true, callBack);
	}

	@Override
	public void dealSmartParam(byte[] body) {
		// Example: 06 03 + 4 bytes, 02 01 + 4 bytes, 01 00 sets pm25ReportRule to 3,
		// tempHumiReportRule to 1 and luxReportRule to 0. After each of the first two records the
		// body is cut by 6 bytes: the key, one value byte and four skipped bytes.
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
			case KEY_SMART_PARAM_PM25_REPORT_RULES:
				pm25ReportRule = body[1];
				LogUtils.d("Jas", "pm25ReportRule = " + pm25ReportRule);
				totalParamLength = 1;
				break;
			}
			
			if (i == SUPPORT_SMART_PARAM_KEYS.length - 1)
				return;
			
			byte[] cloneBody = new byte[body.length - 1 - totalParamLength - 4];
			System.arraycopy(body, 5 + totalParamLength, cloneBody, 0, body.length - 1 - totalParamLength - 4);
			body = cloneBody;
		}

	}
	
	@Override
	public void processNotify(byte[] data) {
		// The parent call runs first; since this class implements IMethod_NoMotion, the
		// SensorMotionDaylight step only logs and leaves presence and daylight unchanged.
		super.processNotify(data);
		
		//温度
		double temp = 0;
		// Bytes 7 and 8 hold temperature in tenths, so raw 235 gives 23.5. The all-ones value
		// 0xffff is treated as no reading and becomes 0.
		short rawTemp = ByteUtil.byteToShort(data, 7);
		if (rawTemp == (short) 0xffff)
			rawTemp = 0;
		
		temp = (double) rawTemp / 10;
		this.temp = temp;
		
		//湿度
		int rawHumidity = ByteUtil.byteToInt(data[9]);
		// Humidity comes from byte 9; any value outside 0..254, including 0xff, is stored as 0.
		if (rawHumidity < 0 || rawHumidity >= 0xff)
			rawHumidity = 0;
		
		this.humidity = rawHumidity;
		LogUtils.d("Jas", getMac() + " humidity: " + humidity);
	}
	
	@Override
	public void setNotifyInfo(BaseControlDevice device) {
		// Readings are copied only from another PM2.5 sensor, which includes a CO2 sensor; the
		// presence flag and the report rules are not copied.
		if (device instanceof SensorDaylightPM25){
			SensorDaylightPM25 sensor = (SensorDaylightPM25) device;
			this.daylight = sensor.getDaylight();
			this.temp = sensor.getTemp();
			this.humidity = sensor.getHumidity();
			this.pm25 = sensor.getPm25();
		}
	}
	
	public int getLuxReportRule() {
		return luxReportRule;
	}
	
	/**
	 * 获取pm25状态
	 * @return
	 */
	public int getPM25State(){
		// Example: pm25 = 80 fails the first two ranges and falls in 76..115, giving
		// STATE_PM25_LIGHTLY_POLLUTED (2).
		if (pm25 >= 0 && pm25 <= 35){
			return STATE_PM25_EXCELLENT;
		} else if (pm25 >= 36 && pm25 <= 75){
			return STATE_PM25_GOOD;
		} else if (pm25 >= 76 && pm25 <= 115){
			return STATE_PM25_LIGHTLY_POLLUTED;
		} else if (pm25 >= 116 && pm25 <= 150){
			return STATE_PM25_MODERATELY_POLLUTED;
		} else if (pm25 >= 151 && pm25 <= 250){
			return STATE_PM25_HEAVILY_POLLUTED;
		} else if (pm25 >= 251){
			return STATE_PM25_SEVERELY_POLLUTED;
		}
		// Values below 0 fall through to 0, the same as STATE_PM25_EXCELLENT.
		return 0;
	}
	
	public int getPm25() {
		return pm25;
	}
	
	public int getPm25ReportRule() {
		return pm25ReportRule;
	}
	
	public int getTempHumiReportRule() {
		return tempHumiReportRule;
	}
	
	public void setLuxReportRule(int luxReportRule) {
		this.luxReportRule = luxReportRule;
	}
	
	public void setPm25(int pm25) {
		this.pm25 = pm25;
	}
	
	public void setPm25ReportRule(int pm25ReportRule) {
		this.pm25ReportRule = pm25ReportRule;
	}
	
	public void setTempHumiReportRule(int tempHumiReportRule) {
		this.tempHumiReportRule = tempHumiReportRule;
	}
}
