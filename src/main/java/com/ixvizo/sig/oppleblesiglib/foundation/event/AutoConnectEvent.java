package com.ixvizo.sig.oppleblesiglib.foundation.event;

import com.ixvizo.sig.oppleblesiglib.foundation.Event;

/**
 * Connected to a proxy node and logged in (proxy filter set).
 */
public class AutoConnectEvent extends Event<String> {
    public static final String EVENT_TYPE_AUTO_CONNECT_LOGIN = PREFIX + "EVENT_TYPE_AUTO_CONNECT_LOGIN";

    public AutoConnectEvent() {
        super(EVENT_TYPE_AUTO_CONNECT_LOGIN);
    }
}
