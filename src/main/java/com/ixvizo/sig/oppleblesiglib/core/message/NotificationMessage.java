/*
 * Immutable pairing, fixed at construction, of the source address of a received message with its
 * parsed status message.
 */
package com.ixvizo.sig.oppleblesiglib.core.message;

/**
 * A received status message with its source address.
 */
public class NotificationMessage {
    private final int src;
    private final StatusMessage statusMessage;

    public NotificationMessage(int src, StatusMessage statusMessage) {
        this.src = src;
        this.statusMessage = statusMessage;
    }

    public int getSrc() {
        return src;
    }

    public StatusMessage getStatusMessage() {
        return statusMessage;
    }
}
