/*
 * Holds a product class and SKU as shorts, a SKU version and data version as ints, and a
 * TriggerSet String. Each value has a getter and setter pair with no checks.
 */
package com.ixvizo.sdk.vo;

public class SKUTriggerVO {
	private short ProClass;
	private short ProSku;
	private int SkuVersion;
	private String TriggerSet;
	private int DataVersion;
	
	
	public int getDataVersion() {
		return DataVersion;
	}
	/**
	 * The accessors are named getProCls/setProCls while the field is ProClass, so code searching
	 * for the field by name will not find them.
	 */
	public short getProCls() {
		return ProClass;
	}
	public short getProSku() {
		return ProSku;
	}
	public int getSkuVersion() {
		return SkuVersion;
	}
	public String getTriggerSet() {
		return TriggerSet;
	}
	public void setDataVersion(int dataVersion) {
		DataVersion = dataVersion;
	}
	public void setProCls(short proCls) {
		ProClass = proCls;
	}
	public void setProSku(short proSku) {
		ProSku = proSku;
	}
	public void setSkuVersion(int skuVersion) {
		SkuVersion = skuVersion;
	}
	public void setTriggerSet(String triggerSet) {
		TriggerSet = triggerSet;
	}

}
