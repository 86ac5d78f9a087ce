/*
 * Process-wide singleton owning one mutable list of provisioned devices, shared by every caller
 * through getInstance.
 */
package com.ixvizo.sig.oppleblesiglib;

import com.ixvizo.sig.oppleblesiglib.opplebean.BridgeDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the devices provisioned in the current provisioning round.
 */
public class IxvizoDevicesManager {
    private static final IxvizoDevicesManager INSTANCE = new IxvizoDevicesManager();
    private final List<BridgeDevice> provisionedDevices = new ArrayList<>();

    public static IxvizoDevicesManager getInstance() {
        return INSTANCE;
    }

    public List<BridgeDevice> getProvisionedDevices() {
        // Hands out the live ArrayList, not a copy, so callers add, read and clear it directly.
        return provisionedDevices;
    }
}
