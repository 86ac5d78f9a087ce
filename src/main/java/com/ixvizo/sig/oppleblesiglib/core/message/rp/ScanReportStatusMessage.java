package com.ixvizo.sig.oppleblesiglib.core.message.rp;

import com.ixvizo.sig.oppleblesiglib.core.message.StatusMessage;

import java.util.Arrays;

/**
 * Remote Provisioning Scan Report: RSSI and Device UUID of an unprovisioned device a node has
 * heard.
 */
public class ScanReportStatusMessage extends StatusMessage {
    public static final int OPCODE = 0x8055;
    private byte rssi;
    private byte[] uuid;

    @Override
    protected void parse(byte[] params) {
        rssi = params[0];
        uuid = Arrays.copyOfRange(params, 1, 17);
    }

    public byte getRssi() {
        return rssi;
    }

    public byte[] getUuid() {
        return uuid;
    }
}
