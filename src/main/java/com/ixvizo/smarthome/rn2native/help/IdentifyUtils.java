/*
 * Connects to a BLE device by MAC through the SDK's scan and GATT singletons, and looks up devices
 * by MAC in two scan lists. bleConnect first writes shared state on BusinessManager, OPScanAdapter
 * and OPGATTAdapter. It then registers the caller's callback as the top callback for the current
 * target and disconnects. Last, it reports failure, reports immediate success, or starts a
 * scan-and-connect whose result it relays. The two lookups search different collections: one
 * returns a fresh BaseControlDevice built from the match, the other the stored BridgeDevice
 * itself.
 */
package com.ixvizo.smarthome.rn2native.help;

import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.BridgeDevice;
import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.sdk.manger.DeviceManager;
import com.ixvizo.sdk.manger.OPGATTAdapter;
import com.ixvizo.sdk.manger.OPScanAdapter;
import com.ixvizo.sdk.util.LogUtils;

import java.util.List;
import java.util.Map;

public class IdentifyUtils {
    private static final String TAG = "IdentifyUtils";

    private static final int TIME_SCAN = 6000;
    private static final int MAX_DEVICE_NUM = 100;

    public static void bleConnect(String mac, final IMsgCallBack callBack) {
        BusinessManager.getInstance().setCurrentTarget(19);
        BusinessManager.getInstance().setNetType(0);
        OPScanAdapter.getInstance().setConfirmConnectMac(mac);
        OPScanAdapter.getInstance().isConfirmMac(true);

        // Registration reads the target back after it was set to 19 above, so the callback is
        // keyed to that target; the setter calls must stay before this line.
        OPGATTAdapter.getInstance().setTopCallBack(BusinessManager.getInstance().getCurrentTarget(), callBack);
        OPGATTAdapter.getInstance().setGattConnectStateType(2);
        OPGATTAdapter.getInstance().disConnect();
        // Every failure branch resets the current target to -1 before calling onFail, while the
        // success branches leave it set.
        if(OPScanAdapter.getInstance().getScanState() == 1) {
            BusinessManager.getInstance().setCurrentTarget(-1);
            callBack.onFail(903, "连接失败5", null);
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                BusinessManager.getInstance().setCurrentTarget(-1);
                callBack.onFail(903, "连接失败4", null);
            } else if (OPGATTAdapter.getInstance().getConnectState() == 1) {
                callBack.onSuccess(200, "Already连接成功", null);
            } else {
                IMsgCallBack connCall = new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String message, List<?> obj) {
                        LogUtils.d(TAG, "Sig识别连接成功");
                        callBack.onSuccess(200, "蓝牙连接成功", null);
                    }

                    @Override
                    public void onFail(int code, String message, List<?> object) {
                        LogUtils.d(TAG, "Sig识别连接失败");
                        BusinessManager.getInstance().setCurrentTarget(-1);
                        callBack.onFail(code, "连接失败2", null);
                    }
                };
                // connCall wraps the caller's callback: it forwards success as code 200, and it
                // forwards failure with the SDK's own code rather than 903.
                OPScanAdapter.getInstance().beginScanAndConnect(true, connCall, TIME_SCAN, 100);
            }
        }
    }

    public static BaseControlDevice getDeviceByMac(String mac) {
        for (BridgeDevice bridgeDevice : DeviceManager.getInstance().getScanList()) {
            // Matching is exact String equality on the MAC and the first match wins; only class,
            // SKU, short ID and MAC are copied into the new object.
            if (mac.equals(bridgeDevice.getMac())) {
                BaseControlDevice baseControlDevice = new BaseControlDevice();
                baseControlDevice.setProductClass(bridgeDevice.getCls());
                baseControlDevice.setProductSku(bridgeDevice.getSku());
                baseControlDevice.setShortID(bridgeDevice.getShortId());
                baseControlDevice.setMac(bridgeDevice.getMac());
                return baseControlDevice;
            }
        }
        return null;
    }

    public static BridgeDevice getScanDeviceByMac(String mac) {
        for (Map.Entry<String, BridgeDevice> entry : OPScanAdapter.getInstance().mJustScanDevices.entrySet()) {
            BridgeDevice bridgeDevice = entry.getValue();
            if (mac.equals(bridgeDevice.getMac())) {
                return bridgeDevice;
            }
        }
        return null;
    }
}
