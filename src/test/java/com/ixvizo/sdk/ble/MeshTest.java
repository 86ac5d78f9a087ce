package com.ixvizo.sdk.ble;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.DeviceFactory;
import com.ixvizo.sdk.model.Room;
import com.ixvizo.sdk.manger.AreaManager;
import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.sdk.manger.DeviceManager;
import com.ixvizo.sdk.manger.OPGATTAdapter;
import com.ixvizo.sdk.manger.OPScanAdapter;
import com.ixvizo.sdk.util.SPUtils;
import com.ixvizo.stubs.ble.MeshBridge;
import com.ixvizo.stubs.ble.MeshNode;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app's start (its Application starts the SDK) with the stand-in mesh bridge: helpers of the BLE job tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class MeshTest {
    /** The project's network password (the cloud hands it out as "oppwd"). */
    static final String PASSWORD = "1a2b3c4d";

    MeshBridge bridge;

    @Before
    public void startClean() throws Exception {
        if (System.getProperty("meshlog") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        // SDK singletons outlive the app of an earlier test in this process
        OPScanAdapter.getInstance().stopBleScan();
        OPScanAdapter.getInstance().isConfirmMac(false);
        OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
        OPGATTAdapter.getInstance().disConnect();
        BusinessManager.getInstance().setCurrentTarget(-1);
        BusinessManager.getInstance().setCurrentBusiness(-1);
        SPUtils.put("newpwd", PASSWORD);
        SPUtils.put("brief_search_cost_time", 2000);
        // the app start's own loading of rooms and devices (it would undo later list changes)
        until(() -> !loading());
        Result loaded = new Result();
        DeviceManager.getInstance().initBleList(loaded);
        until(loaded::done);
    }

    /** Whether a thread still loads rooms or devices from the database. */
    private static boolean loading() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(AreaManager.class.getName() + "$")
                        || frame.getClassName().startsWith(DeviceManager.class.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    @After
    public void switchOff() {
        if (bridge != null) {
            bridge.off();
        }
    }

    /** Project nodes 5, 6, 7 ... of the given kinds' MACs A1B2C3D4E501, ...02, ... */
    static MeshNode light(int shortId) {
        return MeshNode.light(mac(shortId)).inNetwork(PASSWORD, shortId);
    }

    static MeshNode sensor(int shortId) {
        return MeshNode.sensor(mac(shortId)).inNetwork(PASSWORD, shortId);
    }

    /** The app's inventory (as provisioning leaves it): the nodes' devices in its database and list. */
    static List<BaseControlDevice> known(MeshNode... nodes) throws InterruptedException {
        for (MeshNode node : nodes) {
            BaseControlDevice device = DeviceFactory.getInstance().getDevice((short) node.sku(), (short) node.cls());
            device.setMac(node.mac);
            device.setShortID((short) node.shortId());
            device.setProductClass((short) node.cls());
            device.setProductSku((short) node.sku());
            device.setDeviceDefaultName();
            device.setOnline(true);
            device.setVersion(node.version());
            DataBaseUtil.saveBleDevice(device, true, null);
        }
        Result loaded = new Result();
        DeviceManager.getInstance().initBleList(loaded);
        until(loaded::done);
        return DeviceManager.getInstance().getBleList(false);
    }

    /** A room (chosen as the current one) holding the nodes' devices; the nodes are in its group. */
    static Room room(MeshNode... members) throws InterruptedException {
        Room room = new Room("Hall");
        room.setRoomId("R1");
        room.CREATE(new Result());
        room.CHOOSE();
        for (MeshNode node : members) {
            node.inGroups(room.getGpNo());
            BaseControlDevice device = device(node.shortId());
            device.setRoom(room);
            DataBaseUtil.saveBleDevice(device, true, null);
        }
        Result areas = new Result();
        AreaManager.getInstance().init(areas);
        until(areas::done);
        Result loaded = new Result();
        DeviceManager.getInstance().initBleList(loaded);
        until(loaded::done);
        return room;
    }

    static BaseControlDevice device(int shortId) {
        return DeviceManager.getInstance().getDeviceByShortId((short) shortId);
    }

    static String mac(int n) {
        return String.format("A1B2C3D4E5%02X", n);
    }

    /** Runs the app's looper and waits (up to 30 s) until done. */
    static void until(BooleanSupplier done) throws InterruptedException {
        until(done, 50);
    }

    /** The same, running app time (timeouts) faster: appMs per 50 ms. */
    static void until(BooleanSupplier done, int appMs) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(appMs));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Records the codes a callback hears: success as +code, failure as -code. */
    static class Result implements IMsgCallBack {
        final List<Integer> codes = new ArrayList<>();
        List<?> data;
        String msg;

        @Override
        public synchronized void onSuccess(int code, String msg, List<?> data) {
            codes.add(code);
            this.msg = msg;
            this.data = data;
        }

        @Override
        public synchronized void onFail(int code, String msg, List<?> data) {
            codes.add(-code);
            this.data = data;
        }

        synchronized boolean done() {
            return !codes.isEmpty();
        }

        synchronized int code() {
            return codes.isEmpty() ? 0 : codes.get(0);
        }
    }
}
