package com.ixvizo.sig.oppleblesiglib.core.message.rp;

import com.ixvizo.sig.oppleblesiglib.core.message.StatusMessage;

import java.util.Arrays;

/**
 * Remote Provisioning Scan Report: RSSI, Device UUID and OOB information of an unprovisioned
 * device a node has heard.
 */
public class ScanReportStatusMessage extends StatusMessage {
    public static final int OPCODE = 0x8055;
    private byte rssi;
    private byte[] uuid;
    private int oob;

    @Override
    protected void parse(byte[] params) {
        rssi = params[0];
        uuid = Arrays.copyOfRange(params, 1, 17);
        if (params.length >= 19) oob = (params[17] & 0xFF) | (params[18] & 0xFF) << 8;
    }

    public byte getRssi() {
        return rssi;
    }

    public byte[] getUuid() {
        return uuid;
    }

    public int getOob() {
        return oob;
    }
}
