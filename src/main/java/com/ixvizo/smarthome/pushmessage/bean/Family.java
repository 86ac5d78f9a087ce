/*
 * Holds a project code and a sub-message type, with no accessors.
 */
package com.ixvizo.smarthome.pushmessage.bean;

public class Family {
    private String ProjectCode;
    private int SubMessageType;
}
