package com.ixvizo.sig.oppleblesiglib.foundation.parameter;

import com.ixvizo.sig.oppleblesiglib.entity.BindingDevice;

public class BindingParameters {
    private final BindingDevice bindingDevice;

    public BindingParameters(BindingDevice bindingDevice) {
        this.bindingDevice = bindingDevice;
    }

    public BindingDevice getBindingDevice() {
        return bindingDevice;
    }
}
