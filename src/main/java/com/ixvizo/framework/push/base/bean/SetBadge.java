/*
 * Mutable holder pairing a registration id with a badge count, both set in the constructor.
 */
package com.ixvizo.framework.push.base.bean;

public class SetBadge {
    private String registrationId;
    /**
     * badge is a boxed Integer, so it may be null.
     */
    public SetBadge(String registrationId, Integer badge) {
        this.registrationId = registrationId;
        this.badge = badge;
    }

    private Integer badge;

    public Integer getBadge() {
        return badge;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setBadge(Integer badge) {
        this.badge = badge;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }
}
