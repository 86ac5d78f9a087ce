/*
 * Models a push message as a project code, a numeric message type and the raw payload as a Gson
 * JsonObject, each with a plain getter and setter.
 */
package com.ixvizo.smarthome.pushmessage.bean;

import com.google.gson.JsonObject;

/**
 * 推送消息实体类
 */
public class Message {
    private String ProjectCode;
    /**
     * Values match Constant.ALARM_MESSAGE (1) and NORMAL_MESSAGE (0).
     */
    private int MessageType; //1 告警消息 0 一般消息
    private JsonObject pushContent;

    public int getMessageType() {
        return MessageType;
    }

    public String getProjectCode() {
        return ProjectCode;
    }

    public void setMessageType(int messageType) {
        MessageType = messageType;
    }

    public void setProjectCode(String projectCode) {
        ProjectCode = projectCode;
    }

    public JsonObject getPushContent() {
        return pushContent;
    }

    public void setPushContent(JsonObject pushContent) {
        this.pushContent = pushContent;
    }
}
