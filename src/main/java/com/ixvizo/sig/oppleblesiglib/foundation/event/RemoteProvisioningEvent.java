package com.ixvizo.sig.oppleblesiglib.foundation.event;

import com.ixvizo.sig.oppleblesiglib.entity.RemoteProvisioningDevice;
import com.ixvizo.sig.oppleblesiglib.foundation.Event;

public class RemoteProvisioningEvent extends Event<String> {
    /** These two keep the names the app was written against. */
    public static final String EVENT_TYPE_REMOTE_PROVISIONING_SUCCESS = "com.IXVIZO.sig.mesh.EVENT_TYPE_REMOTE_PROVISIONING_SUCCESS";
    public static final String EVENT_TYPE_REMOTE_PROVISIONING_FAIL = "com.IXVIZO.sig.mesh.EVENT_TYPE_REMOTE_PROVISIONING_FAIL";
    private final RemoteProvisioningDevice remoteProvisioningDevice;

    public RemoteProvisioningEvent(String type, RemoteProvisioningDevice remoteProvisioningDevice) {
        super(type);
        this.remoteProvisioningDevice = remoteProvisioningDevice;
    }

    public RemoteProvisioningDevice getRemoteProvisioningDevice() {
        return remoteProvisioningDevice;
    }
}
