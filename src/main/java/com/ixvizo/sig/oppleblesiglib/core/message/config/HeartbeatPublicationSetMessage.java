/*
 * Builds a device-key Config Heartbeat Publication Set addressed to the node itself, which is
 * reliable with one expected status reply of opcode 0x06.
 */
package com.ixvizo.sig.oppleblesiglib.core.message.config;

import com.ixvizo.sig.oppleblesiglib.core.message.MeshMessage;
import com.ixvizo.sig.oppleblesiglib.core.networking.AccessType;

/**
 * Config Heartbeat Publication Set: the node publishes heartbeats to {@code destination} for
 * ever, every 2^(PERIOD_LOG-1) s, for all its features.
 */
public class HeartbeatPublicationSetMessage extends MeshMessage {
    public static final int OPCODE = 0x8039;
    public static final int OPCODE_STATUS = 0x06;
    static final int COUNT_LOG_FOREVER = 0xFF;
    static final int PERIOD_LOG = 0x05;
    static final int FEATURES_ALL = 0x000F;

    public static HeartbeatPublicationSetMessage getSimple(int nodeAddress, int destination) {
        HeartbeatPublicationSetMessage message = new HeartbeatPublicationSetMessage();
        message.setOpcode(OPCODE);
        message.setAccessType(AccessType.DEVICE);
        message.setDestinationAddress(nodeAddress);
        // Params: destination little-endian, count log 0xFF, period log 5 (2^4 = 16 s), TTL 5,
        // features 0x000F little-endian, then net key index 0 in two bytes.
        message.setParams(new byte[]{(byte) destination, (byte) (destination >> 8), (byte) COUNT_LOG_FOREVER,
                (byte) PERIOD_LOG, (byte) DEFAULT_TTL, (byte) FEATURES_ALL, (byte) (FEATURES_ALL >> 8), 0, 0});
        message.setResponseOpcode(OPCODE_STATUS);
        message.setResponseMax(1);
        return message;
    }
}
