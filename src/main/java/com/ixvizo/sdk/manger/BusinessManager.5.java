/*
 * Runs the app's BLE business flows over one shared scanner and GATT connection: a scan that logs
 * in and starts a brief search, a light's join or quit sequence for the current room, and one-shot
 * group, on/off and dimming commands. Each public entry point first records a target code (and
 * usually a top callback) on the adapters and sets the password. It then either sends on the
 * connection it already has, scans and connects before sending, or fails at once with code 903.
 * The join sequence is a chain of callbacks. Its position and retry count live in instance fields,
 * so each step continues from where the previous callback left them.
 */
package com.ixvizo.sdk.manger;

import android.content.Intent;
import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.Light;
import com.ixvizo.sdk.device.Panel;
import com.ixvizo.sdk.device.PanelEuScene;
import com.ixvizo.sdk.model.Button;
import com.ixvizo.sdk.model.DeviceIfttt;
import com.ixvizo.sdk.model.Room;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SPUtils;

import java.util.ArrayList;
import java.util.List;

public class BusinessManager {
    /**
     * Password that startBleScan passes to setPsd. The command methods below use the "newpwd"
     * value from SPUtils instead. It is public, static and not final, so other code can replace it
     * before a scan.
     */
    public  static String PSD_DEFAULT = "0G4V";

    /**
     * Set to 0 by startBleScan and to 1 by every direct command method below.
     */
    private int  netType;
    /**
     * Index into the current room's panel list during a join sequence. It is advanced only by the
     * add-group success callbacks in joinQuitLight.
     */
    private int currentPanelNum = 0;
    /**
     * Index into the current panel's command buttons. Only 0 and 1 occur: 0 means the panel's
     * first button group is still to be sent, 1 means it was sent and is awaiting its reply.
     */
    private int currentButtonNo = 0;

