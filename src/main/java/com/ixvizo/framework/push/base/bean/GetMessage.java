/*
 * Mutable holder pairing a registration id with a history flag and a message id, all supplied to
 * the constructor.
 */
package com.ixvizo.framework.push.base.bean;

public class GetMessage {
    private String registrationId;
    private boolean history;

    /**
     * msgId is a boxed Long, so it may be null.
     */
    public GetMessage(boolean history,String registrationId, Long msgId) {
        this.history = history;
        this.registrationId = registrationId;
        this.msgId = msgId;
    }

    public boolean isHistory() {
        return history;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }

    private Long msgId;
    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }
}
