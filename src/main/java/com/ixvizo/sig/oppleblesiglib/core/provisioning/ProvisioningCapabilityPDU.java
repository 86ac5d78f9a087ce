/*
 * Holds the parameters of a device's provisioning capabilities PDU: it parses the first five bytes
 * into fields and keeps the whole array as raw.
 */
package com.ixvizo.sig.oppleblesiglib.core.provisioning;

/**
 * Provisioning Capabilities PDU parameters (11 bytes) sent by the device.
 */
public class ProvisioningCapabilityPDU {
    public byte eleNum;
    public int algorithms;
    public byte publicKeyType;
    public byte staticOOBType;
    public final byte[] raw;

    public ProvisioningCapabilityPDU(byte[] params) {
        raw = params;
        eleNum = params[0];
        // Bytes 1 and 2 form a big-endian value, so 0x00 then 0x01 gives 1.
        algorithms = (params[1] & 0xFF) << 8 | (params[2] & 0xFF);
        publicKeyType = params[3];
        staticOOBType = params[4];
    }
}
