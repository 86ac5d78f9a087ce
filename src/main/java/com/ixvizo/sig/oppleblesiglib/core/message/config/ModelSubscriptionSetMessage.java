package com.ixvizo.sig.oppleblesiglib.core.message.config;

import com.ixvizo.sig.oppleblesiglib.core.message.MeshMessage;
import com.ixvizo.sig.oppleblesiglib.core.networking.AccessType;

/**
 * Config Model Subscription Add: the model of the element subscribes to the group address. A SIG
 * model is identified by its 16-bit id, a vendor model by company id and model id.
 */
public class ModelSubscriptionSetMessage extends MeshMessage {
    public static final int OPCODE = 0x801B;
    public static final int OPCODE_STATUS = 0x801F;

    public static ModelSubscriptionSetMessage getSimple(int destination, int companyId, int elementAddress,
                                                        int groupAddress, int modelId, boolean isSig) {
        ModelSubscriptionSetMessage message = new ModelSubscriptionSetMessage();
        message.setOpcode(OPCODE);
        message.setAccessType(AccessType.DEVICE);
        message.setDestinationAddress(destination);
        byte[] params = new byte[isSig ? 6 : 8];
        params[0] = (byte) elementAddress;
        params[1] = (byte) (elementAddress >> 8);
        params[2] = (byte) groupAddress;
        params[3] = (byte) (groupAddress >> 8);
        int pos = 4;
        if (!isSig) {
            params[pos++] = (byte) companyId;
            params[pos++] = (byte) (companyId >> 8);
        }
        params[pos] = (byte) modelId;
        params[pos + 1] = (byte) (modelId >> 8);
        message.setParams(params);
        message.setResponseOpcode(OPCODE_STATUS);
        message.setResponseMax(1);
        return message;
    }
}
