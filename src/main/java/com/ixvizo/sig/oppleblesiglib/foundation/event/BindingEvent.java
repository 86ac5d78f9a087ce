package com.ixvizo.sig.oppleblesiglib.foundation.event;

import com.ixvizo.sig.oppleblesiglib.entity.BindingDevice;
import com.ixvizo.sig.oppleblesiglib.foundation.Event;

public class BindingEvent extends Event<String> {
    public static final String EVENT_TYPE_BIND_SUCCESS = PREFIX + "EVENT_TYPE_BIND_SUCCESS";
    public static final String EVENT_TYPE_BIND_FAIL = PREFIX + "EVENT_TYPE_BIND_FAIL";
    private final BindingDevice bindingDevice;
    private final String desc;

    public BindingEvent(String type, BindingDevice bindingDevice, String desc) {
        super(type);
        this.bindingDevice = bindingDevice;
        this.desc = desc;
    }

    public BindingDevice getBindingDevice() {
        return bindingDevice;
    }

    public String getDesc() {
        return desc;
    }
}
