/*
 * Sends single BLE commands from the app to lights and sensors over one gateway connection. Each
 * public method registers its callback with OPGATTAdapter under a fixed target code, records the
 * same code as the current target and loads a password. It then checks OPScanAdapter and
 * OPGATTAdapter: a running scan or a connection in progress ends at once with 903, an open link
 * sends the command directly, and any other state first scans and connects, then sends. Device
 * failures reach the caller as 901 with no data, while scan-and-connect failures pass their own
 * code through. The sensor delay batch keeps its position and failure count in instance fields, so
 * overlapping batches would overwrite each other.
 */
package com.ixvizo.sdk.manger;

import android.content.Intent;
import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMethod_GradualChange;
import com.ixvizo.sdk.bleinterface.IMethod_Report_Lux;
import com.ixvizo.sdk.bleinterface.IMethod_Report_TempHumidty;
import com.ixvizo.sdk.bleinterface.IMethod_Sensor;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.device.BaseBLEDevice;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.BridgeDevice;
import com.ixvizo.sdk.device.Light;
import com.ixvizo.sdk.device.Sensor;
import com.ixvizo.sdk.device.SensorDaylightCO2;
import com.ixvizo.sdk.device.SensorDaylightPM25;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SPUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Each request writes the shared netType field and the current target before any check runs, so
 * the most recent request decides both values.
 */
public class BusinessManager {
    /**
     * Password used by sendReboot whenever its type is not 1. The field is public, static and not
     * final, so any code can replace it before a reboot is sent.
     */
    public static String PSD_DEFAULT = "0G4V";

    /**
     * Zero-based index of the sensor the delay batch is handling. It is set to 0 when a batch
     * starts and advanced in nextTest.
     */
    private int curDeviceNum = 0;

    /**
     * Counts failed sends in the delay batch, and the batch retries while it stays below 3. It is
     * set to 0 when a batch starts.
     */
    private int curFailTimes;

    /**
     * Channel selector written by every request. sendReboot reads it to choose between the saved
     * password (1) and PSD_DEFAULT (any other value); the other methods fix it at 1.
     */
    private int netType;

