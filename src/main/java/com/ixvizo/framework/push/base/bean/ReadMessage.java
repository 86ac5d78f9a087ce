/*
 * Mutable holder pairing a list of message ids with a registration id.
 */
package com.ixvizo.framework.push.base.bean;

import java.util.List;

public class ReadMessage {
    private List<Long> msgId;

    /**
     * The list reference is stored as given, so later changes to the caller's list show here.
     */
    public ReadMessage(List<Long> msgId, String registrationId) {
        this.msgId = msgId;
        this.registrationId = registrationId;
    }

    private String registrationId;

    public List<Long> getMsgId() {
        return msgId;
    }

    public void setMsgId(List<Long> msgId) {
        this.msgId = msgId;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }
}
