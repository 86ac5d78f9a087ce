/*
 * Carries one access message's settings as plain fields: opcode, hex parameter text, key type
 * name, addressing, TTL, retries and expected response. Only opcode, params and destination
 * address have setters. Every other field keeps its initializer, taken from MeshMessage constants
 * or literals.
 */
package com.ixvizo.sig.oppleblesiglib.entity;

import com.ixvizo.sig.oppleblesiglib.core.message.MeshMessage;

/**
 * An access message as the app reads and writes it: parameters as hex text, the key type as its
 * name. Defaults are those of {@link MeshMessage}.
 */
public class Message {
    private int opcode = MeshMessage.OPCODE_INVALID;
    private String params;
    /**
     * The key type is held as its name, defaulting to "APPLICATION".
     */
    private String accessType = "APPLICATION";
    private int appKeyIndex = 0;
    /**
     * szmic, sourceAddress and ctl start at 0 and have no setter here, so their getters always
     * return 0.
     */
    private int szmic = 0;
    private int sourceAddress = 0;
    private int destinationAddress = 0;
    private int ctl = 0;
    private int ttl = MeshMessage.DEFAULT_TTL;
    private int retryCnt = MeshMessage.DEFAULT_RETRY_CNT;
    private long retryInterval = MeshMessage.DEFAULT_RETRY_INTERVAL;
    /**
     * responseMax, responseOpcode and tidPosition have no setters, so every instance reports 0,
     * OPCODE_INVALID and -1.
     */
    private int responseMax = 0;
    private int responseOpcode = MeshMessage.OPCODE_INVALID;
    private int tidPosition = -1;
    private boolean segmented = false;

    public int getOpcode() {
        return opcode;
    }

    public void setOpcode(int opcode) {
        this.opcode = opcode;
    }

    /** Hex text, null when there are none. */
    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getAccessType() {
        return accessType;
    }

    public int getAppKeyIndex() {
        return appKeyIndex;
    }

    public int getSzmic() {
        return szmic;
    }

    public int getSourceAddress() {
        return sourceAddress;
    }

    public int getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(int destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public int getCtl() {
        return ctl;
    }

    public int getTtl() {
        return ttl;
    }

    public int getRetryCnt() {
        return retryCnt;
    }

    public long getRetryInterval() {
        return retryInterval;
    }

    public int getResponseMax() {
        return responseMax;
    }

    public int getResponseOpcode() {
        return responseOpcode;
    }

    public int getTidPosition() {
        return tidPosition;
    }

    public boolean isSegmented() {
        return segmented;
    }
}