    /**
     * 渐变机开关
     */
    public void sendGradualChangeEnable(BaseControlDevice baseDevice, boolean enable, IMsgCallBack iMsgCallBack) {
        // The cast throws ClassCastException before any adapter or target state is touched if the
        // device does not implement IMethod_GradualChange.
        IMethod_GradualChange device = (IMethod_GradualChange) baseDevice;
        // Target code 42 is used both as the key for the top callback and as the current target,
        // so the two numbers must change together.
        OPGATTAdapter.getInstance().setTopCallBack(42, iMsgCallBack);
        netType = 1;//只走蓝牙通道
        BusinessManager.getInstance().setCurrentTarget(42);
        // The password saved under "newpwd" is loaded through SPUtils before any command goes out,
        // so it is in place whichever connection path runs.
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        // A running scan (state 1) makes the request fail with 903 rather than be queued. Nothing
        // is sent and no retry is made.
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //正在扫描中
            if (iMsgCallBack != null) {
                iMsgCallBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                //正在连接网关
                if (iMsgCallBack != null) {
                    iMsgCallBack.onFail(903, null, null);
                }
            } else {
                // Any connect state other than 0 or 1 falls through to the scan-and-connect branch
                // below.
                if (OPGATTAdapter.getInstance().getConnectState() == 1) {
                    //已经连上网关
                    device.sendGradualChangeEnable(enable, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            // On success the device's code, message and data are forwarded
                            // unchanged.
                            iMsgCallBack.onSuccess(code, msg, data);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            // Every device-side failure becomes 901 with no message or data, so
                            // the device's own code never reaches the caller.
                            iMsgCallBack.onFail(901, null, null);
                        }
                    });
                } else {
                    //去连接网关
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            // This runs only after beginScanAndConnect reports success, so the
                            // command goes over the newly opened link. Its reply is mapped the
                            // same way as on the connected path.
                            device.sendGradualChangeEnable(enable, new IMsgCallBack() {
                                @Override
                                public void onSuccess(int code, String msg, List<?> data) {
                                    iMsgCallBack.onSuccess(code, msg, data);
                                }

                                @Override
                                public void onFail(int code, String msg, List<?> data) {
                                    iMsgCallBack.onFail(901, null, null);
                                }
                            });
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            // A scan or connect failure keeps its own code, message and data,
                            // unlike command failures, which become 901.
                            iMsgCallBack.onFail(code, msg, data);
                        }
                    }, 10000, 0x03);
                }
            }
        }
    }


    /**
     * 发送渐变机灯珠间切换的时间
     */
    public void sendGradualChangeTime(BaseControlDevice baseDevice, int gradualChangeTime, IMsgCallBack iMsgCallBack) {
        // Same flow as sendGradualChangeEnable, but under target code 43 and carrying a time value
        // instead of an on/off flag. The cast has the same precondition.
        IMethod_GradualChange device = (IMethod_GradualChange) baseDevice;
        OPGATTAdapter.getInstance().setTopCallBack(43, iMsgCallBack);
        netType = 1;//只走蓝牙通道
        // The current target must match the code passed to setTopCallBack above, here 43.
        BusinessManager.getInstance().setCurrentTarget(43);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //正在扫描中
            if (iMsgCallBack != null) {
                iMsgCallBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                //正在连接网关
                if (iMsgCallBack != null) {
                    iMsgCallBack.onFail(903, null, null);
                }
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() == 1) {
                    //已经连上网关
                    device.sendGradualChangeTime(gradualChangeTime, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            iMsgCallBack.onSuccess(code, msg, data);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            // As on the enable path, any device failure is reported as 901 with
                            // null message and data.
                            iMsgCallBack.onFail(901, null, null);
                        }
                    });
                } else {
                    //去连接网关
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            device.sendGradualChangeTime(gradualChangeTime, new IMsgCallBack() {
                                @Override
                                public void onSuccess(int code, String msg, List<?> data) {
                                    iMsgCallBack.onSuccess(code, msg, data);
                                }

                                @Override
                                public void onFail(int code, String msg, List<?> data) {
                                    iMsgCallBack.onFail(901, null, null);
                                }
                            });
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            // The connect failure is passed through unchanged, so the caller can
                            // tell a link problem from a device refusal by code.
                            iMsgCallBack.onFail(code, msg, data);
                        }
                    }, 10000, 0x03);
                }
            }
        }

    }


    /**
     * 重启设备
     *
     * @param type  蓝牙或者wifi
     * @param target 要重启的目标设备
     * @param callBack
     */
    public void sendReboot(int type, BaseBLEDevice target, IMsgCallBack callBack) {
        // Target 45 is set first and then read back through getCurrentTarget, so the top callback
        // is keyed with whatever the current target holds after the set.
        BusinessManager.getInstance().setCurrentTarget(45);
        OPGATTAdapter.getInstance().setTopCallBack(BusinessManager.getInstance().getCurrentTarget(), callBack);
        // Unlike the other requests, the channel comes from the caller instead of being fixed at
        // 1.
        netType = type;

        // A type of 1 uses the saved password. Any other value, for example 2, uses PSD_DEFAULT.
        if (netType == 1) {
            BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        } else {
            BusinessManager.getInstance().setPsd(PSD_DEFAULT);
        }
        // The refusal rules match the other requests: a scan or a connection in progress gives 903
        // and sends nothing.
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //正在扫描中
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                //正在连接网关
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() == 1) {
                    //已经连上网关
                    if (target instanceof BaseControlDevice) {
                        ((BaseControlDevice) target).sendReboot();
                    } else if (target instanceof BridgeDevice) {
                        ((BridgeDevice) target).sendRebootOneDevice();
                    }
                    // 200 is reported right after the reboot command is issued, with no reply from
                    // the device awaited. A target that is neither a BaseControlDevice nor a
                    // BridgeDevice sends nothing but still gets 200.
                    callBack.onSuccess(200, null, null);
                } else {
                    //去连接网关
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            // After connecting, the same type dispatch runs. The connect result's
                            // code, message and data are passed to onSuccess instead of a fixed
                            // 200.
                            if (target instanceof BaseControlDevice) {
                                ((BaseControlDevice) target).sendReboot();
                            } else if (target instanceof BridgeDevice) {
                                ((BridgeDevice) target).sendRebootOneDevice();
                            }
                            callBack.onSuccess(code, msg, data);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            // A connect failure is reported with its own values and no reboot is
                            // sent.
                            callBack.onFail(code, msg, data);
                        }
                    }, 10000, 0x03);
                }
            }
        }
    }


    /**
     * 传入多个设备进行延时设置
     *
     * @param callBack
     * @param delayTime 延时时间
     */
    public void sendSensorDelayTimeChangeOneByOne(List<Sensor> sensors, final int delayTime, IMsgCallBack callBack) {
        // Unlike the single-device requests, every early exit here resets the current target to
        // -1, so a refused batch does not leave code 46 set.
        OPGATTAdapter.getInstance().setTopCallBack(46, callBack);
        netType = 1;//只走蓝牙通道
        BusinessManager.getInstance().setCurrentTarget(46);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            // The target is cleared before reporting, so the 903 the caller sees comes with no
            // active target.
            setCurrentTarget(-1);
            //正在扫描中
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                setCurrentTarget(-1);
                //正在连接网关
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() == 1) {
                    //已经连上网关
                    doSensorDelayTimeChangeOneByOne(sensors, delayTime, callBack);
                } else {
                    // Before scanning, the GATT connect state type is set to 2 and the existing
                    // link is dropped, so the scan starts from a disconnected adapter. The other
                    // requests skip this step.
                    OPGATTAdapter.getInstance().setGattConnectStateType(2);
                    OPGATTAdapter.getInstance().disConnect();
                    //去连接网关
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            // Batch work starts only once the connection succeeds, through the
                            // same helper as the already-connected path.
                            doSensorDelayTimeChangeOneByOne(sensors, delayTime, callBack);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            // On connect failure the target is cleared and the failure is passed
                            // through unchanged.
                            setCurrentTarget(-1);
                            if (callBack != null) {
                                callBack.onFail(code, msg, data);
                            }
                        }
                    }, 10000, 0x03);
                }
            }
        }
    }

    private void doSensorDelayTimeChangeOneByOne(List<Sensor> sensors, final int delayTime, IMsgCallBack callBack) {
        // A connected device from DeviceManager is required. Without one the batch ends at once
        // with 903 and the target cleared.
        if (DeviceManager.getInstance().getConnectDevice() != null) {
            // A null or empty list is not an error: it reports 200 without sending anything or
            // broadcasting progress.
            if (sensors != null && sensors.size() != 0) {
                // Sensors given up on are collected here and handed to onFail as the data list
                // when the batch ends.
                List<Sensor> failLightList = new ArrayList<>();
                curFailTimes = 0;
                curDeviceNum = 0;
                // Progress is broadcast before each send, giving the 1-based position and the
                // total. For three sensors the first message carries 1 and 3.
                Intent sendBroadcast = new Intent("progress_detail");
                sendBroadcast.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), curDeviceNum + 1, sensors.size()));
                BroadCastManager.getInstance().sendBroadCast(sendBroadcast);
                LogUtils.d("Jas", String.format(BLEApplication.getInstance().getString(R.string.step), curDeviceNum + 1, sensors.size()));
                ((IMethod_Sensor) sensors.get(curDeviceNum)).sendPirSensorDelayTime(0, delayTime, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String msg, List<?> data) {
                        nextTest();
                    }

                    private void nextTest() {
                        // The index is advanced before the bounds check. With three sensors,
                        // indexes 0, 1 and 2 are sent, and the call that reaches 3 ends the batch.
                        curDeviceNum += 1;
                        if (curDeviceNum < sensors.size()) {
                            Intent sendBroadcast = new Intent("progress_detail");
                            sendBroadcast.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), curDeviceNum + 1, sensors.size()));
                            LogUtils.d("Jas", String.format(BLEApplication.getInstance().getString(R.string.step), curDeviceNum + 1, sensors.size()));
                            BroadCastManager.getInstance().sendBroadCast(sendBroadcast);
                            try {
                                // A 320 ms pause comes before each following send. The sleep
                                // blocks the thread that delivered the callback.
                                Thread.sleep(320);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Passing this keeps the chain going, because the same callback
                            // decides what happens after the next sensor answers.
                            sensors.get(curDeviceNum).sendPirSensorDelayTime(0, delayTime, this);
                        } else {
                            // At the end of the list the target is cleared, then 200 is reported
                            // if no sensor failed, otherwise 901 with the failed sensors as data.
                            setCurrentTarget(-1);
                            if (failLightList.size() == 0) {
                                callBack.onSuccess(200, null, null);
                            } else {
                                //某些设备响应不了
                                callBack.onFail(901, null, failLightList);
                            }
                        }
                    }

                    @Override
                    public void onFail(int code, String msg, List<?> data) {
                        // Trace from a count of 0: the current sensor is resent after failures 1
                        // and 2. At failure 3 it is added to failLightList and nextTest moves on.
                        curFailTimes += 1;
                        if (curFailTimes < 3) {
                            try {
                                // The same 320 ms gap is kept before a retry as before a new
                                // sensor.
                                Thread.sleep(320);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            sensors.get(curDeviceNum).sendPirSensorDelayTime(0, delayTime, this);
                        } else {
                            setCurrentTarget(-1);
                            // The sensor is taken from curDeviceNum before nextTest advances the
                            // index, so the failed sensor is the one recorded.
                            Sensor sensor = sensors.get(curDeviceNum);
                            failLightList.add(sensor);
                            nextTest();
                        }
                    }
                });
            } else {
                // An empty or null list still completes the batch as a success with code 200.
                callBack.onSuccess(200, null, null);
            }
        } else {
            // Clearing the target here mirrors the early exits in
            // sendSensorDelayTimeChangeOneByOne.
            setCurrentTarget(-1);
            callBack.onFail(903, null, null);
        }

    }


    ////////////////////////////////启动待机/////////////////////////////////////////

    public void setStartUpLevelForLight(Light light, int starupType, int StartupBrightness, int StartupCCT, int StartupR, int StartupG, int StartupB, IMsgCallBack callBack) {
        // Same connect-then-send flow under target code 47. netType is fixed at 1 as in the other
        // single-device requests.
        OPGATTAdapter.getInstance().setTopCallBack(47, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(47);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //正在扫描中
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                //正在连接网关
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() == 1) {
                    //已经连上网关
                    light.sendStartUp(starupType, StartupBrightness, StartupCCT, StartupR, StartupG, StartupB, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            callBack.onSuccess(code, msg, data);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            // Device failures become 901 with null message and data.
                            callBack.onFail(901, null, null);
                        }
                    });
                } else {
                    //去连接网关
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            // After a successful connect the same startup values are sent over the
                            // new link.
                            light.sendStartUp(starupType, StartupBrightness, StartupCCT, StartupR, StartupG, StartupB, new IMsgCallBack() {
                                @Override
                                public void onSuccess(int code, String msg, List<?> data) {
                                    callBack.onSuccess(code, msg, data);
                                }

                                @Override
                                public void onFail(int code, String msg, List<?> data) {
                                    callBack.onFail(901, null, null);
                                }
                            });
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            // A connect failure is passed through with its own code.
                            callBack.onFail(code, msg, data);
                        }
                    }, 10000, 0x03);
                }
            }
        }
    }

