/*
 * Checks the SDK application's start-up. The running Application must already have run its start.
 * Then initService, given a room and a plain device row saved through DataBaseUtil, must reload
 * the device as its SKU's class in that room and give the room virtual panels. Background loading
 * is awaited with Await.until, which polls for up to about 10 s and fails by assertion if the
 * state never comes.
 */
package com.ixvizo.sdk.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixvizo.sdk.Await;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.LightCTControlBox;
import com.ixvizo.sdk.device.PanelVirtual;
import com.ixvizo.sdk.manger.AreaManager;
import com.ixvizo.sdk.manger.DeviceManager;
import com.ixvizo.sdk.model.Room;
import com.ixvizo.sdk.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BLEApplicationTest {

    @Test
    public void startLoadsRoomsAndTypedDevicesAndAddsVirtualPanels() throws Exception {
        // the app's Application (HomeLightingApplication) is a BLEApplication: its start ran
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BLEApplication);
        // The start is expected to have stored 5000 under this key; 0 is the default when the key
        // is absent.
        assertEquals(5000, (int) SPUtils.get("brief_search_cost_time", 0));
        // a start over stored data
        DataBaseUtil.init(app);
        Room room = new Room();
        room.setRoomId("R1");
        room.setAreaName("Hall");
        room.setGpNo(7);
        DataBaseUtil.saveRoom(room, false, null);
        BaseControlDevice stored = new BaseControlDevice();
        stored.setMac("a1b2c3d4e5f6");
        stored.setProductClass((short) 0x11);
        stored.setProductSku((short) 0x508);
        stored.setShortID((short) 5);
        stored.setRoom(room);
        // Only the base class is saved, with class and SKU codes set, so the typed object checked
        // below must come from the loader.
        DataBaseUtil.saveBleDevice(stored, false, null);

        BLEApplication.initService(app);

        // the stored plain row comes back as its SKU's class, in its room
        Await.until(() -> DeviceManager.getInstance().getBleList(false).size() == 1);
        BaseControlDevice light = DeviceManager.getInstance().getBleList(false).get(0);
        assertTrue(light instanceof LightCTControlBox);
        assertEquals("R1", light.getRoom().getRoomId());
        // checkData gave the room its three virtual panels
        Await.until(() -> DataBaseUtil.getBleList().size() == 4);
        Await.until(() -> AreaManager.getInstance().getAreaList().size() == 1
                && AreaManager.getInstance().getAreaList().get(0).getDevices(PanelVirtual.class).size() == 3);
    }
}
