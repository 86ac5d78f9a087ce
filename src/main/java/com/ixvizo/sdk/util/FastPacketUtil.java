package com.ixvizo.sdk.util;

import android.os.Handler;

import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.device.BaseBLEDevice;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.BridgeDevice;
import com.ixvizo.sdk.manger.OPGATTAdapter;
import com.ixvizo.sdk.manger.TransManger;
import com.ixvizo.sdk.model.BLEProtocal;
import com.ixvizo.sdk.model.TransItem;

import java.util.List;

/**
 * Send path of every mesh command: builds the 11-byte header (BLEProtocal: source 0 = the app,
 * destination short id / 0 = the connected node / 0xFFFF = all, source transaction number, payload
 * length, group number, message type) plus payload, records the transaction in TransManger and
 * writes the packet through OPGATTAdapter.gattData (framed by BLEPacketUtil). A reply carries the
 * number back (normal replies at byte 5, multicast "TL" acks at byte 10) and BLEReceiver settles
 * it; without a reply in timeOut ms the callback gets 901.
 */
public class FastPacketUtil {
    public static final int CODE_TIMEOUT = 901;

    private static BridgeDevice lastTLVia;
    private static int lastTLGroupNo;
    private static List<BaseControlDevice> lastTLDevices;
    private static boolean lastTLLeRetry;
    private static short lastTLMsgType;
    private static byte[] lastTLContent;
    private static int lastTLTimeOut;

    /** To one device (its short id), or to the connected node when dev is not a mesh device. */
    public static void FastData(BaseBLEDevice dev, short msgType, byte[] content, int timeOut, IMsgCallBack callBack) {
        short dest = dev instanceof BaseControlDevice ? ((BaseControlDevice) dev).getShortID() : BLEProtocal.ADDR_APP;
        send(dev, dest, 0, msgType, content, timeOut, callBack, null, false);
    }

    /** To the bridge (the connected node) itself. */
    public static void FastDataForOri(BridgeDevice bridge, short msgType, byte[] content, int timeOut, IMsgCallBack callBack) {
        send(bridge, bridge.getShortId(), 0, msgType, content, timeOut, callBack, null, false);
    }

    /** To every node of the mesh. */
    public static void FastData_Broadcast(short msgType, byte[] content, int timeOut, IMsgCallBack callBack) {
        send(null, (short) BLEProtocal.ADDR_BROADCAST, 0, msgType, content, timeOut, callBack, null, false);
    }

    /** To every node of a group. */
    public static void fastDataGroup(int groupNo, short msgType, byte[] content, int timeOut, IMsgCallBack callBack) {
        send(null, (short) BLEProtocal.ADDR_BROADCAST, groupNo, msgType, content, timeOut, callBack, null, false);
    }

    /**
     * Multicast to a group through the bridge; each device in ackDevices acks by its short id, and
     * the callback succeeds once all have (leRetry: stop waiting when only low-energy ones are left).
     */
    public static void fastDataForTL(BridgeDevice via, int groupNo, List<BaseControlDevice> ackDevices, boolean leRetry,
                                     short msgType, byte[] content, int timeOut, IMsgCallBack callBack) {
        lastTLVia = via;
        lastTLGroupNo = groupNo;
        lastTLDevices = ackDevices;
        lastTLLeRetry = leRetry;
        lastTLMsgType = msgType;
        lastTLContent = content;
        lastTLTimeOut = timeOut;
        send(via, (short) BLEProtocal.ADDR_BROADCAST, groupNo, msgType, content, timeOut, callBack, ackDevices, leRetry);
    }

    /** Sends the last multicast again to the devices that have not acked yet. */
    public static void reSendTLMsg(IMsgCallBack callBack) {
        if (lastTLDevices == null) {
            if (callBack != null) {
                callBack.onFail(CODE_TIMEOUT, null, null);
            }
            return;
        }
        fastDataForTL(lastTLVia, lastTLGroupNo, lastTLDevices, lastTLLeRetry, lastTLMsgType, lastTLContent, lastTLTimeOut, callBack);
    }

    private static void send(BaseBLEDevice dev, short dest, int groupNo, short msgType, byte[] content, int timeOut,
                             final IMsgCallBack callBack, List<BaseControlDevice> ackDevices, boolean leRetry) {
        final int transNum = TransManger.GetTransNum();
        BLEProtocal protocal = new BLEProtocal();
        protocal.setSrcAdd((short) BLEProtocal.ADDR_APP);
        protocal.setDestAdd(dest);
        protocal.setSrcTrans((byte) transNum);
        protocal.setMsglen((byte) (content == null ? 0 : content.length));
        protocal.setGpNo((short) groupNo);
        protocal.setMsgType(msgType);
        protocal.setParameters(content);

        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                TransItem item = TransManger.FindItem(transNum);
                if (item == null || item.myRunnable != this) {
                    return;
                }
                TransManger.RemoveItem(transNum);
                if (item.callback == null) {
                    return;
                }
                if (item.devs != null && item.devs.isEmpty()) {
                    item.callback.onSuccess(200, null, null);
                } else {
                    LogUtils.d("FastPacket", "no reply to " + msgType + " (transaction " + transNum + ")");
                    item.callback.onFail(CODE_TIMEOUT, null, item.devs);
                }
            }
        };
        if (ackDevices != null) {
            TransManger.AddItemForTL(transNum, callBack, ackDevices, leRetry, timeout);
        } else {
            TransManger.AddItem(transNum, callBack, dev, timeout);
        }
        Handler handler = BLEApplication.TransHandler;
        if (handler != null) {
            handler.postDelayed(timeout, timeOut);
        }
        OPGATTAdapter.getInstance().gattData(protocal.getWholePacket());
    }
}
