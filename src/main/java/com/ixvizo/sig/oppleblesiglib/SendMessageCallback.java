package com.ixvizo.sig.oppleblesiglib;

/**
 * Whether a message was handed to the connected proxy.
 */
public interface SendMessageCallback {
    void sendSuccess(boolean isSuccess);
}