    /**
     * Starts a fresh scan that ends in a login. With isAutoConnect, the top callback is registered
     * under target 2, and a successful login leads to a brief search whose result goes to that
     * callback. Without it, the top callback is handed straight to the scan and receives the bare
     * scan/login result.
     */
    public void startBleScan(final IMsgCallBack topCallBack, boolean isAutoConnect) {
        // Connect state is forced to 0 before the disconnect below, so the adapter does not treat
        // the old link as usable while the new scan runs.
        OPGATTAdapter.getInstance().setConnectState(0);
        if (isAutoConnect) {
            OPGATTAdapter.getInstance().setTopCallBack(2, topCallBack);
        }
        // Marks this flow with netType 0; the direct command methods set 1.
        netType = 0;
        BusinessManager.getInstance().setCurrentTarget(2);
        LogUtils.d("Tavo", "老网密码：" + PSD_DEFAULT);
        BusinessManager.getInstance().setPsd(PSD_DEFAULT);
        OPGATTAdapter.getInstance().setGattConnectStateType(2);
        // Drops any current link so the following scan-and-connect logs in again, using
        // PSD_DEFAULT set just above.
        OPGATTAdapter.getInstance().disConnect();
        if (isAutoConnect) {
            OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> data) {
                    LogUtils.d("Tavo", "扫描后登录成功，开始概要搜索");
                    // Broadcasts the same log text as an intent with action "LOG_GET" and extra
                    // "log", so listeners on the broadcast manager can show it.
                    Intent intent = new Intent("LOG_GET");
                    intent.putExtra("log", "扫描后登录成功，开始概要搜索");
                    BroadCastManager.getInstance().sendBroadCast(intent);
                    LogUtils.d("tavo", "设备配网-1广播搜索设备数目：" + DeviceManager.getInstance().getScanList().size());
                    // The brief search runs on whatever device the scan connected to, and
                    // topCallBack gets its outcome rather than the login result.
                    DeviceManager.getInstance().getConnectDevice().briefSearch(topCallBack);
                }

                @Override
                public void onFail(int code, String msg, List<?> data) {
                    // On scan or login failure both the target and the business are cleared to -1
                    // before the caller hears of it, so later flows do not see a stale target 2.
                    BusinessManager.getInstance().setCurrentTarget(-1);
                    BusinessManager.getInstance().setCurrentBusiness(-1);
                    topCallBack.onFail(code, msg, data);
                }
            }, 10000, 3);
        } else {
            OPScanAdapter.getInstance().beginScanAndConnect(true, topCallBack, 10000, 3);
        }
    }

    /**
     * Adds a light to a group and to the room (joinQuit true), or resets it and removes it from
     * the room (joinQuit false). Every device step gets up to 3 attempts. Target 24 suppresses the
     * progress broadcasts and is left in place at the end; any other target is cleared to -1 when
     * the sequence finishes or gives up.
     */
    private void joinQuitLight(final boolean joinQuit, final BaseControlDevice device, final int groupType, final int gpno, final IMsgCallBack callBack) {
        if (joinQuit) {// 加组
            // With BLEApplication.mode 1, or a device that is not marked forgotten, the add-group
            // sequence starts at once. Otherwise the else branch first sends reset type 3 and
            // starts the same sequence only after that reset succeeds.
            if (BLEApplication.mode == 1 || !device.isForgetDevice()) { //老设备，不需要先复位
                LogUtils.d("Tavo", "老设备，直接加入房间");
                // The panels come from the current room, and each is later cast to Panel. Total
                // progress steps are panels.size() + 1: one for the room group gpno, then one for
                // each panel's first button group.
                final List panels = AreaManager.getInstance().getCurrentRoom().REFRESH_DATA(PanelEuScene.class);
                if (getInstance().getCurrentTarget() != 24) {
                    Intent intent = new Intent("progress_detail");
                    // The step text is built from the R.string.step format with the step number
                    // and the total. For 2 panels the first message counts step 1 of 3.
                    intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), 1, panels.size() + 1));
                    BroadCastManager.getInstance().sendBroadCast(intent);
                    LogUtils.d("Tavo", "(step " + 1 + " of " + (panels.size() + 1) + ")");
                }
                // The anonymous callback created here is passed again (as this) for every
                // button-group send, so a single onSuccess drives the whole walk over the panels.
                device.sendAddGroup(gpno, groupType, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String msg, List<?> data) {
                        // The shared retry counter is cleared on every success, so each send gets
                        // its own three attempts.
                        lightJoinQuitGroupRetryTimes = 0;
                        try {
                            // Waits 320 ms on the callback thread before the next send, so
                            // consecutive group commands are at least that far apart.
                            Thread.sleep(320);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Trace for 2 panels: the gpno reply arrives with panel 0 and button 0, so
                        // panel 0's button group is sent as step 2 of 3. Its reply takes the else
                        // branch, which saves its ifttt and moves to panel 1, where step 3 of 3 is
                        // sent. The last reply moves to panel 2, which ends in JOIN_ROOM.
                        if (currentPanelNum < panels.size()) {
                            List<Button> buttonList = ((Panel) panels.get(currentPanelNum)).getCommandButtons();
                            // Only button index 0 of each panel is ever sent. After
                            // currentButtonNo++ the next reply for this panel lands in the else
                            // branch.
                            if (currentButtonNo < 1) {
                                final Button button = buttonList.get(currentButtonNo);
                                if (getInstance().getCurrentTarget() != 24) {
                                    Intent intent = new Intent("progress_detail");
                                    // Step number = (currentButtonNo + 1) + currentPanelNum + 1.
                                    // With button 0 this is currentPanelNum + 2, because step 1
                                    // was the room group.
                                    intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), (currentButtonNo + 1) + currentPanelNum + 1, panels.size() + 1));
                                    BroadCastManager.getInstance().sendBroadCast(intent);
                                    LogUtils.d("Tavo", "(step " + ((currentButtonNo + 1) + currentPanelNum + 1) + " of " + (panels.size() + 1) + ")");
                                }
                                // Sends the button's group number and reuses this callback, so its
                                // reply re-enters this same method with the counters already
                                // advanced.
                                device.sendAddGroup(button.getGpNo(), groupType, this);

                                if (currentButtonNo > 0) {
                                    final Button buttonLast = buttonList.get(currentButtonNo - 1);
                                    BLEApplication.getOPThreadPool().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            DeviceIfttt ifttt = new DeviceIfttt();
                                            ifttt.setDeviceShortId(device.getShortID());
                                            ifttt.setGpNo(buttonLast.getGpNo());
                                            LogUtils.d("Tavo", "保存灯和ifttt关系 设备短地址：" + (int) device.getShortID() + " 按键组：" + buttonLast.getGpNo());
                                            DataBaseUtil.saveBaseControlDeviceIfttt(ifttt, true, null);
                                        }
                                    });
                                }
                                currentButtonNo++;
                            } else {
                                // The button sent on the previous reply has now been confirmed, so
                                // the light-to-button-group relation is stored. The database write
                                // runs on the app thread pool instead of the BLE callback.
                                Button buttonLast = buttonList.get(currentButtonNo - 1);
                                final Button finalButtonLast = buttonLast;
                                BLEApplication.getOPThreadPool().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        DeviceIfttt ifttt = new DeviceIfttt();
                                        ifttt.setDeviceShortId(device.getShortID());
                                        ifttt.setGpNo(finalButtonLast.getGpNo());
                                        LogUtils.d("Tavo", "保存灯和ifttt关系 设备短地址：" + (int) device.getShortID() + " 按键组：" + finalButtonLast.getGpNo());
                                        DataBaseUtil.saveBaseControlDeviceIfttt(ifttt, true, null);
                                    }
                                });
                                // Moves to the next panel. The direct call to onSuccess then
                                // either sends that panel's button or finishes the sequence,
                                // without waiting for another device reply.
                                currentButtonNo = 0;
                                currentPanelNum++;
                                onSuccess(200, null, null);
                            }
                        } else {
                            // After every panel's button group succeeded, the device joins the
                            // room. Only that success reaches the caller, always with code 200.
                            device.JOIN_ROOM(new IMsgCallBack() {
                                @Override
                                public void onSuccess(int code, String msg, List<?> data) {
                                    // Target 24 is kept so the caller that set it still sees it;
                                    // any other target is cleared once the join completes.
                                    if (getInstance().getCurrentTarget() != 24) {
                                        setCurrentTarget(-1);
                                    }
                                    callBack.onSuccess(200, null, null);
                                }

                                @Override
                                public void onFail(int code, String msg, List<?> data) {

                                }
                            });
                        }
                    }

                    @Override
                    public void onFail(int code, String msg, List<?> data) {
                        // A failed send is retried with the room group gpno and the same callback.
                        // After three failures in a row the counter is cleared and the failure is
                        // passed on unchanged.
                        lightJoinQuitGroupRetryTimes++;
                        if (lightJoinQuitGroupRetryTimes < 3) {
                            device.sendAddGroup(gpno, groupType, this);
                        } else {
                            lightJoinQuitGroupRetryTimes = 0;
                            if (getInstance().getCurrentTarget() != 24) {
                                setCurrentTarget(-1);
                            }

                            callBack.onFail(code, msg, data);
                        }
                    }
                });
            } else {
                LogUtils.d("Tavo", "遗漏设备，需要先复位");
                // Reset type 3 comes before joining for a device marked forgotten. The callback
                // keeps its own retry count, and true is passed on every reset call here.
                device.sendReset(3, new IMsgCallBack() {
                    // Per-callback counter, so each joinQuitLight call starts its reset attempts
                    // at zero.
                    private int resetRetryTimes;

                    @Override
                    public void onSuccess(int code, String msg, List<?> data) {
                        resetRetryTimes = 0;
                        LogUtils.d("Tavo", "设置复位成功，开始加入新组 短地址：" + (int) device.getShortID());
                        // The panels are read only after the reset succeeds, so the add sequence
                        // uses the room's panels as they are at that moment.
                        final List panels = AreaManager.getInstance().getCurrentRoom().REFRESH_DATA(PanelEuScene.class);
                        if (getInstance().getCurrentTarget() != 24) {
                            Intent intent = new Intent("progress_detail");
                            intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), 1, panels.size() + 1));
                            LogUtils.d("Tavo", "(step " + 1 + " of " + (panels.size() + 1) + ")");
                            BroadCastManager.getInstance().sendBroadCast(intent);
                        }
                        // Cleared before the first add so attempts left over from an earlier
                        // sequence do not shorten this one.
                        lightJoinQuitGroupRetryTimes = 0;
                        // Same add-group walk as the non-reset branch: room group first, then each
                        // panel's first button group, then JOIN_ROOM.
                        device.sendAddGroup(gpno, groupType, new IMsgCallBack() {
                            @Override
                            public void onSuccess(int code, String msg, List<?> data) {
                                lightJoinQuitGroupRetryTimes = 0;
                                try {
                                    Thread.sleep(320);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (currentPanelNum < panels.size()) {
                                    List<Button> buttonList = ((Panel) panels.get(currentPanelNum)).getCommandButtons();
                                    if (currentButtonNo < 1) {
                                        final Button button = buttonList.get(currentButtonNo);
                                        if (getInstance().getCurrentTarget() != 24) {
                                            Intent intent = new Intent("progress_detail");
                                            intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), (currentButtonNo + 1) + currentPanelNum + 1, panels.size() + 1));
                                            BroadCastManager.getInstance().sendBroadCast(intent);
                                            LogUtils.d("Tavo", "(step " + ((currentButtonNo + 1) + currentPanelNum + 1) + " of " + (panels.size() + 1) + ")");
                                        }
                                        // Reuses this callback so the next reply re-enters here
                                        // with the advanced panel and button indexes.
                                        device.sendAddGroup(button.getGpNo(), groupType, this);
                                        if (currentButtonNo > 0) {
                                            final Button buttonLast = buttonList.get(currentButtonNo - 1);
                                            BLEApplication.getOPThreadPool().execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DeviceIfttt ifttt = new DeviceIfttt();
                                                    ifttt.setDeviceShortId(device.getShortID());
                                                    ifttt.setGpNo(buttonLast.getGpNo());
                                                    LogUtils.d("Tavo", "保存灯和ifttt关系 设备短地址：" + (int) device.getShortID() + " 按键组：" + buttonLast.getGpNo());
                                                    DataBaseUtil.saveBaseControlDeviceIfttt(ifttt, true, null);
                                                }
                                            });
                                        }
                                        currentButtonNo++;
                                    } else {
                                        // Saves the relation for the button confirmed by this
                                        // reply before moving to the next panel.
                                        Button buttonLast = buttonList.get(currentButtonNo - 1);
                                        final Button finalButtonLast = buttonLast;
                                        BLEApplication.getOPThreadPool().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                DeviceIfttt ifttt = new DeviceIfttt();
                                                ifttt.setDeviceShortId(device.getShortID());
                                                ifttt.setGpNo(finalButtonLast.getGpNo());
                                                LogUtils.d("Tavo", "保存灯和ifttt关系 设备短地址：" + (int) device.getShortID() + " 按键组：" + finalButtonLast.getGpNo());
                                                DataBaseUtil.saveBaseControlDeviceIfttt(ifttt, true, null);
                                            }
                                        });
                                        currentButtonNo = 0;
                                        currentPanelNum++;
                                        // Re-enters onSuccess directly to send the next panel's
                                        // button or reach JOIN_ROOM; it pauses another 320 ms
                                        // first.
                                        onSuccess(200, null, null);
                                    }
                                } else {
                                    device.JOIN_ROOM(new IMsgCallBack() {
                                        @Override
                                        public void onSuccess(int code, String msg, List<?> data) {
                                            if (getInstance().getCurrentTarget() != 24) {
                                                setCurrentTarget(-1);
                                            }

                                            callBack.onSuccess(200, null, null);
                                        }

                                        @Override
                                        public void onFail(int code, String msg, List<?> data) {
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFail(int code, String msg, List<?> data) {
                                // Retries the room group gpno up to three attempts in total before
                                // the caller gets the last failure.
                                lightJoinQuitGroupRetryTimes++;
                                if (lightJoinQuitGroupRetryTimes < 3) {
                                    device.sendAddGroup(gpno, groupType, this);
                                } else {
                                    if (getInstance().getCurrentTarget() != 24) {
                                        setCurrentTarget(-1);
                                    }
                                    callBack.onFail(code, msg, data);

                                }
                            }
                        });
                    }

                    @Override
                    public void onFail(int code, String msg, List<?> data) {
                        // Retries reset type 3 with this same callback, so the count carries
                        // across attempts and the third failure is final.
                        resetRetryTimes++;
                        if (resetRetryTimes < 3) {
                            device.sendReset(3, this, true);
                        } else {
                            resetRetryTimes = 0;
                            if (getInstance().getCurrentTarget() != 24) {
                                setCurrentTarget(-1);
                            }
                            callBack.onFail(code, msg, data);
                        }
                    }
                }, true);
            }
        } else {
            // Quitting uses reset type 1. Only after the reset succeeds are the device's ifttt
            // rows deleted and QUIT_ROOM sent.
            device.sendReset(1, new IMsgCallBack() {
                private int resetRetryTimes;

                @Override
                public void onSuccess(int code, String msg, List<?> data) {
                    resetRetryTimes = 0;
                    LogUtils.d("Tavo", "设置复位成功，删除设备所有的ifttt 短地址：" + (int) device.getShortID());
                    // Stored relations are removed only after the device has accepted the reset,
                    // so a failed reset leaves them in place.
                    DataBaseUtil.deleteDeviceIftttByDevice(device);
                    device.QUIT_ROOM(new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            // The target is cleared as in the join path, unless it is 24, before
                            // the caller is told of success with code 200.
                            if (getInstance().getCurrentTarget() != 24) {
                                setCurrentTarget(-1);
                            }

                            callBack.onSuccess(200, null, null);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {

                        }
                    });
                }

                @Override
                public void onFail(int code, String msg, List<?> data) {
                    // Up to three reset attempts with this callback; after the last failure the
                    // counter is cleared and the failure is passed on.
                    resetRetryTimes++;
                    if (resetRetryTimes < 3) {
                        device.sendReset(1, this, true);
                    } else {
                        resetRetryTimes = 0;
                        if (getInstance().getCurrentTarget() != 24) {
                            setCurrentTarget(-1);
                        }
                        callBack.onFail(code, msg, data);
                    }
                }
            }, true);
        }
    }

    /**
     * Shared by both add-group callbacks in joinQuitLight. Being an instance field, it is one
     * counter for whichever sequence is running.
     */
    private int lightJoinQuitGroupRetryTimes = 0;

    /**
     * Sends a raw command with the given message type and payload to group gpNo through the
     * connected device, under target 12. Scan state 1 or connect state 0 fail at once with 903.
     * Connect state 1 sends immediately. Any other state scans and connects first (same 10000 and
     * 3 arguments as startBleScan) and then sends.
     */
    public void groupCommandDirectly(final int gpNo, final byte[] msgTypeByte, final byte[] commandByte, final IMsgCallBack callBack) {
        OPGATTAdapter.getInstance().setTopCallBack(12, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(12);
        if (OPScanAdapter.getInstance().getScanState() != 1) {
            // The password comes from SPUtils under "newpwd", defaulting to the empty string. It
            // is set only when no scan is in state 1.
            getInstance().setPsd((String) SPUtils.get("newpwd", ""));
            if (OPGATTAdapter.getInstance().getConnectState() != 0) {
                if (OPGATTAdapter.getInstance().getConnectState() != 1) {
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            // A scan can succeed yet leave no connected device; that case is
                            // reported as 903 instead of sending.
                            if (DeviceManager.getInstance().getConnectDevice() == null) {
                                callBack.onFail(903, null, null);
                            } else {
                                // Success is reported right after commandDirectly is called, so it
                                // means the command was handed to the device object, not that the
                                // device answered.
                                DeviceManager.getInstance().getConnectDevice().commandDirectly(gpNo, msgTypeByte, commandByte);
                                if (callBack != null) {
                                    callBack.onSuccess(code, msg, data);
                                }
                            }

                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            if (callBack != null) {
                                callBack.onFail(code, msg, data);
                            }
                        }
                    }, 10000, 3);
                } else {
                    if (DeviceManager.getInstance().getConnectDevice() == null) {
                        callBack.onFail(903, null, null);
                    } else {
                        DeviceManager.getInstance().getConnectDevice().commandDirectly(gpNo, msgTypeByte, commandByte);
                        if (callBack != null) {
                            // On an existing link success always carries code 200 with no message
                            // or data, unlike the scan path, which forwards the scan's own code.
                            callBack.onSuccess(200, null, null);
                        }
                    }

                }
            } else {
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            }
        } else {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        }
    }

    /**
     * 同步设置场景
     */
    private void setSceneAndSetIfttt(Room room, int sceneNo, int mode, int sceneGroup, IMsgCallBack back) {
        // Collects only the Light instances among the room's devices returned by
        // REFRESH_DATA(true, 0, 0). Other device types are left out of the scene update.
        List<BaseControlDevice> lightList = new ArrayList<>();
        List<BaseControlDevice> devices = room.REFRESH_DATA(true, (short) 0, (short) 0);
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i) instanceof Light) {
                lightList.add(devices.get(i));
            }
        }
        new ArrayList<>().addAll(lightList);

            // The scene update goes through the connected device, using the room's group number
            // narrowed to short and the given scene group.
            DeviceManager.getInstance().getConnectDevice().addUpdateScene(lightList, (short) room.getGpNo(), sceneGroup, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> data) {

                }

                @Override
                public void onFail(int code, String msg, List<?> data) {

                }
            });
    }

    /**
     * Turns one device on (1) or off (0) under target 14, using the same scan-state and
     * connect-state rules as groupCommandDirectly. The device call gets a null callback, so
     * success means the command was sent, not confirmed.
     */
    public void deviceOpenClose(final boolean openClose, final BaseControlDevice device, final IMsgCallBack callBack) {
        OPGATTAdapter.getInstance().setTopCallBack(14, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(14);
        // Unlike groupCommandDirectly, the password is set before the scan-state check, so even a
        // call rejected with 903 updates it.
        getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() != 1) {
            if (OPGATTAdapter.getInstance().getConnectState() != 0) {
                if (OPGATTAdapter.getInstance().getConnectState() != 1) {
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            if (openClose) {
                                device.sendDeviceOpenClose(1, null);
                            } else {
                                device.sendDeviceOpenClose(0, null);
                            }
                            // The scan's own code, message and data are forwarded, not a fixed
                            // 200.
                            callBack.onSuccess(code, msg, data);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            callBack.onFail(code, msg, data);
                        }
                    }, 10000, 3);
                } else {
                    if (openClose) {
                        device.sendDeviceOpenClose(1, null);
                    } else {
                        device.sendDeviceOpenClose(0, null);
                    }
                    callBack.onSuccess(200, null, null);
                }
            } else {
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            }
        } else {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        }
    }

    /**
     * Steps a light's brightness under target 15. The first argument of SEND_BRIGHT_STEP is 0 for
     * up and 1 for down, and the remaining 50, 20 and 1 are the same in both directions.
     * Connection handling and the 903 failures match deviceOpenClose.
     */
    public void deviceDimStep(final boolean stepUp, final Light light, final IMsgCallBack callBack) {
        OPGATTAdapter.getInstance().setTopCallBack(15, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(15);
        getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() != 1) {
            if (OPGATTAdapter.getInstance().getConnectState() != 0) {
                if (OPGATTAdapter.getInstance().getConnectState() != 1) {
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            if (stepUp) {
                                // No callback is given to the light, so the caller's success below
                                // only confirms the step was sent after the scan connected.
                                light.SEND_BRIGHT_STEP(0, 50, 20, 1, null);
                            } else {
                                light.SEND_BRIGHT_STEP(1, 50, 20, 1, null);
                            }
                            if (callBack != null) {
                                callBack.onSuccess(code, msg, data);
                            }
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            if (callBack != null) {
                                callBack.onFail(code, msg, data);
                            }
                        }
                    }, 10000, 3);
                } else {
                    if (stepUp) {
                        light.SEND_BRIGHT_STEP(0, 50, 20, 1, null);
                    } else {
                        light.SEND_BRIGHT_STEP(1, 50, 20, 1, null);
                    }
                    if (callBack != null) {
                        // On an existing link success is reported right after sending, with code
                        // 200 and no data.
                        callBack.onSuccess(200, null, null);
                    }
                }
            } else {
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            }
        } else {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        }
    }
}
