/*
 * ORMLite entity that stores one IFTTT rule bound to a device: its rule instance ID, group
 * numbers, message type, content and the device's short ID.
 */
package com.ixvizo.sdk.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class DeviceIfttt {
    /**
     * The caller supplies this primary key rather than having it generated, so two records with
     * the same id map to the same row.
     */
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private int ruleInstID;
    @DatabaseField
    private int gpNo;
    @DatabaseField
    private int content;
    @DatabaseField
    private int msgType;
    /**
     * Sensor group number, stored separately from gpNo.
     */
    @DatabaseField
    private int sensorGpNo;
    @DatabaseField
    private short deviceShortId;

    public int getContent() {
        return content;
    }

    public short getDeviceShortId() {
        return deviceShortId;
    }

    public int getGpNo() {
        return gpNo;
    }

    public String getId() {
        return id;
    }

    public int getMsgType() {
        return msgType;
    }

    public int getRuleInstID() {
        return ruleInstID;
    }

    public int getSensorGpNo() {
        return sensorGpNo;
    }

    public void setContent(int content) {
        this.content = content;
    }

    public void setDeviceShortId(short deviceShortId) {
        this.deviceShortId = deviceShortId;
    }

    public void setGpNo(int gpNo) {
        this.gpNo = gpNo;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setRuleInstID(int ruleInstID) {
        this.ruleInstID = ruleInstID;
    }

    public void setSensorGpNo(int sensorGpNo) {
        this.sensorGpNo = sensorGpNo;
    }
}
