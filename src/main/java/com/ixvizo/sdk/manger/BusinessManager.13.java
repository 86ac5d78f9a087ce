/*
 * Runs Bluetooth device operations for a business layer: a one-at-a-time reset or delete pass over
 * a device list, a signal-strength refresh from a new scan, and curtain and shutter commands for
 * one motor or a list of motors. Each public operation first registers its callBack with
 * OPGATTAdapter under a numeric target, sets the same target on the BusinessManager singleton and
 * sets netType to 1. It then either acts at once or calls OPScanAdapter.beginScanAndConnect and
 * acts inside that connect callback. The reset pass keeps its position and its failures in
 * instance fields, so a second pass started before the first ends would reset them under it.
 * Progress goes out as "progress_detail" intents.
 */
package com.ixvizo.sdk.manger;

import android.content.Intent;
import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IHttpCallBack;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.BridgeDevice;
import com.ixvizo.sdk.device.LightCurtainMotor;
import com.ixvizo.sdk.device.LightCurtainMotorShutter;
import com.ixvizo.sdk.device.Panel;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SPUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Target and password are set through BusinessManager.getInstance(), while the reset pass calls
 * setCurrentTarget on this instance; both land on the same object only when callers use the
 * singleton.
 */
public class BusinessManager {
    /**
     * Devices whose reset, delete or connection failed during the current pass. The list is
     * recreated at the start of every pass and handed as-is to callBack.onFail.
     */
    private ArrayList<BaseControlDevice> failDealDevices;
    /**
     * Set to 1 by every public operation here before it starts any Bluetooth work.
     */
    private int netType;
    /**
     * Index into the device list of the pass in progress. Callbacks read it when they fire, not
     * when they are created, so it always names the device being handled right now.
     */
    private int nowOneByOneNum;

