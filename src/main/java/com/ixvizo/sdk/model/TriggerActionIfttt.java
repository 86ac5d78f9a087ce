/*
 * TriggerActionIfttt is a mutable holder for one automation rule. It groups action devices,
 * trigger devices, the Ifttt entries, an optional Button and integer settings such as daylight
 * mode, threshold, delays and rule ids. Only the action device list is created lazily, so
 * getActionDevices never returns null. getTriggerDevices and getIfttts can return null until they
 * are set. clone is shallow, so a copy shares its lists and Button with the original.
 */
package com.ixvizo.sdk.model;

import com.ixvizo.sdk.device.BaseControlDevice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TriggerActionIfttt implements Serializable,Cloneable{

	private List<BaseControlDevice> actionDevices;
    private List<BaseControlDevice> triggerDevices;
    private List<Ifttt> ifttts;
    private Button button;
    private int daylightMode;
    private int thresHold;
    private int delayParam;
    private int noBodyOffDelayTime;
    private int allNoBodyDim;
    private int ruleAttr;
    private int iftttDoId;
    private long ruleTmpId;

    public TriggerActionIfttt(){
    	// These three are already zero by default; the constructor makes that starting value
    	// explicit.
    	delayParam = 0;
    	allNoBodyDim=0;
    	noBodyOffDelayTime=0;
    }

	public List<BaseControlDevice> getActionDevices() {
		// Creates and keeps an empty list on first access, so callers can add to the result
		// directly.
		if(actionDevices==null){
			actionDevices = new ArrayList<>();
		}
		return actionDevices;
	}

	public int getAllNoBodyDim() {
		return allNoBodyDim;
	}



	public Button getButton() {
		return button;
	}



	public int getDaylightMode() {
		return daylightMode;
	}



	public int getDelayParam() {
		return delayParam;
	}



	public int getIftttDoId() {
		return iftttDoId;
	}



	public List<Ifttt> getIfttts() {
		return ifttts;
	}



	public int getNoBodyOffDelayTime() {
		return noBodyOffDelayTime;
	}



	public int getRuleAttr() {
		return ruleAttr;
	}



	public long getRuleTmpId() {
		return ruleTmpId;
	}



	public int getThresHold() {
		return thresHold;
	}



	public List<BaseControlDevice> getTriggerDevices() {
		return triggerDevices;
	}



	public void setActionDevices(List<BaseControlDevice> actionDevices) {
		this.actionDevices = actionDevices;
	}



	public void setAllNoBodyDim(int allNoBodyDim) {
		this.allNoBodyDim = allNoBodyDim;
	}



	public void setButton(Button button) {
		this.button = button;
	}



	public void setDaylightMode(int daylightMode) {
		this.daylightMode = daylightMode;
	}



	public void setDelayParam(int delayParam) {
		this.delayParam = delayParam;
	}



	public void setIftttDoId(int iftttDoId) {
		this.iftttDoId = iftttDoId;
	}



	public void setIfttts(List<Ifttt> ifttts) {
		this.ifttts = ifttts;
	}



	public void setNoBodyOffDelayTime(int noBodyOffDelayTime) {
		this.noBodyOffDelayTime = noBodyOffDelayTime;
	}



	public void setRuleAttr(int ruleAttr) {
		this.ruleAttr = ruleAttr;
	}



	public void setRuleTmpId(long ruleTmpId) {
		this.ruleTmpId = ruleTmpId;
	}



	public void setThresHold(int thresHold) {
		this.thresHold = thresHold;
	}



	public void setTriggerDevices(List<BaseControlDevice> triggerDevices) {
		this.triggerDevices = triggerDevices;
	}
	/**
	 * super.clone copies field references only: adding devices to a clone's list also changes the
	 * original's list.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	};
}
