package com.ixvizo.sig.oppleblesiglib.foundation.event;

import com.ixvizo.sig.oppleblesiglib.foundation.Event;

/**
 * A node's report without a status class (vendor messages and other statuses): the message as
 * JSON {"src","dst","opcode","params"}, params in hex.
 */
public class OnlineStatusEvent extends Event<String> {
    public static final String EVENT_TYPE_ONLINE_STATUS = PREFIX + "EVENT_TYPE_ONLINE_STATUS";
    private final String onlineStatusInfo;

    public OnlineStatusEvent(String type, String onlineStatusInfo) {
        super(type);
        this.onlineStatusInfo = onlineStatusInfo;
    }

    public String getOnlineStatusInfo() {
        return onlineStatusInfo;
    }
}
