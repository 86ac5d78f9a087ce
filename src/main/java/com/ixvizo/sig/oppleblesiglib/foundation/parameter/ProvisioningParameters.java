package com.ixvizo.sig.oppleblesiglib.foundation.parameter;

import com.ixvizo.sig.oppleblesiglib.entity.ProvisioningDevice;

public class ProvisioningParameters {
    private final ProvisioningDevice provisioningDevice;

    public ProvisioningParameters(ProvisioningDevice provisioningDevice) {
        this.provisioningDevice = provisioningDevice;
    }

    public ProvisioningDevice getProvisioningDevice() {
        return provisioningDevice;
    }
}
