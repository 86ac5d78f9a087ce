package com.ixvizo.sig.oppleblesiglib.core.message;

import com.ixvizo.sig.oppleblesiglib.core.message.rp.ScanReportStatusMessage;

/**
 * A received status message of a known opcode, parsed from its parameters.
 */
public abstract class StatusMessage {

    protected abstract void parse(byte[] params);

    /** The status message for the opcode, or null when the opcode has no status class. */
    public static StatusMessage create(int opcode, byte[] params) {
        StatusMessage message;
        if (opcode == ScanReportStatusMessage.OPCODE) {
            message = new ScanReportStatusMessage();
        } else {
            return null;
        }
        message.parse(params);
        return message;
    }
}
