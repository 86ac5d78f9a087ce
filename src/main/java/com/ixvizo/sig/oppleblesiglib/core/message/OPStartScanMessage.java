package com.ixvizo.sig.oppleblesiglib.core.message;

import com.ixvizo.sig.oppleblesiglib.core.MeshUtils;

/**
 * Vendor message asking nodes to scan for unprovisioned devices for SCAN_SECONDS; each node
 * reports what it finds with a Remote Provisioning Scan Report ({@link
 * com.ixvizo.sig.oppleblesiglib.core.message.rp.ScanReportStatusMessage}).
 */
public class OPStartScanMessage extends MeshMessage {
    public static final int OPCODE = 0xC2 << 16 | MeshUtils.VENDOR_ID_LE;
    public static final int SCAN_SECONDS = 10;

    public static OPStartScanMessage getSimple(int destination, int appKeyIndex) {
        OPStartScanMessage message = new OPStartScanMessage();
        message.setOpcode(OPCODE);
        message.setDestinationAddress(destination);
        message.setAppKeyIndex(appKeyIndex);
        message.setParams(new byte[]{SCAN_SECONDS});
        return message;
    }
}
