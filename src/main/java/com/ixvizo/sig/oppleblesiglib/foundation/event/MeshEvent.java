package com.ixvizo.sig.oppleblesiglib.foundation.event;

import com.ixvizo.sig.oppleblesiglib.foundation.Event;

/**
 * Connection state news: the proxy connection was lost.
 */
public class MeshEvent extends Event<String> {
    public static final String EVENT_TYPE_DISCONNECTED = PREFIX + "EVENT_TYPE_DISCONNECTED";

    public MeshEvent(String type) {
        super(type);
    }
}
