package com.ixvizo.sig.oppleblesiglib.foundation.event;

import com.ixvizo.sig.oppleblesiglib.entity.ProvisioningDevice;
import com.ixvizo.sig.oppleblesiglib.foundation.Event;

public class ProvisioningEvent extends Event<String> {
    public static final String EVENT_TYPE_PROVISION_GET_REVISION = PREFIX + "EVENT_TYPE_PROVISION_GET_REVISION";
    public static final String EVENT_TYPE_PROVISION_FAIL = PREFIX + "EVENT_TYPE_PROVISION_FAIL";
    public static final String EVENT_TYPE_PROVISION_SUCCESS = PREFIX + "EVENT_TYPE_PROVISION_SUCCESS";
    private final ProvisioningDevice provisioningDevice;

    public ProvisioningEvent(String type, ProvisioningDevice provisioningDevice) {
        super(type);
        this.provisioningDevice = provisioningDevice;
    }

    public ProvisioningDevice getProvisioningDevice() {
        return provisioningDevice;
    }
}
