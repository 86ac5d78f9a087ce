/*
 * Mutable carrier of one outgoing access message. The networking layer reads the opcode, params,
 * key choice, addresses, TTL, SZMIC and segmentation flag from it, while the retry and response
 * fields decide reliability. Factory methods here and in subclasses fill it in. A plain instance
 * starts as an unreliable application-key message with opcode OPCODE_INVALID.
 */
package com.ixvizo.sig.oppleblesiglib.core.message;

import com.ixvizo.sig.oppleblesiglib.core.networking.AccessType;

/**
 * An access message to send: opcode (1, 2 or 3 bytes as written), parameters, key and addressing,
 * and the reliability settings (resent retryCnt times every retryInterval ms until responseMax
 * messages with responseOpcode have come back).
 */
public class MeshMessage {
    /**
     * Means no opcode; as responseOpcode it means no reply is awaited.
     */
    public static final int OPCODE_INVALID = -1;
    public static final int DEFAULT_TTL = 5;
    public static final int DEFAULT_RETRY_CNT = 2;
    /**
     * Milliseconds between resends.
     */
    public static final long DEFAULT_RETRY_INTERVAL = 1280;

    protected int opcode = OPCODE_INVALID;
    protected byte[] params;
    protected AccessType accessType = AccessType.APPLICATION;
    protected int appKeyIndex = 0;
    /**
     * Bit 0 selects an 8-byte TransMIC, and only for segmented messages; otherwise the TransMIC is
     * 4 bytes.
     */
    protected int szmic = 0;
    /**
     * 0 makes the networking layer use its own local address as the source.
     */
    protected int sourceAddress = 0;
    /**
     * 0 (unassigned) makes access PDU creation return null.
     */
    protected int destinationAddress = 0;
    protected int ctl = 0;
    /**
     * Only the low 7 bits are used when encoding.
     */
    protected int ttl = DEFAULT_TTL;
    protected int retryCnt = DEFAULT_RETRY_CNT;
    protected long retryInterval = DEFAULT_RETRY_INTERVAL;
    /**
     * 0 keeps the message unreliable whatever responseOpcode holds.
     */
    protected int responseMax = 0;
    protected int responseOpcode = OPCODE_INVALID;
    /**
     * Index in params where the next transaction ID is written; -1 or an index outside params
     * leaves params unchanged.
     */
    protected int tidPosition = -1;
    /**
     * Forces segmentation; access payloads over 11 bytes are segmented even when this is false.
     */
    protected boolean segmented = false;

    public int getOpcode() {
        return opcode;
    }

    public void setOpcode(int opcode) {
        this.opcode = opcode;
    }

    public byte[] getParams() {
        return params;
    }

    public void setParams(byte[] params) {
        this.params = params;
    }

    public AccessType getAccessType() {
        return accessType;
    }

    public void setAccessType(AccessType accessType) {
        this.accessType = accessType;
    }

    public int getAppKeyIndex() {
        return appKeyIndex;
    }

    public void setAppKeyIndex(int appKeyIndex) {
        this.appKeyIndex = appKeyIndex;
    }

    public int getSzmic() {
        return szmic;
    }

    public void setSzmic(int szmic) {
        this.szmic = szmic;
    }

    public int getSourceAddress() {
        return sourceAddress;
    }

    public void setSourceAddress(int sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    public int getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(int destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public void setCtl(int ctl) {
        this.ctl = ctl;
    }

    public int getTtl() {
        return ttl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public int getRetryCnt() {
        return retryCnt;
    }

    public void setRetryCnt(int retryCnt) {
        this.retryCnt = retryCnt;
    }

    public long getRetryInterval() {
        return retryInterval;
    }

    public void setRetryInterval(long retryInterval) {
        this.retryInterval = retryInterval;
    }

    public int getResponseMax() {
        return responseMax;
    }

    public void setResponseMax(int responseMax) {
        this.responseMax = responseMax;
    }

    public int getResponseOpcode() {
        return responseOpcode;
    }

    public void setResponseOpcode(int responseOpcode) {
        this.responseOpcode = responseOpcode;
    }

    public int getTidPosition() {
        return tidPosition;
    }

    public void setTidPosition(int tidPosition) {
        this.tidPosition = tidPosition;
    }

    public boolean isSegmented() {
        return segmented;
    }

    public void setSegmented(boolean segmented) {
        this.segmented = segmented;
    }

    /** Whether the stack waits for responses and resends. */
    public boolean isReliable() {
        // Both a response opcode and a positive count are needed; for example responseMax 1 with
        // OPCODE_INVALID stays unreliable.
        return responseOpcode != OPCODE_INVALID && responseMax > 0;
    }

    /** A message secured with the destination's device key (configuration and remote provisioning). */
    public static MeshMessage deviceMessage(int destination, int opcode, byte[] params, int responseOpcode) {
        MeshMessage message = new MeshMessage();
        message.setAccessType(AccessType.DEVICE);
        message.setDestinationAddress(destination);
        message.setOpcode(opcode);
        message.setParams(params);
        message.setResponseOpcode(responseOpcode);
        // One reply is expected when a response opcode is given and none otherwise, so the message
        // is reliable only with a valid response opcode.
        message.setResponseMax(responseOpcode == OPCODE_INVALID ? 0 : 1);
        return message;
    }
}
