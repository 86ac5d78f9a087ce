package com.ixvizo.sig.oppleblesiglib.core.message;

/**
 * A received status: its source and destination, opcode, parameters and parsed message.
 */
public class NotificationMessage {
    private final int src;
    private final int dst;
    private final int opcode;
    private final byte[] params;
    private final StatusMessage statusMessage;

    public NotificationMessage(int src, int dst, int opcode, byte[] params, StatusMessage statusMessage) {
        this.src = src;
        this.dst = dst;
        this.opcode = opcode;
        this.params = params;
        this.statusMessage = statusMessage;
    }

    public int getSrc() {
        return src;
    }

    public int getDst() {
        return dst;
    }

    public int getOpcode() {
        return opcode;
    }

    public byte[] getParams() {
        return params;
    }

    public StatusMessage getStatusMessage() {
        return statusMessage;
    }
}
