/*
 * Runs mesh business commands (group scene calls, OTA queries, message resend, identify) on the
 * connected Bluetooth device, plus two local helpers for clearing stored data and building the OTA
 * list. Each sender registers the caller's callback with OPGATTAdapter under a target id and loads
 * the password into the singleton from getInstance(), so every instance shares that state. It then
 * branches on link state: a scan in progress or connect state 0 fails at once with 903, and state
 * 1 sends at once. Any other state starts beginScanAndConnect and sends from its onSuccess.
 * Results reach the caller only through IMsgCallBack.
 */
package com.ixvizo.sdk.manger;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.device.BaseBLEDevice;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.BridgeDevice;
import com.ixvizo.sdk.util.FastPacketUtil;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SPUtils;
import java.util.List;

/**
 * Mesh自定义业务管理类
 */
public class BusinessManager {
    /**
     * Password used by sendIdentify whenever its netType is not 1; it is public, static and
     * non-final, so any reassignment affects every later identify call.
     */
    public static String PSD_DEFAULT = "0G4V";

    /**
     * Every entry point writes this before sending: four methods force it to 1, while sendIdentify
     * stores the caller's value.
     */
    private int netType;//1 mesh

    /**
     * 分组设备批量执行场景
     * @param groupId
     * @param sceneId
     */
    public void allGroupCallScene(final int groupId, final int sceneId, final IMsgCallBack callBack) {
        OPGATTAdapter.getInstance().setTopCallBack(18, callBack);
        this.netType = 1;
        BusinessManager.getInstance().setCurrentTarget(18);
        // The password is re-read from the stored newpwd value on every call, so a value saved
        // since the last command is used.
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        // Scan state 1 rejects the command with 903 instead of queuing it, so the caller must
        // retry once scanning stops.
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            if (callBack != null)
                callBack.onFail(903, null, null);
        } else {
            // Only connect state 1 sends right away; state 0 fails with 903, and every other value
            // falls to the reconnect branch.
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                if (callBack != null)
                    callBack.onFail(903, null, null);
            } else if (OPGATTAdapter.getInstance().getConnectState() == 1) {
                OPGATTAdapter.getInstance().setTopCallBack(BusinessManager.getInstance().getCurrentTarget(), callBack);
                if (DeviceManager.getInstance().getConnectDevice() == null) {
                    callBack.onFail(903, null, null);
                } else {
                    // Success 200 is reported as soon as allGroupCallScene returns; no reply from
                    // the mesh is awaited here.
                    DeviceManager.getInstance().getConnectDevice().allGroupCallScene(groupId, sceneId);
                    if (callBack != null)
                        callBack.onSuccess(200, null, null);
                }
            } else {
                // Only this method sets the connect-state type to 2 and drops the current link
                // before rescanning, so scan-and-connect starts from a disconnected adapter.
                OPGATTAdapter.getInstance().setGattConnectStateType(2);
                OPGATTAdapter.getInstance().disConnect();
                // The scene is sent from onSuccess, looking up the connected device again at that
                // point rather than using one captured before the scan.
                OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String message, List<?> list) {
                        if (DeviceManager.getInstance().getConnectDevice() != null) {
                            DeviceManager.getInstance().getConnectDevice().allGroupCallScene(groupId, sceneId);
                            if (callBack != null) {
                                // This path forwards the scan's own code, message and list, not
                                // the fixed 200 used on the already-connected path.
                                callBack.onSuccess(code, message, list);
                            }
                        } else {
                            callBack.onFail(903, null, null);
                        }
                    }

