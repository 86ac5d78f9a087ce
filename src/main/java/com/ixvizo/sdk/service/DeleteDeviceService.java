/*
 * Runs a self-rescheduling maintenance pass. Each run bumps a counter carried in the intent,
 * performs device and ifttt cleanup unless the current target is 2, and then arms a repeating
 * 5-second alarm that delivers the same intent again. Callers queue devices through
 * addToNeedDeleteList into a static list. Each pass sends delete commands for them over the
 * connected link and drops an entry once its delete callback reports, whether it succeeded or
 * failed. startDeleteSevice must start the first run, because it stores the context that
 * rescheduling uses.
 */
package com.ixvizo.sdk.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.Light;
import com.ixvizo.sdk.device.Panel;
import com.ixvizo.sdk.device.PanelEuScene;
import com.ixvizo.sdk.device.Sensor;
import com.ixvizo.sdk.manger.BroadCastManager;
import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.sdk.manger.DeviceManager;
import com.ixvizo.sdk.manger.OPGATTAdapter;
import com.ixvizo.sdk.manger.PublicManager;
import com.ixvizo.sdk.model.Room;
import com.ixvizo.sdk.model.User;
import com.ixvizo.sdk.util.SPUtils;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.util.ArrayList;
import java.util.List;

public class DeleteDeviceService extends IntentService {

    /**
     * Kept only for the current run: it is read from the "times" extra and written back into the
     * intent by circle, so the count survives between runs only inside the intent.
     */
    private int times;
    private static volatile DeleteDeviceService service;
    /**
     * The queue is static, so the instance returned here and the one the system runs share the
     * same pending deletions.
     */
    public static DeleteDeviceService getInstance() {
        if (service == null) {
            synchronized (DeleteDeviceService.class) {
                if (service == null) {
                    service = new DeleteDeviceService();
                }
            }
        }
        return service;
    }

    public DeleteDeviceService() {
        super("DeleteDeviceService");
    }

    /**
     * Holds at most one entry per MAC (compared ignoring case) when filled through
     * addToNeedDeleteList.
     */
    private static List<BaseControlDevice> needDeleteDeviceList = new ArrayList<>();
    /**
     * Set by startDeleteSevice, or by circle from the running service when missing, and used by
     * circle to reach AlarmManager and build the PendingIntent.
     */
    private static Context mContext;

