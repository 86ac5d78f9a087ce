/*
 * Holds one notification extra as a key with a list of values.
 */
package com.ixvizo.smarthome.receiver.bean;

public class NotifycationMessageExtra {
    public String PushKey;
    public String[] PushValues;
}
