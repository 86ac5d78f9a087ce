package com.ixvizo.sdk.manger;

import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.device.BridgeDevice;
import com.ixvizo.sdk.util.ByteUtil;
import com.ixvizo.sdk.util.FastPacketUtil;
import com.ixvizo.sdk.util.SPUtils;

/**
 * Mesh-wide messages of provisioning: the brief search and the new network password.
 */
public class PublicMessanger {
    private static final short BRIEF_SEARCH_REQ = 0x0201;
    private static final short CHANGE_PWD_REQ = 0x0221;

    /** Every node answers with its MAC and short id (brief reply), through the bridge. */
    public void SEND_BRIEFSEARCH(BridgeDevice bridge, IMsgCallBack callBack) {
        FastPacketUtil.FastData_Broadcast(BRIEF_SEARCH_REQ, null, (Integer) SPUtils.get("brief_search_cost_time", 2000), callBack);
    }

    /** The new mesh password: its first four bytes, as the pairing sends them. */
    public void SEND_CHANGEADD(String newPwd) {
        byte[] pwd = ByteUtil.hexStrToByte(newPwd == null ? "" : newPwd);
        byte[] content = new byte[4];
        System.arraycopy(pwd, 0, content, 0, Math.min(4, pwd.length));
        FastPacketUtil.FastData_Broadcast(CHANGE_PWD_REQ, content, 3000, null);
    }
}