    public static void startDeleteSevice(Context context) {
        Intent intent = new Intent(context, DeleteDeviceService.class);
        mContext = context;
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // A first start has no extra, so 0 becomes 1; circle stores 1, and the next alarm
            // delivers it as 2, and so on. Resetting at Integer.MAX_VALUE keeps the next increment
            // from overflowing.
            times = intent.getIntExtra("times", 0);
            times = times + 1;
            if (times == Integer.MAX_VALUE) {
                times = 0;
            }
            // When the target is 2, no cleanup runs, but circle is still called, so the alarm
            // keeps firing.
            if (BusinessManager.getInstance().getCurrentTarget() != BusinessManager.TARGET_PAIR) {
                checkResetDeleteDevice();
                checkEmptyIftttDevice();
                checkEmptyIfttt();
            }
            circle(intent);
        }
    }

    /**
     * Runs for non-TYPE_USER accounts on every tenth run (times 10, 20, …), which is about every
     * 50 seconds at the 5-second interval. If no PanelEuScene or Sensor is in getBleList(true),
     * all ifttt records are deleted.
     */
    private void checkEmptyIfttt() {
        if (!(new PublicManager().GET_CUR_USER().getLevel() == User.TYPE_USER)) {
            if (times % 10 == 0) {
                List<BaseControlDevice> bleList = DeviceManager.getInstance().getBleList(true);
                List<BaseControlDevice> list = new ArrayList<>();
                for (int i = 0; i < bleList.size(); i++) {
                    if (bleList.get(i) instanceof PanelEuScene || bleList.get(i) instanceof Sensor) {
                        list.add(bleList.get(i));
                    }
                }
                if (list.size() == 0) {
                    DataBaseUtil.deleteAllIfttts();
                }
            }
        }
    }

    /**
     * Same schedule as checkEmptyIfttt, but narrower: if only PanelEuScene devices are missing, it
     * deletes the device-linked ifttt records, even when sensors exist.
     */
    private void checkEmptyIftttDevice() {
        if (!(new PublicManager().GET_CUR_USER().getLevel() == User.TYPE_USER)) {
            if (times % 10 == 0) {
                List<BaseControlDevice> bleList = DeviceManager.getInstance().getBleList(true);
                List<BaseControlDevice> list = new ArrayList<>();
                for (int i = 0; i < bleList.size(); i++) {
                    if (bleList.get(i) instanceof PanelEuScene) {
                        list.add(bleList.get(i));
                    }
                }
                if (list.size() == 0) {
                    DataBaseUtil.deleteAllBaseControlDeviceIfttts();
                }
            }
        }
    }

    private void checkNoRoomAppPanel() {
        if (!(new PublicManager().GET_CUR_USER().getLevel() == User.TYPE_USER)) {
            List<BaseControlDevice> bleList = DeviceManager.getInstance().getBleList(true);
            List<BaseControlDevice> list = new ArrayList<>();
            for (int i = 0; i < bleList.size(); i++) {
                if (bleList.get(i).getProductClass() == 6 && bleList.get(i).getProductSku() == 6) {
                    list.add(bleList.get(i));
                }
            }
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getRoom() == null) {
                    Room roomById = DataBaseUtil.getRoomById(list.get(i).getDeviceName().substring(8 + ((String) SPUtils.get("opcode", "")).length()));
                    if (roomById != null) {
                        list.get(i).setRoom(roomById);
                        DataBaseUtil.saveBleDevice(list.get(i), false, null);
                    }
                }
            }
        }
    }

    /**
     * Skipped for TYPE_USER accounts. Each queued device is handled in one of three ways: a Light
     * is deleted directly; a Sensor or Panel with no room is deleted directly; a Sensor or Panel
     * with a room is first removed from the room's group (gpNo) and then deleted, whatever the
     * group result.
     */
    private void checkResetDeleteDevice() {
        if (!(new PublicManager().GET_CUR_USER().getLevel() == User.TYPE_USER)) {
            List<BaseControlDevice> pending;
            synchronized (needDeleteDeviceList) {
                pending = new ArrayList<>(needDeleteDeviceList);
            }
            for (int i = 0; i < pending.size(); i++) {
                BaseControlDevice device = pending.get(i);
                // When the connection state is not 1, nothing is sent, and every entry stays
                // queued for the next 5-second run.
                if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) {
                    // The device currently selected in DeviceManager is skipped (matched by MAC,
                    // ignoring case) and stays queued.
                    if (DeviceManager.getInstance().getCurrentDevice() == null || (DeviceManager.getInstance().getCurrentDevice() != null && !DeviceManager.getInstance().getCurrentDevice().getMac().equalsIgnoreCase(device.getMac()))) {
                        // Success and failure both dequeue the device. Until a callback runs, the
                        // entry remains, so a later pass may send DELETE for it again.
                        if (device instanceof Light) {
                            device.DELETE(new IMsgCallBack() {

                                @Override
                                public void onSuccess(int reqCode, String content, List<?> rsp) {
                                    removeDeviceFromList(device);
                                }

                                @Override
                                public void onFail(int reqCode, String content, List<?> rsp) {
                                    removeDeviceFromList(device);
                                }
                            }, true);
                        } else if (device instanceof Sensor || device instanceof Panel) {
                            if (device.getRoom() == null) {
                                device.DELETE(new IMsgCallBack() {

                                    @Override
                                    public void onSuccess(int reqCode, String content, List<?> rsp) {
                                        removeDeviceFromList(device);

                                    }

                                    @Override
                                    public void onFail(int reqCode, String content, List<?> rsp) {
                                        removeDeviceFromList(device);
                                    }
                                }, true);
                            } else {
                                // The group removal is sent first, and DELETE is sent from inside
                                // its callback. As a result, DELETE is always issued after the
                                // group step answers, on both onSuccess and onFail.
                                BusinessManager.getInstance().addDelGroup(device, false, device.getRoom().getGpNo(), 0, new IMsgCallBack() {
                                    @Override
                                    public void onSuccess(int reqCode, String content, List<?> rsp) {
                                        device.DELETE(new IMsgCallBack() {
                                            @Override
                                            public void onSuccess(int reqCode, String content, List<?> rsp) {
                                                removeDeviceFromList(device);
                                            }

                                            @Override
                                            public void onFail(int reqCode, String content, List<?> rsp) {
                                                removeDeviceFromList(device);
                                            }
                                        }, true);
                                    }

                                    @Override
                                    public void onFail(int reqCode, String content, List<?> rsp) {
                                        device.DELETE(new IMsgCallBack() {
                                            @Override
                                            public void onSuccess(int reqCode, String content, List<?> rsp) {
                                                removeDeviceFromList(device);
                                            }

                                            @Override
                                            public void onFail(int reqCode, String content, List<?> rsp) {
                                                removeDeviceFromList(device);
                                            }
                                        }, true);
                                    }
                                });
                            }
                        }
                        // The NOTIFY broadcast goes out for every entry that passed the connection
                        // and current-device checks. This includes device types other than Light,
                        // Sensor and Panel, which receive no delete call.
                        Intent intent = new Intent("NOTIFY");
                        BroadCastManager.getInstance().sendBroadCast(intent);
                    }
                }
            }
        }
    }


    /**
     * Removes queued entries whose MAC equals the given device's MAC, ignoring case. It is called
     * from every delete callback.
     */
    private void removeDeviceFromList(BaseControlDevice device) {
        synchronized (needDeleteDeviceList) {
            for (int i = 0; i < needDeleteDeviceList.size(); i++) {
                if (needDeleteDeviceList.get(i).getMac().equalsIgnoreCase(device.getMac())) {
                    needDeleteDeviceList.remove(i);
                }
            }
        }

    }

    /**
     * Re-arms the loop: the updated count is stored in the intent before the PendingIntent is
     * built, so the next run starts from it.
     */
    private void circle(Intent intent) {
        if (mContext == null) {
            mContext = getApplicationContext();
        }
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        intent.putExtra("times", times);
        PushAutoTrackHelper.hookIntentGetService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and replaces its
        // extras, so repeated calls keep one alarm target carrying the newest count.
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        PushAutoTrackHelper.hookPendingIntentGetService(pendingIntent, mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Repeats every 5000 ms from 5000 ms on (time since boot). The two PushAutoTrackHelper
        // calls receive the same arguments as the real getService call.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000, 5000, pendingIntent);
    }

    /**
     * Adds the device only if no queued entry has the same MAC, ignoring case, so queuing one
     * device twice keeps a single entry.
     */
    public void addToNeedDeleteList(BaseControlDevice device) {
        synchronized (needDeleteDeviceList) {
            boolean exist = false;
            for (int i = 0; i < needDeleteDeviceList.size(); i++) {
                if (needDeleteDeviceList.get(i).getMac().equalsIgnoreCase(device.getMac())) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                needDeleteDeviceList.add(device);
            }
        }
    }
}
