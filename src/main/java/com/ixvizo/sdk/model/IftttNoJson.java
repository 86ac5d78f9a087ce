/*
 * Flat holder of one rule's fields, for both lights and curtain motors, that Gson maps to and from
 * JSON. IftttMotionCutrain fills it field by field and then serializes it. Gson reads and writes
 * private fields directly, so enable and ori, which have no accessors, still appear in the JSON.
 */
package com.ixvizo.sdk.model;

import java.io.Serializable;

/**
 * ifttt  json与实体类不一致，单独设置实体类用于json转实体
 */
public class IftttNoJson implements Serializable {
    private String id;
    /**
     * Starts at 1 and has no setter, so every object built in Java code is serialized as enabled;
     * only Gson deserialization can give it another value.
     */
    private int enable = 1;
    private int ruleInstID;
    /**
     * Held as a long, while the binary message in IftttMotionCutrain gives the template ID only
     * two bytes.
     */
    private long ruleTmp1ID;
    private int ruleAttr;
    private int doId;
    private int groupNo;
    private int msgId;
    private int para;
    private int sensorNum;
    private int sensorGpNo;
    /**
     * setSensorGpNos stores the caller's array itself, so later changes to that array show up in
     * this object and its JSON.
     */
    private int[] sensorGpNos;
    private int delayTime;
	/************灯能控属性***************/
    private int bright;
    private int cct;

    private int daylightMode;
    private int sensorThreshold;
    private int noBodyDim;
    private int noBodyCct;
    private int noBodyOffDelayTime;
	
	/***************窗帘电机属性**************************/
    private int runPercent;
    private int shutterAngel;
    private int noBodyRunPercent;
    private int noBodyShutterAngel;
    
    
    /**
     * Fixed tag with no accessors; it reaches the JSON only because Gson writes private fields.
     */
    private String ori = "Android";
    /**
     * Gson writes a byte[] as a JSON array of numbers, one per byte.
     */
    private byte[] msg;
    /**
     * Identifies the target device kind; IftttMotionCutrain sets it to TYPE_MOTOR.
     */
    private int deviceType;

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getBright() {
        return bright;
    }

    public int getCct() {
        return cct;
    }

    public int getDaylightMode() {
        return daylightMode;
    }

    public int getDelayTime() {
        return delayTime;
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

    public byte[] getMsg() {
        return msg;
    }

    public int getMsgId() {
        return msgId;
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

    public int getSensorNum() {
        return sensorNum;
    }

    public int getSensorThreshold() {
        return sensorThreshold;
    }

    public void setBright(int bright) {
        this.bright = bright;
    }

    public void setCct(int cct) {
        this.cct = cct;
    }

    public void setDaylightMode(int daylightMode) {
        this.daylightMode = daylightMode;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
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

    public void setNoBodyCct(int noBodyCct) {
        this.noBodyCct = noBodyCct;
    }

    public void setNoBodyDim(int noBodyDim) {
        this.noBodyDim = noBodyDim;
    }

    public void setNoBodyOffDelayTime(int noBodyOffDelayTime) {
        this.noBodyOffDelayTime = noBodyOffDelayTime;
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

    public void setSensorNum(int sensorNum) {
        this.sensorNum = sensorNum;
    }

    public void setSensorThreshold(int sensorThreshold) {
        this.sensorThreshold = sensorThreshold;
    }

    public int[] getSensorGpNos() {
        return sensorGpNos;
    }

    public void setSensorGpNos(int[] sensorGpNos) {
        this.sensorGpNos = sensorGpNos;
    }

    public int getRunPercent() {
        return runPercent;
    }

    public void setRunPercent(int runPercent) {
        this.runPercent = runPercent;
    }

    public int getShutterAngel() {
        return shutterAngel;
    }

    public void setShutterAngel(int shutterAngel) {
        this.shutterAngel = shutterAngel;
    }

    public int getNoBodyRunPercent() {
        return noBodyRunPercent;
    }

    public void setNoBodyRunPercent(int noBodyRunPercent) {
        this.noBodyRunPercent = noBodyRunPercent;
    }

    public int getNoBodyShutterAngel() {
        return noBodyShutterAngel;
    }

    public void setNoBodyShutterAngel(int noBodyShutterAngel) {
        this.noBodyShutterAngel = noBodyShutterAngel;
    }
}