///////////////////////////////////////////////主动上报/////////////////////////////////////////

    //二氧化碳主动上报
    public void sendCO2ReportRules(SensorDaylightCO2 sensorDaylightCO2, int rule, IMsgCallBack callBack) {
        // Target code 48. Sets the CO2 report rule on a SensorDaylightCO2 and passes rule through
        // as given.
        OPGATTAdapter.getInstance().setTopCallBack(48, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(48);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //正在扫描中
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                //正在连接网关
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() == 1) {
                    //已经连上网关
                    sensorDaylightCO2.sendCO2ReportRules(rule, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            callBack.onSuccess(code, msg, data);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            callBack.onFail(901, null, null);
                        }
                    });
                } else {
                    //去连接网关
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            // Runs only after scan and connect succeed.
                            sensorDaylightCO2.sendCO2ReportRules(rule, new IMsgCallBack() {
                                @Override
                                public void onSuccess(int code, String msg, List<?> data) {
                                    callBack.onSuccess(code, msg, data);
                                }

                                @Override
                                public void onFail(int code, String msg, List<?> data) {
                                    callBack.onFail(901, null, null);
                                }
                            });
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            callBack.onFail(code, msg, data);
                        }
                    }, 10000, 0x03);
                }
            }
        }
    }
    //TVOC主动上报
    public void sendVOCReportRules(SensorDaylightCO2 sensorDaylightCO2, int rule, IMsgCallBack callBack) {
        // Target code 49. Also takes a SensorDaylightCO2 but calls sendVOCReportRules; every other
        // step mirrors sendCO2ReportRules.
        OPGATTAdapter.getInstance().setTopCallBack(49, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(49);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //正在扫描中
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                //正在连接网关
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() == 1) {
                    //已经连上网关
                    sensorDaylightCO2.sendVOCReportRules(rule, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            callBack.onSuccess(code, msg, data);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            callBack.onFail(901, null, null);
                        }
                    });
                } else {
                    //去连接网关
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            // Sent only once the new connection is up.
                            sensorDaylightCO2.sendVOCReportRules(rule, new IMsgCallBack() {
                                @Override
                                public void onSuccess(int code, String msg, List<?> data) {
                                    callBack.onSuccess(code, msg, data);
                                }

                                @Override
                                public void onFail(int code, String msg, List<?> data) {
                                    callBack.onFail(901, null, null);
                                }
                            });
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            callBack.onFail(code, msg, data);
                        }
                    }, 10000, 0x03);
                }
            }
        }
    }

    //PM25主动上报
    public void sendPM25ReportRules(SensorDaylightPM25 sensorDaylightPM25, int rule, IMsgCallBack callBack) {
        // Target code 50. Sends the rule to a SensorDaylightPM25 through the same busy check and
        // connect-then-send steps.
        OPGATTAdapter.getInstance().setTopCallBack(50, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(50);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //正在扫描中
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                //正在连接网关
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() == 1) {
                    //已经连上网关
                    sensorDaylightPM25.sendPM25ReportRules(rule, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            callBack.onSuccess(code, msg, data);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            callBack.onFail(901, null, null);
                        }
                    });
                } else {
                    //去连接网关
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            // Sent over the link opened by beginScanAndConnect.
                            sensorDaylightPM25.sendPM25ReportRules(rule, new IMsgCallBack() {
                                @Override
                                public void onSuccess(int code, String msg, List<?> data) {
                                    callBack.onSuccess(code, msg, data);
                                }

                                @Override
                                public void onFail(int code, String msg, List<?> data) {
                                    callBack.onFail(901, null, null);
                                }
                            });
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            callBack.onFail(code, msg, data);
                        }
                    }, 10000, 0x03);
                }
            }
        }
    }

    //温湿度主动上报
    public void sendTempHumidityReportRules(IMethod_Report_TempHumidty tempHumidty, int rule, IMsgCallBack callBack) {
        // Target code 51. Accepts any IMethod_Report_TempHumidty, so the check and send logic does
        // not depend on a concrete sensor class.
        OPGATTAdapter.getInstance().setTopCallBack(51, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(51);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //正在扫描中
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                //正在连接网关
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() == 1) {
                    //已经连上网关
                    tempHumidty.sendTempHumiReportRules(rule, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            callBack.onSuccess(code, msg, data);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            callBack.onFail(901, null, null);
                        }
                    });
                } else {
                    //去连接网关
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            // Sent only after the connection succeeds.
                            tempHumidty.sendTempHumiReportRules(rule, new IMsgCallBack() {
                                @Override
                                public void onSuccess(int code, String msg, List<?> data) {
                                    callBack.onSuccess(code, msg, data);
                                }

                                @Override
                                public void onFail(int code, String msg, List<?> data) {
                                    callBack.onFail(901, null, null);
                                }
                            });
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            callBack.onFail(code, msg, data);
                        }
                    }, 10000, 0x03);
                }
            }
        }
    }
    //光照度主动上报
    public void sendLuxReportRules(IMethod_Report_Lux lux, int rule, IMsgCallBack callBack) {
        // Target code 52. Accepts any IMethod_Report_Lux and follows the same busy check, connect
        // and send steps as the other report-rule requests.
        OPGATTAdapter.getInstance().setTopCallBack(52, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(52);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //正在扫描中
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                //正在连接网关
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() == 1) {
                    //已经连上网关
                    lux.sendLuxReportRules(rule, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            callBack.onSuccess(code, msg, data);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            callBack.onFail(901, null, null);
                        }
                    });
                } else {
                    //去连接网关
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            // Sent over the new link once scan and connect report success.
                            lux.sendLuxReportRules(rule, new IMsgCallBack() {
                                @Override
                                public void onSuccess(int code, String msg, List<?> data) {
                                    callBack.onSuccess(code, msg, data);
                                }

                                @Override
                                public void onFail(int code, String msg, List<?> data) {
                                    callBack.onFail(901, null, null);
                                }
                            });
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            // A scan or connect failure keeps its own code, message and data.
                            callBack.onFail(code, msg, data);
                        }
                    }, 10000, 0x03);
                }
            }
        }
    }


}