    /**
     * Steps through devices strictly one at a time: each step starts only from the result callback
     * of the step before. The type of the first device picks which anonymous callback drives the
     * whole pass. Both callbacks delete later panels and reset other devices, and they differ only
     * at the end: a pass that started on a non-panel refreshes data with updateAllDatas before
     * summing up, while a pass that started on a panel sums up directly. Example: for [light,
     * panel, light] it resets light 0, then deletes the panel, then resets light 2 (connecting
     * first if needed), then refreshes and reports.
     */
    private void doResetDevicesOneByOne(List<BaseControlDevice> devices, IMsgCallBack callBack) {
        // Both counters are reset per pass; otherwise failures from an earlier pass would be
        // reported again and the index would start past the list.
        nowOneByOneNum = 0;
        failDealDevices = new ArrayList<>();
        if (devices.size() != 0) {
            Intent intent = new Intent("progress_detail");
            // The step resource is formatted with the one-based position and the total, so the
            // first broadcast for 3 devices gets 1 and 3.
            intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), nowOneByOneNum + 1, devices.size()));
            BroadCastManager.getInstance().sendBroadCast(intent);
            LogUtils.d("Tam", "all (step " + (nowOneByOneNum + 1) + " of " + devices.size() + ")");
            // Only the first device is checked here; later devices are checked again inside
            // setNextDevice.
            if (!(devices.get(nowOneByOneNum) instanceof Panel)) {
                //非面板设备直接复位
                devices.get(nowOneByOneNum).sendReset(0, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int msgId, String version, List<?> datas) {
                        // The index has not advanced yet, so the log names the device that just
                        // answered.
                        LogUtils.d("Tam", devices.get(nowOneByOneNum).getMac() + " 复位成功");
                        setNextDevice();
                    }

                    @Override
                    public void onFail(int errorCode, String errorMsg, List<?> data) {
                        LogUtils.d("Tam", devices.get(nowOneByOneNum).getMac() + " 复位失败");
                        // The device is recorded before setNextDevice increments the index, so the
                        // failed device is stored and not the next one.
                        failDealDevices.add(devices.get(nowOneByOneNum));
                        setNextDevice();
                    }

                    // Advances the pass. It is reached from every result path, including a failed
                    // connect, so each device is counted exactly once whether it succeeds or
                    // fails.
                    private void setNextDevice() {
                        nowOneByOneNum++;
                        // With 3 devices, the third result moves the index to 3, the check fails
                        // and the else branch ends the pass.
                        if (nowOneByOneNum < devices.size()) {
                            Intent intent2 = new Intent("progress_detail");
                            intent2.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), nowOneByOneNum + 1, devices.size()));
                            BroadCastManager.getInstance().sendBroadCast(intent2);
                            LogUtils.d("Tam", "all (step " + (nowOneByOneNum + 1) + " of " + devices.size() + ")");
                            // Each later device is checked by type again. Passing this as the
                            // callback sends its result back into the same onSuccess/onFail, which
                            // keeps the chain going.
                            if (devices.get(nowOneByOneNum) instanceof Panel) {
                                devices.get(nowOneByOneNum).DELETE(this, false);
                            } else if (OPGATTAdapter.getInstance().getConnectState() == 1) {
                                //已连接直接复位
                                devices.get(nowOneByOneNum).sendReset(0, this, false);
                            } else {
                                //未连接 连接后再复位
                                IMsgCallBack thisCallBack = this;
                                // Callback for the connection only. On success it issues the reset
                                // with the outer callback, so the reset result advances the pass.
                                // On failure it records the current device and moves on without a
                                // reset.
                                IMsgCallBack connectCallBack = new IMsgCallBack() {
                                    @Override
                                    public void onSuccess(int msgId, String version, List<?> datas) {
                                        devices.get(nowOneByOneNum).sendReset(0, thisCallBack, false);
                                    }

                                    @Override
                                    public void onFail(int errorCode, String errorMsg, List<?> data) {
                                        LogUtils.d("Tam", devices.get(nowOneByOneNum).getMac() + " 复位失败");
                                        failDealDevices.add(devices.get(nowOneByOneNum));
                                        setNextDevice();
                                    }
                                };
                                // Registered both as the top callback under 35 and as the
                                // scan-and-connect callback. The 10000 and 3 fill the slots that
                                // the other methods name scanTime and maxTryTime.
                                OPGATTAdapter.getInstance().setTopCallBack(35, connectCallBack);
                                OPScanAdapter.getInstance().beginScanAndConnect(true, connectCallBack, 10000, 3);
                            }
                        } else {
                            //全部处理完 刷新数据后汇总结果
                            BusinessManager.getInstance().updateAllDatas(new IHttpCallBack() {
                                // Both refresh outcomes lead to finalCheck, so a failed refresh
                                // does not change the result of the pass.
                                @Override
                                public void onSuccess(JSONObject object, String s) {
                                    finalCheck();
                                }

                                @Override
                                public void onFail(int errorCode, String errorMsg) {
                                    finalCheck();
                                }
                            });
                        }
                    }

                    // Waits 500 ms on the calling thread, clears the target to -1, then reports.
                    // It returns success with the original list when nothing failed, or failure
                    // with 901 and the failed devices. Example: 4 devices with 1 failure give
                    // onFail(901, null, [that device]).
                    private void finalCheck() {
                        try {
                            // The interrupt is only printed; the summary is reported either way.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The callBack null checks let a pass run with no listener; the result is
                        // then only logged.
                        if (failDealDevices.size() == 0) {
                            LogUtils.d("Tam", "删除" + devices.size() + "个设备成功");
                            BusinessManager.this.setCurrentTarget(-1);
                            if (callBack != null)
                                callBack.onSuccess(200, null, devices);
                        } else {
                            LogUtils.d("Tam", failDealDevices.size() + "个设备删除失败");
                            BusinessManager.this.setCurrentTarget(-1);
                            if (callBack != null)
                                callBack.onFail(901, null, failDealDevices);
                        }
                    }
                }, false);
            } else {
                //面板设备删除
                devices.get(nowOneByOneNum).DELETE(new IMsgCallBack() {
                    // Callback for a pass whose first device is a panel. Its steps match the
                    // non-panel callback above, except for how the pass ends.
                    @Override
                    public void onSuccess(int msgId, String version, List<?> datas) {
                        LogUtils.d("Tam", devices.get(nowOneByOneNum).getMac() + " 复位成功");
                        setNextDevice();
                    }

                    @Override
                    public void onFail(int errorCode, String errorMsg, List<?> data) {
                        LogUtils.d("Tam", devices.get(nowOneByOneNum).getMac() + " 复位失败");
                        failDealDevices.add(devices.get(nowOneByOneNum));
                        setNextDevice();
                    }

                    // Same stepping as the other setNextDevice: advance, broadcast progress, then
                    // delete, reset or connect-then-reset by device type and connect state.
                    private void setNextDevice() {
                        nowOneByOneNum++;
                        if (nowOneByOneNum < devices.size()) {
                            Intent intent2 = new Intent("progress_detail");
                            intent2.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), nowOneByOneNum + 1, devices.size()));
                            BroadCastManager.getInstance().sendBroadCast(intent2);
                            LogUtils.d("Tam", "all (step " + (nowOneByOneNum + 1) + " of " + devices.size() + ")");
                            // Panels are deleted rather than reset, and with no connection check,
                            // in both callbacks.
                            if (devices.get(nowOneByOneNum) instanceof Panel) {
                                devices.get(nowOneByOneNum).DELETE(this, false);
                            } else if (OPGATTAdapter.getInstance().getConnectState() == 1) {
                                //已连接直接复位
                                devices.get(nowOneByOneNum).sendReset(0, this, false);
                            } else {
                                //未连接 连接后再复位
                                IMsgCallBack thisCallBack = this;
                                IMsgCallBack connectCallBack = new IMsgCallBack() {
                                    @Override
                                    public void onSuccess(int msgId, String version, List<?> datas) {
                                        devices.get(nowOneByOneNum).sendReset(0, thisCallBack, false);
                                    }

                                    @Override
                                    public void onFail(int errorCode, String errorMsg, List<?> data) {
                                        LogUtils.d("Tam", devices.get(nowOneByOneNum).getMac() + " 复位失败");
                                        failDealDevices.add(devices.get(nowOneByOneNum));
                                        setNextDevice();
                                    }
                                };
                                OPGATTAdapter.getInstance().setTopCallBack(35, connectCallBack);
                                OPScanAdapter.getInstance().beginScanAndConnect(true, connectCallBack, 10000, 3);
                            }
                        } else {
                            // Unlike the non-panel pass, there is no updateAllDatas refresh before
                            // the summary.
                            finalCheck();
                        }
                    }

                    // Same summary as the other finalCheck: a 500 ms wait, target set to -1, then
                    // onSuccess with all devices or onFail 901 with the failures.
                    private void finalCheck() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (failDealDevices.size() == 0) {
                            LogUtils.d("Tam", "删除" + devices.size() + "个设备成功");
                            BusinessManager.this.setCurrentTarget(-1);
                            if (callBack != null)
                                callBack.onSuccess(200, null, devices);
                        } else {
                            LogUtils.d("Tam", failDealDevices.size() + "个设备删除失败");
                            BusinessManager.this.setCurrentTarget(-1);
                            if (callBack != null)
                                callBack.onFail(901, null, failDealDevices);
                        }
                    }
                }, false);
            }
        } else {
            // Empty list: no progress broadcast and no Bluetooth work. The target is cleared and
            // the same empty list is reported as success.
            setCurrentTarget(-1);
            if (callBack != null)
                callBack.onSuccess(200, null, devices);
        }
    }

    /**
     * Stops any scan and drops the connection, then scans with false as the first argument, where
     * every other operation here passes true. On success it copies signal strength from scan
     * results into the cached BLE list. The scan's failure callback is empty, so callBack is only
     * ever called on success.
     */
    public void refreshDevicesRssi(IMsgCallBack callBack) {
        OPGATTAdapter.getInstance().setTopCallBack(36, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(36);
        //断开蓝牙连接 停止蓝牙扫描
        OPScanAdapter.getInstance().stopBleScan();
        // Starting from a disconnected, non-scanning state makes the new scan begin cleanly.
        OPGATTAdapter.getInstance().disConnect();

        //开始扫描
        int scanTime = 10000;
        int maxTryTime = 3;
        OPScanAdapter.getInstance().beginScanAndConnect(false, new IMsgCallBack() {
            @Override
            public void onSuccess(int msgId, String version, List<?> datas) {
                // The cached list from DeviceManager is updated in place, item by item; the scan
                // results themselves are not stored.
                List<BaseControlDevice> devices = DeviceManager.getInstance().getBleList(false);
                for (int i = 0; i < devices.size(); i++) {
                    for (int j = 0; j < datas.size(); j++) {
                        // Every scan result is cast to BridgeDevice, so a result of any other type
                        // would throw ClassCastException.
                        BridgeDevice device = (BridgeDevice) datas.get(j);
                        // MACs match without regard to case. Every cached device is compared with
                        // every result, so 5 cached and 2 scanned cost 10 comparisons. If a MAC
                        // appears twice in the results, the later result's RSSI is the one kept.
                        if (devices.get(i).getMac().equalsIgnoreCase(device.getMac())) {
                            //更新设备列表
                            devices.get(i).setRssi(device.getRssi());
                            DeviceManager.getInstance().updateBleListItem(devices.get(i));
                        }
                    }
                }
                // No data is returned; callers read the updated values from DeviceManager.
                callBack.onSuccess(200, null, null);
            }

            @Override
            public void onFail(int errorCode, String errorMsg, List<?> data) {
            }
        }, scanTime, maxTryTime);
    }

    /**
     * Runs the guard chain used by every motor command here. Scan state 1 fails with 903, and
     * connect state 0 fails with 903. Any other state except 1 scans, connects and then sends.
     * State 1 sends at once. After sending, callBack gets onSuccess straight away: 200 when
     * already connected, or the connect result's values after connecting. callBack is also passed
     * to the motor call itself.
     */
    public void curtainRunPercent(int persent, LightCurtainMotor motor, IMsgCallBack callBack) {
        OPGATTAdapter.getInstance().setTopCallBack(37, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(37);
        // The password is reloaded from SPUtils under "newpwd" before every command, so a stored
        // change takes effect on the next call.
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        // The scan check comes first, so a running scan rejects the call even when the connection
        // is already up.
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //当前正在扫描 不允许进行本次操作
            if (callBack != null)
                callBack.onFail(903, null, null);
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                //当前正在连接断开 不允许进行本次操作
                if (callBack != null)
                    callBack.onFail(903, null, null);
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() != 1) {
                    //未连接 连接并操作
                    //开始扫描
                    int scanTime = 10000;
                    int maxTryTime = 3;
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int msgId, String version, List<?> datas) {
                            // The motor command goes out only after the connect callback reports
                            // success. A connection failure is passed to callBack unchanged.
                            motor.sendRunPersent(persent, callBack);
                            if (callBack != null)
                                callBack.onSuccess(msgId, version, datas);
                        }

                        @Override
                        public void onFail(int errorCode, String errorMsg, List<?> data) {
                            callBack.onFail(errorCode, errorMsg, data);
                        }
                    }, scanTime, maxTryTime);
                } else {
                    //已连接直接操作
                    motor.sendRunPersent(persent, callBack);
                    // This success comes from this method right after the command is issued, not
                    // from the motor's reply.
                    if (callBack != null)
                        callBack.onSuccess(200, null, null);
                }
            }
        }
    }

    /**
     * Same guard chain and connect path as curtainRunPercent, but it sends a stop. It registers
     * under 37, the same target as curtainRunPercent.
     */
    public void curtainStop(LightCurtainMotor motor, IMsgCallBack callBack) {
        OPGATTAdapter.getInstance().setTopCallBack(37, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(37);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //当前正在扫描 不允许进行本次操作
            if (callBack != null)
                callBack.onFail(903, null, null);
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                //当前正在连接断开 不允许进行本次操作
                if (callBack != null)
                    callBack.onFail(903, null, null);
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() != 1) {
                    //未连接 连接并操作
                    //开始扫描
                    int scanTime = 10000;
                    int maxTryTime = 3;
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int msgId, String version, List<?> datas) {
                            motor.sendMotorStop(callBack);
                            if (callBack != null)
                                callBack.onSuccess(msgId, version, datas);
                        }

                        @Override
                        public void onFail(int errorCode, String errorMsg, List<?> data) {
                            callBack.onFail(errorCode, errorMsg, data);
                        }
                    }, scanTime, maxTryTime);
                } else {
                    //已连接直接操作
                    motor.sendMotorStop(callBack);
                    if (callBack != null)
                        callBack.onSuccess(200, null, null);
                }
            }
        }
    }

    /**
     * Same flow as curtainRunPercent for a shutter motor: it sends the given angle and registers
     * under 38.
     */
    public void shutterAngle(int angle, LightCurtainMotorShutter motor, IMsgCallBack callBack) {
        OPGATTAdapter.getInstance().setTopCallBack(38, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(38);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //当前正在扫描 不允许进行本次操作
            if (callBack != null)
                callBack.onFail(903, null, null);
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                //当前正在连接断开 不允许进行本次操作
                if (callBack != null)
                    callBack.onFail(903, null, null);
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() != 1) {
                    //未连接 连接并操作
                    //开始扫描
                    int scanTime = 10000;
                    int maxTryTime = 3;
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int msgId, String version, List<?> datas) {
                            motor.sendShutterAngle(angle, callBack);
                            if (callBack != null)
                                callBack.onSuccess(msgId, version, datas);
                        }

                        @Override
                        public void onFail(int errorCode, String errorMsg, List<?> data) {
                            callBack.onFail(errorCode, errorMsg, data);
                        }
                    }, scanTime, maxTryTime);
                } else {
                    //已连接直接操作
                    motor.sendShutterAngle(angle, callBack);
                    if (callBack != null)
                        callBack.onSuccess(200, null, null);
                }
            }
        }
    }

    /**
     * Same flow as curtainRunPercent: it sends a drag force and registers under 39.
     */
    public void curtainForce(int force, LightCurtainMotor motor, IMsgCallBack callBack) {
        OPGATTAdapter.getInstance().setTopCallBack(39, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(39);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //当前正在扫描 不允许进行本次操作
            if (callBack != null)
                callBack.onFail(903, null, null);
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                //当前正在连接断开 不允许进行本次操作
                if (callBack != null)
                    callBack.onFail(903, null, null);
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() != 1) {
                    //未连接 连接并操作
                    //开始扫描
                    int scanTime = 10000;
                    int maxTryTime = 3;
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int msgId, String version, List<?> datas) {
                            motor.sendDragForce(force, callBack);
                            if (callBack != null)
                                callBack.onSuccess(msgId, version, datas);
                        }

                        @Override
                        public void onFail(int errorCode, String errorMsg, List<?> data) {
                            callBack.onFail(errorCode, errorMsg, data);
                        }
                    }, scanTime, maxTryTime);
                } else {
                    //已连接直接操作
                    motor.sendDragForce(force, callBack);
                    if (callBack != null)
                        callBack.onSuccess(200, null, null);
                }
            }
        }
    }

    /**
     * Sends one percent to each motor in list order, 500 ms apart, on the thread that runs the
     * loop. It broadcasts progress after each send and stops early if the stop flag is set.
     * Example: with 3 motors it sends, broadcasts 1 of 3, waits, and so on to 3 of 3 and a last
     * wait, about 1.5 s in all, then calls onSuccess once.
     */
    public void curtainRunPercentOneByOne(List<LightCurtainMotor> motors, int persent, IMsgCallBack callBack) {
        // Clearing the flag first stops a stop request from an earlier run from ending this run
        // after the first motor.
        OPGATTAdapter.getInstance().setStopSendCommandOneByOne(false);
        OPGATTAdapter.getInstance().setTopCallBack(40, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(40);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //当前正在扫描 不允许进行本次操作
            if (callBack != null)
                callBack.onFail(903, null, null);
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                //当前正在连接断开 不允许进行本次操作
                if (callBack != null)
                    callBack.onFail(903, null, null);
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() != 1) {
                    //未连接 连接并操作
                    //开始扫描
                    int scanTime = 10000;
                    int maxTryTime = 3;
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int msgId, String version, List<?> datas) {
                            // The loop runs inside the connect callback, so its waits block
                            // whichever thread delivers that callback.
                            for (int i = 0; i < motors.size(); i++) {
                                LightCurtainMotor motor = motors.get(i);
                                // A null callback means each motor's own reply goes unheard; only
                                // the summary at the end reaches the caller.
                                motor.sendRunPersent(persent, null);
                                Intent intent = new Intent("progress_detail");
                                intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), i + 1, motors.size()));
                                BroadCastManager.getInstance().sendBroadCast(intent);

                                // The flag is checked after the send and broadcast, so the current
                                // motor always gets its command; breaking here skips that motor's
                                // wait.
                                if (OPGATTAdapter.getInstance().isStopSendCommandOneByOne()) {
                                    break;
                                }
                                // Commands are paced 500 ms apart, and the wait also runs after
                                // the last motor.
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Success is reported even when the loop broke early on the stop flag.
                            if (callBack != null)
                                callBack.onSuccess(msgId, version, datas);
                        }

                        @Override
                        public void onFail(int errorCode, String errorMsg, List<?> data) {
                            callBack.onFail(errorCode, errorMsg, data);
                        }
                    }, scanTime, maxTryTime);
                } else {
                    //已连接直接操作
                    for (int i = 0; i < motors.size(); i++) {
                        // The already-connected path is the same loop, run on the caller's thread.
                        LightCurtainMotor motor = motors.get(i);
                        motor.sendRunPersent(persent, null);
                        Intent intent = new Intent("progress_detail");
                        intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), i + 1, motors.size()));
                        BroadCastManager.getInstance().sendBroadCast(intent);
                        // A stop set during motor 2 of 4 ends the loop after motor 2's command;
                        // motors 3 and 4 get nothing.
                        if (OPGATTAdapter.getInstance().isStopSendCommandOneByOne()) {
                            break;
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reports 200 with no data, whether or not the loop ran through the whole
                    // list.
                    if (callBack != null)
                        callBack.onSuccess(200, null, null);
                }
            }
        }
    }

    /**
     * Same flow as curtainRunPercentOneByOne, sending one angle to each shutter motor and
     * registering under 41.
     */
    public void curtainShutterAngleOneByOne(List<LightCurtainMotorShutter> motors, int angle, IMsgCallBack callBack) {
        // Cleared so that a stale stop request does not cut this run short.
        OPGATTAdapter.getInstance().setStopSendCommandOneByOne(false);
        OPGATTAdapter.getInstance().setTopCallBack(41, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(41);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //当前正在扫描 不允许进行本次操作
            if (callBack != null)
                callBack.onFail(903, null, null);
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                //当前正在连接断开 不允许进行本次操作
                if (callBack != null)
                    callBack.onFail(903, null, null);
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() != 1) {
                    //未连接 连接并操作
                    //开始扫描
                    int scanTime = 10000;
                    int maxTryTime = 3;
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int msgId, String version, List<?> datas) {
                            // The loop runs inside the connect callback, 500 ms per motor, with
                            // null callbacks on each send.
                            for (int i = 0; i < motors.size(); i++) {
                                LightCurtainMotorShutter motor = motors.get(i);
                                motor.sendShutterAngle(angle, null);
                                Intent intent = new Intent("progress_detail");
                                intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), i + 1, motors.size()));
                                BroadCastManager.getInstance().sendBroadCast(intent);
                                // The check after the send means the motor just addressed always
                                // gets its angle before a stop takes effect.
                                if (OPGATTAdapter.getInstance().isStopSendCommandOneByOne()) {
                                    break;
                                }
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (callBack != null)
                                callBack.onSuccess(msgId, version, datas);
                        }

                        @Override
                        public void onFail(int errorCode, String errorMsg, List<?> data) {
                            callBack.onFail(errorCode, errorMsg, data);
                        }
                    }, scanTime, maxTryTime);
                } else {
                    //已连接直接操作
                    for (int i = 0; i < motors.size(); i++) {
                        // The already-connected path uses the same pacing, progress broadcast and
                        // stop check as the connect path.
                        LightCurtainMotorShutter motor = motors.get(i);
                        motor.sendShutterAngle(angle, null);
                        Intent intent = new Intent("progress_detail");
                        intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), i + 1, motors.size()));
                        BroadCastManager.getInstance().sendBroadCast(intent);
                        if (OPGATTAdapter.getInstance().isStopSendCommandOneByOne()) {
                            break;
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // One summary success, reported even after an early stop.
                    if (callBack != null)
                        callBack.onSuccess(200, null, null);
                }
            }
        }
    }
}
