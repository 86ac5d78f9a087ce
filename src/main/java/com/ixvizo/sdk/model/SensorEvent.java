/*
 * Serializable pair of a group number and an event number, with no logic beyond accessors.
 */
package com.ixvizo.sdk.model;

import java.io.Serializable;

public class SensorEvent implements Serializable {

     int gpNo;
    int eventNo;
    
    public int getEventNo() {
        return eventNo;
    }

    public int getGpNo() {
        return gpNo;
    }

    public void setEventNo(int eventNo) {
        this.eventNo = eventNo;
    }

    public void setGpNo(int gpNo) {
        this.gpNo = gpNo;
    }
}
