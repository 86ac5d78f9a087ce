/*
 * Describes the target of key binding. The unicast address and application key index are fixed at
 * construction; the UUID, network key index, MAC, default-bound flag and bearer can be set
 * afterwards.
 */
package com.ixvizo.sig.oppleblesiglib.entity;

import com.ixvizo.sig.oppleblesiglib.core.access.BindingBearer;

/**
 * A provisioned node to receive the application key. Default bound: the node binds its models to
 * the key itself, so only Config AppKey Add is sent.
 */
public class BindingDevice {
    private final int unicastAddress;
    private byte[] deviceUUID;
    private final int appKeyIndex;
    /**
     * Stays 0 until setNetKeyIndex is called, because the constructor does not take it.
     */
    private int netKeyIndex;
    private boolean defaultBound;
    private String mac;
    /**
     * Starts as BindingBearer.Any until setBearer replaces it.
     */
    private BindingBearer bearer = BindingBearer.Any;

    public BindingDevice(int unicastAddress, byte[] deviceUUID, int appKeyIndex) {
        this.unicastAddress = unicastAddress;
        this.deviceUUID = deviceUUID;
        this.appKeyIndex = appKeyIndex;
    }

    public int getUnicastAddress() {
        return unicastAddress;
    }

    public byte[] getDeviceUUID() {
        return deviceUUID;
    }

    /**
     * Stores the given array reference directly, without copying it.
     */
    public void setDeviceUUID(byte[] deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    public int getAppKeyIndex() {
        return appKeyIndex;
    }

    public int getNetKeyIndex() {
        return netKeyIndex;
    }

    public void setNetKeyIndex(int netKeyIndex) {
        this.netKeyIndex = netKeyIndex;
    }

    public boolean isDefaultBound() {
        return defaultBound;
    }

    public void setDefaultBound(boolean defaultBound) {
        this.defaultBound = defaultBound;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setBearer(BindingBearer bearer) {
        this.bearer = bearer;
    }
}