                    @Override
                    public void onFail(int code, String message, List<?> list) {
                        if (callBack != null) {
                            callBack.onFail(code, message, list);
                        }
                    }
                }, 10000, 3);
            }
        }
    }

    /**
     * 查询OTA所连接设备
     * @param callBack
     */
    public void meshOta(final IMsgCallBack callBack,boolean isUseCallback) {
        // When isUseCallback is false, the callback is not registered under 10, and the reconnect
        // branch hands it straight to beginScanAndConnect, so its success then reports only the
        // connection.
        if (isUseCallback){
            OPGATTAdapter.getInstance().setTopCallBack(10, callBack);
        }
        netType = 1;
        // Business id 9 marks this request; checkSingleOtaResult sets 10.
        BusinessManager.getInstance().setCurrentBusiness(9);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        // MAC confirmation is switched on and pointed at the last connected device before any
        // state check, and nothing here resets it, so it stays set even when the call ends in 903.
        OPScanAdapter.getInstance().isConfirmMac(true);
        OPScanAdapter.getInstance().setConfirmConnectMac(DeviceManager.getInstance().getLastConnectedDevice().getMac());

        if (OPScanAdapter.getInstance().getScanState() == 1) {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                //如果当前正在连接
                LogUtils.d("Jas", "meshOta: OPGATTAdapter.STATE_CONNECTING");
                callBack.onFail(903, null, null);
            } else if (OPGATTAdapter.getInstance().getConnectState() == 1) { //同步方法
                LogUtils.d("Jas", "meshOta: OPGATTAdapter.OPGATTAdapter.STATE_CONNECTED");
                if (DeviceManager.getInstance().getConnectDevice() == null) {
                    callBack.onFail(903, null, null);
                } else {
                    // meshOta receives the callback and reports through it; this method adds no
                    // success call of its own.
                    DeviceManager.getInstance().getConnectDevice().meshOta(callBack);
                }

            } else {
                if (isUseCallback){
                    // This variant passes 1 as the last argument, where every other reconnect call
                    // here passes 3.
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String message, List<?> list) {
                            if (DeviceManager.getInstance().getConnectDevice() != null) {
                                DeviceManager.getInstance().getConnectDevice().meshOta(callBack);
                            } else {
                                callBack.onFail(903, null, null);
                            }
                        }

                        @Override
                        public void onFail(int code, String message, List<?> list) {
                            // A failed reconnect always reports 903 but keeps the message and
                            // list; checkSingleOtaResult forwards the original code instead.
                            callBack.onFail(903, message, list);
                        }
                    }, 10000, 1);

                }else {
                    OPScanAdapter.getInstance().beginScanAndConnect(true, callBack, 10000, 3);
                }
            }
        }
    }

    /**
     * 依次对单个灯查询批处理
     *
     * @param callBack
     */
    public void checkSingleOtaResult(final IMsgCallBack callBack,boolean isUseCallback) {
        if (isUseCallback){
            // No target is set in this method, so the callback goes under whichever target was set
            // last, e.g. 44 after sendIdentify or 18 after allGroupCallScene.
            OPGATTAdapter.getInstance().setTopCallBack(BusinessManager.getInstance().getCurrentTarget(), callBack);
        }
        netType = 1;
        BusinessManager.getInstance().setCurrentBusiness(10);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));

        if (OPScanAdapter.getInstance().getScanState() == 1) {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {

                callBack.onFail(903, null, null);
            } else if (OPGATTAdapter.getInstance().getConnectState() == 1) { //同步方法
                if (DeviceManager.getInstance().getConnectDevice() == null) {
                    callBack.onFail(903, null, null);
                    return;
                }
                DeviceManager.getInstance().getConnectDevice().checkSingleOtaResult(callBack);
            } else {
                if (isUseCallback){
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String message, List<?> list) {
                            if (DeviceManager.getInstance().getConnectDevice() != null) {
                                DeviceManager.getInstance().getConnectDevice().checkSingleOtaResult(callBack);
                            } else {
                                callBack.onFail(903, null, null);
                            }
                        }

                        @Override
                        public void onFail(int code, String message, List<?> list) {
                            callBack.onFail(code, message, list);
                        }
                    }, 10000, 3);
                }else {
                    OPScanAdapter.getInstance().beginScanAndConnect(true, callBack, 10000, 3);
                }

            }
        }
    }


    /**
     * 清除所有数据库设备数据
     */
    public void clearAllDevice() {
        // Stored rooms, devices and both rule tables are deleted first, then the in-memory brief
        // list is emptied, and only then is AreaManager re-initialised; the BLE list is rebuilt
        // only if that init succeeds, and on failure nothing is rebuilt.
        DataBaseUtil.deleteAllRooms();
        DataBaseUtil.deleteAllDevices(true);
        DataBaseUtil.deleteAllIfttts();
        DataBaseUtil.deleteAllBaseControlDeviceIfttts();
        DeviceManager.getInstance().emptyBriefList();
        AreaManager.getInstance().init(new IMsgCallBack() {
            @Override
            public void onSuccess(int code, String message, List<?> list) {
                DeviceManager.getInstance().initBleList(null);
            }

            @Override
            public void onFail(int code, String message, List<?> list) {

            }
        });
    }

    /**
     * 检测设备是否需要升级
     * @param queryVersionFirst 是否需要查询版本后再进行比较
     */
    public void getOtaList(boolean queryVersionFirst, final IMsgCallBack callBack) {
        // Both outcomes of the version query lead to returnOtaList, so a failed query still yields
        // a list built from whatever OTAMaganer already holds.
        if (queryVersionFirst) {
            queryOnlyVersionOrAllSourceType((short) 0, (short) 0, false, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String message, List<?> list) {
                    LogUtils.d("jas", "sourcetype查询设备成功，比较版本是否需要升级");
                    returnOtaList(callBack);
                }

                @Override
                public void onFail(int code, String message, List<?> list) {
                    LogUtils.d("jas", "sourcetype查询设备失败 ");
                    returnOtaList(callBack);
                }
            });
        } else {
            returnOtaList(callBack);
        }
    }

    private void returnOtaList(final IMsgCallBack callBack) {
        LogUtils.d("jasota", "检测设备是否需要升级开始=================：");
        List<BaseControlDevice> list = OTAMaganer.getInstance().getOtaList();
        LogUtils.d("jasota", "检测设备是否需要升级结束=================：");
        // Always reports success with 200 and "success", passing the list from getOtaList
        // unfiltered, whether empty or not.
        callBack.onSuccess(200, "success", list);
    }

    /**
     * 最新消息再次发送
     * @param callBack
     */
    public void sendTLMsgAgain(final IMsgCallBack callBack) {
        // Unlike the other senders, this one sets no target and skips the scan-state check, so the
        // callback is registered under the last target set and a scan in progress does not block
        // it.
        OPGATTAdapter.getInstance().setTopCallBack(BusinessManager.getInstance().getCurrentTarget(), callBack);
        netType = 1;
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));

        if (OPGATTAdapter.getInstance().getConnectState() == 0) {
            callBack.onFail(903, null, null);
        } else if (OPGATTAdapter.getInstance().getConnectState() == 1) { //同步方法
            // reSendTLMsg receives the callback and reports the result itself.
            FastPacketUtil.reSendTLMsg(callBack);
        } else {
            OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String message, List<?> list) {
                    FastPacketUtil.reSendTLMsg(callBack);
                }

                @Override
                public void onFail(int code, String message, List<?> list) {
                    callBack.onFail(code, message, list);
                }
            }, 10000, 3);
        }
    }


    /**
     * 发送Identify
     * @param netType 1mesh
     * @param state 0x01,进入Identify
     * @param callBack
     */
    public void sendIdentify(int netType, BaseBLEDevice device, final int state, final IMsgCallBack callBack) {
        // The target is set to 44 before registering, so the callback is keyed under 44.
        BusinessManager.getInstance().setCurrentTarget(44);
        OPGATTAdapter.getInstance().setTopCallBack(BusinessManager.getInstance().getCurrentTarget(), callBack);
        this.netType = netType;
        // netType 1 uses the stored newpwd password; any other value, such as 0, uses PSD_DEFAULT.
        if (netType == 1) {
            BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        } else {
            BusinessManager.getInstance().setPsd(BusinessManager.PSD_DEFAULT);
        }

        if (OPScanAdapter.getInstance().getScanState() == 1) {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                //如果当前正在连接
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            } else if (OPGATTAdapter.getInstance().getConnectState() == 1) { //同步方法
                if (device instanceof BaseControlDevice) {
                    ((BaseControlDevice) device).sendIdentify(state);
                } else if (device instanceof BridgeDevice) {
                    ((BridgeDevice) device).sendIdentify(state);
                }
                callBack.onSuccess(200, null, null);
            } else {
                OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int i, String s, List<?> list) {
                        // The same type dispatch runs after reconnecting, and success then
                        // forwards the scan's code, message and list.
                        if (device instanceof BaseControlDevice) {
                            ((BaseControlDevice) device).sendIdentify(state);
                        } else if (device instanceof BridgeDevice) {
                            ((BridgeDevice) device).sendIdentify(state);
                        }
                        callBack.onSuccess(i, s, list);
                    }

                    @Override
                    public void onFail(int i, String s, List<?> list) {
                        callBack.onFail(i, s, list);
                    }
                }, 10000, 3);
            }
        }

    }
}
