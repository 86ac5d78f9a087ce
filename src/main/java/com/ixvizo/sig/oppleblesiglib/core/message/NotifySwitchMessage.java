package com.ixvizo.sig.oppleblesiglib.core.message;

import com.ixvizo.sig.oppleblesiglib.core.MeshUtils;

/**
 * Vendor message turning the nodes' status reports on or off, to all nodes, unacknowledged.
 */
public class NotifySwitchMessage extends MeshMessage {
    public static final int OPCODE = 0xC1 << 16 | MeshUtils.VENDOR_ID_LE;
    public static final byte ON = 1;
    public static final byte OFF = 0;

    public static NotifySwitchMessage getSimple(byte state) {
        NotifySwitchMessage message = new NotifySwitchMessage();
        message.setOpcode(OPCODE);
        message.setDestinationAddress(MeshUtils.ADDRESS_ALL_NODES);
        message.setParams(new byte[]{state});
        return message;
    }
}
