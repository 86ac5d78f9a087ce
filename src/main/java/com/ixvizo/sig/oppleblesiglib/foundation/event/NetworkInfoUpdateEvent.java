package com.ixvizo.sig.oppleblesiglib.foundation.event;

import com.ixvizo.sig.oppleblesiglib.foundation.Event;

/**
 * The IV index or the sequence number changed; both are to be saved.
 */
public class NetworkInfoUpdateEvent extends Event<String> {
    public static final String EVENT_TYPE_NETWORK_INFO_UPDATE = PREFIX + "EVENT_TYPE_NETWORK_INFO_UPDATE";
    private final int ivIndex;
    private final int sequenceNumber;

    public NetworkInfoUpdateEvent(int ivIndex, int sequenceNumber) {
        super(EVENT_TYPE_NETWORK_INFO_UPDATE);
        this.ivIndex = ivIndex;
        this.sequenceNumber = sequenceNumber;
    }

    public int getIvIndex() {
        return ivIndex;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }
}
