/*
 * Runs the SDK's Bluetooth operations: firmware update of one device, group on/off, connecting for
 * device details or a new network, and adding or removing a device from a group. Every entry point
 * follows the same gate. It registers the caller's callback with OPGATTAdapter, sets netType and
 * the current target, and reloads the password stored under "newpwd". It then fails with 903 while
 * a scan or GATT connect is under way, acts at once when connected, or else calls
 * beginScanAndConnect with a 10000 ms timeout and does the work in its success callback. Target
 * and business values live on the getInstance() singleton, so calls share and overwrite them.
 */
package com.ixvizo.sdk.manger;

import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.Light;
import com.ixvizo.sdk.device.Panel;
import com.ixvizo.sdk.device.Sensor;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SPUtils;
import com.ixvizo.sdk.vo.AddQuitGroupParm;
import java.util.List;

//处理蓝牙连接与返回结果
public class BusinessManager {
    //Gatt连接上的网络类型
    private int netType;
    //当前操作面板数
    private int currentPanelNum = 0;
    //当前面板按键
    private int currentButtonNo = 0;
    //上次添加删除群组的参数
    private AddQuitGroupParm lastAddDelGroupParm = new AddQuitGroupParm();

    /**
     * With a mac given, the scanner is pinned to that mac, cls and sku and scan type 1 is used.
     * Without one, any device is accepted with scan type 3. The business is set to 12 before the
     * scan and GATT states are checked.
     */
    public void otaSingleDevice(final String mac, final short cls, final short sku, final short sourceType, final IMsgCallBack callBack) {
        // This method never sets the target itself, so the top callback is keyed by whatever
        // target an earlier call left behind.
        OPGATTAdapter.getInstance().setTopCallBack(BusinessManager.getInstance().getCurrentTarget(), callBack);
        netType = 1;
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        int scanType;
        if (mac != null) {
            LogUtils.d("Jasota", "准备固定mac连接");
            OPScanAdapter.getInstance().isConfirmMac(true);
            OPScanAdapter.getInstance().setConfirmConnectMac(mac);
            OPScanAdapter.getInstance().setConfirmConnectCls(cls);
            OPScanAdapter.getInstance().setConfirmConnectSku(sku);
            // Connect state type 2 is set before the forced disconnect, so the next connection is
            // made through the pinned scan.
            OPGATTAdapter.getInstance().setGattConnectStateType(2);
            OPGATTAdapter.getInstance().disConnect();
            scanType = 1;
        } else {
            LogUtils.d("Jasota", "任意mac连接");
            OPScanAdapter.getInstance().isConfirmMac(false);
            scanType = 3;
        }
        BusinessManager.getInstance().setCurrentBusiness(12);
        // A scan already running rejects the request with 903 rather than starting a second scan.
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            LogUtils.d("Jas", "正在scanning");
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            // Per the log, state 0 means a GATT connection is still being made, so this call is
            // rejected rather than queued.
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                LogUtils.d("Jas", "gatt正在连接");
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            } else {
                // State 1 is the branch that sends commands straight to the connected device
                // without scanning.
                if (OPGATTAdapter.getInstance().getConnectState() == 1) {
                    //发送OTA指令
                    if (DeviceManager.getInstance().getConnectDevice() == null) {
                        callBack.onFail(903, null, null);
                        return;
                    }
                    // Resolves the DeviceManager entry for the connected device's mac and sends it
                    // the start-OTA command for this sourceType.
                    DeviceManager.getInstance().getDeviceByMac(DeviceManager.getInstance().getConnectDevice().getMac()).sendStartOTACommand(sourceType);
                    // A background thread waits 3000 ms after the start command, then starts the
                    // transfer without blocking the caller's thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                // An interrupt only prints the stack trace; the transfer still
                                // starts.
                                e.printStackTrace();
                            }
                            DeviceManager.getInstance().getConnectDevice().otaSingleDevice(cls, sku, sourceType, callBack);
                            // Only this already-connected path registers the caller as the GATT
                            // business callback, and it does so after the transfer has begun.
                            OPGATTAdapter.getInstance().setBusinessCallBack(callBack);
                        }
                    }).start();
                } else {
                    // Any other connect state scans and connects first; the start command and the
                    // delayed transfer then run in the success callback, mirroring the connected
                    // branch.
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> list) {
                            if (DeviceManager.getInstance().getConnectDevice() != null) {
                                //请求开始OTA接口
                                DeviceManager.getInstance().getDeviceByMac(DeviceManager.getInstance().getConnectDevice().getMac()).sendStartOTACommand(sourceType);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(3000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        DeviceManager.getInstance().getConnectDevice().otaSingleDevice(cls, sku, sourceType, callBack);
                                    }
                                }).start();
                            } else {
                                callBack.onFail(903, null, null);
                            }
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> list) {
                            if (callBack != null) {
                                // Scan or connect failures reach the caller with their original
                                // code, message and list.
                                callBack.onFail(code, msg, list);
                            }
                        }
                    }, 10000, scanType);
                }
            }
        }
    }

    /**
     * 群组开关灯
     *
     * @param roomGpNo 区域或群组id
     * @param onoff    开关灯
     * @param callBack 回调
     */
    public void groupOnOff(final int roomGpNo, final boolean onoff, final IMsgCallBack callBack) {
        // The top callback and the current target are both set to 5 for group switching.
        OPGATTAdapter.getInstance().setTopCallBack(5, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(5);


        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            LogUtils.d("Jas", "正在scanning");
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                LogUtils.d("Jas", "gatt正在连接");
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() == 1) {
                    if (DeviceManager.getInstance().getConnectDevice() == null) {
                        callBack.onFail(903, null, null);
                        return;
                    }
                    // Success 200 is reported as soon as allGroupOnOff returns; this code does not
                    // wait for a reply from the lamps.
                    DeviceManager.getInstance().getConnectDevice().allGroupOnOff(roomGpNo, onoff);
                    if (callBack != null)
                        callBack.onSuccess(200, null, null);
                } else {
                    // After a successful scan and connect, the same group command is sent and the
                    // scan's own code, message and list are passed on.
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> list) {
                            if (DeviceManager.getInstance().getConnectDevice() != null) {
                                DeviceManager.getInstance().getConnectDevice().allGroupOnOff(roomGpNo, onoff);
                                if (callBack != null)
                                    callBack.onSuccess(code, msg, list);
                            } else {
                                callBack.onFail(903, null, null);
                            }
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> list) {
                            if (callBack != null) {
                                callBack.onFail(code, msg, list);
                            }
                        }
                    }, 10000, 3);
                }
            }
        }
    }


    /**
     * 连接新设备,获取详细信息
     *
     * @param callBack      回调
     * @param isConnect     是否设置顶层回调并包装回调
     * @param connectTarget 当前业务目标
     */
    public void connectDeviceDetail(final IMsgCallBack callBack, boolean isConnect, final int connectTarget) {
        // isConnect decides whether the callback is registered as top callback 4 and whether scan
        // results are wrapped.
        if (isConnect)
            OPGATTAdapter.getInstance().setTopCallBack(4, callBack);
        netType = 1;
        // The target comes from the caller, unlike the fixed targets of the other methods.
        BusinessManager.getInstance().setCurrentTarget(connectTarget);

        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            if (callBack != null) {
                // The log tags "3", "2" and "1" tell apart a running scan, a pending GATT connect
                // and a failed scan-and-connect.
                LogUtils.d("Jas", "3");
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                if (callBack != null) {
                    LogUtils.d("Jas", "2");
                    callBack.onFail(903, null, null);
                }
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() == 1) {
                    // An existing connection counts as success right away; no detail request is
                    // sent from here.
                    if (callBack != null) {
                        callBack.onSuccess(200, null, null);
                    }
                } else {
                    if (isConnect) {
                        // The wrapper turns any scan success into code 200 with a null message and
                        // list, and passes failures through unchanged.
                        OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                            @Override
                            public void onSuccess(int code, String msg, List<?> list) {
                                if (callBack != null)
                                    callBack.onSuccess(200, null, null);
                            }

                            @Override
                            public void onFail(int code, String msg, List<?> list) {
                                if (callBack != null) {
                                    LogUtils.d("Jas", "1 ");
                                    callBack.onFail(code, msg, list);
                                }
                            }
                        }, 10000, 3);
                    } else {
                        // Without isConnect, the caller's callback receives the scanner's results
                        // exactly as they are.
                        OPScanAdapter.getInstance().beginScanAndConnect(true, callBack, 10000, 3);
                    }
                }
            }
        }
    }



    public void connectNewNet(final IMsgCallBack callBack, boolean isConnect) {
        // The top callback, keyed 1, is set only when a callback exists and isConnect is true.
        if (callBack != null && isConnect)
            OPGATTAdapter.getInstance().setTopCallBack(1, callBack);
        netType = 1;
        // Fixes the target to 1 whatever the earlier target was.
        BusinessManager.getInstance().setCurrentTarget(1);

        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() == 1) {
                    if (callBack != null) {
                        callBack.onSuccess(200, null, null);
                    }
                } else {
                    if (isConnect) {
                        OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                            @Override
                            public void onSuccess(int code, String msg, List<?> list) {
                                if (callBack != null)
                                    callBack.onSuccess(200, null, null);
                            }

                            @Override
                            public void onFail(int code, String msg, List<?> list) {
                                if (callBack != null) {
                                    // Unlike connectDeviceDetail, a failure here is always
                                    // reported as 903, keeping only the scanner's message and
                                    // list.
                                    callBack.onFail(903, msg, list);
                                }
                            }
                        }, 10000, 3);
                    } else {
                        // Unwrapped path: success and failure codes from the scanner reach the
                        // caller directly.
                        OPScanAdapter.getInstance().beginScanAndConnect(true, callBack, 10000, 3);
                    }
                }
            }
        }
    }



    /**
     * 添加设备群组
     *
     * @param device    设备对象
     * @param isJoin    是否加入群组 (true加入，false退出)
     * @param gpNo      群组号码
     * @param isWindows 窗口参数，传给面板和灯的加入退出处理
     * @param callBack  回调接口
     */
    public void addDelGroup(final BaseControlDevice device, final boolean isJoin, final int gpNo, final int isWindows, final IMsgCallBack callBack) {
        // The arguments are recorded before any state check, so they are kept even when the call
        // fails straight away.
        lastAddDelGroupParm.setDevice(device);
        lastAddDelGroupParm.setJoinGroup(isJoin);
        lastAddDelGroupParm.setGpNo(gpNo);
        lastAddDelGroupParm.setIsWindow(isWindows);
        netType = 1;
        // A current target of 24 is kept as it is; otherwise it becomes 6 for join and 20 for
        // quit. For example, target 24 with isJoin true stays 24.
        if (BusinessManager.getInstance().getCurrentTarget() != 24){
            if (isJoin)
                BusinessManager.getInstance().setCurrentTarget(6);
            else
                BusinessManager.getInstance().setCurrentTarget(20);
        }


        // With target 24, the top callback is left as it was and this caller is not registered.
        if (BusinessManager.getInstance().getCurrentTarget() != 24)
            OPGATTAdapter.getInstance().setTopCallBack(BusinessManager.getInstance().getCurrentTarget(), callBack);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));

        currentPanelNum = 0;
        currentButtonNo = 0;



        // Joining a device whose room group number equals the current room's succeeds with 200 and
        // sends nothing. The target is cleared to -1 unless it is 24. A device with no room skips
        // this shortcut.
        if (isJoin && device.getRoom() != null && device.getRoom().getGpNo() == AreaManager.getInstance().getCurrentRoom().getGpNo()) {
            if (BusinessManager.getInstance().getCurrentTarget() != 24)
                setCurrentTarget(-1);
            callBack.onSuccess(200, null, null);
            return;
        }


        // A sensor join goes to joinQuitSensor at once, before any scan or connect-state check; a
        // sensor quit goes through the checks below.
        if (device instanceof Sensor && isJoin) {
            joinQuitSensor(device, isJoin, callBack);
        } else {
            if (OPScanAdapter.getInstance().getScanState() == 1) {
                // These early failures clear the target to -1 even when it was 24.
                setCurrentTarget(-1);
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                    setCurrentTarget(-1);
                    if (callBack != null) {
                        callBack.onFail(903, null, null);
                    }
                } else if (OPGATTAdapter.getInstance().getConnectState() == 1 && BusinessManager.getInstance().getCurrentTarget() != 2) {
                    if (device instanceof Panel) {
                        joinQuitPanel(device, isJoin, isWindows, callBack);
                    } else if (device instanceof Sensor) {
                        joinQuitSensor(device, isJoin, callBack);
                    } else {
                        joinQuitLight(isJoin, device, isWindows, gpNo, callBack);
                    }
                } else {
                    //断开后重新扫描连接，再执行加入或退出群组
                    OPGATTAdapter.getInstance().setGattConnectStateType(2);
                    OPGATTAdapter.getInstance().disConnect();
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> list) {
                            if (device instanceof Panel) {
                                joinQuitPanel(device, isJoin, isWindows, callBack);
                            } else if (device instanceof Sensor) {
                                joinQuitSensor(device, isJoin, callBack);
                            } else if (device instanceof Light) {
                                joinQuitLight(isJoin, device, isWindows, gpNo, callBack);
                            }
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> list) {
                            // A failed reconnect clears the target to -1 on this instance before
                            // the caller hears of the failure.
                            BusinessManager.this.setCurrentTarget(-1);
                            if (callBack != null) {
                                callBack.onFail(code, msg, list);
                            }
                        }
                    }, 10000, 3);
                }
            }
        }
    }


}
