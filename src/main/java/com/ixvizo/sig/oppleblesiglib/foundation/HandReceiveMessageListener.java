package com.ixvizo.sig.oppleblesiglib.foundation;

/**
 * Receives the nodes' reports (see {@link com.ixvizo.sig.oppleblesiglib.foundation.event.OnlineStatusEvent}).
 */
public interface HandReceiveMessageListener {
    void ontifyMessage(String message);
}
