/*
 * Runs DataBaseUtil against BLEApplication under Robolectric. The first test saves a room, a
 * device in that room, a motion rule and a device-rule link. It expects the client database
 * version to rise by four over those saves, then reads the rows back, updates two of them and
 * deletes all four. The second test checks that one rule saved under two sensor groups makes two
 * rows, each deletable by sensor. It also checks that getSkuTrigger picks the trigger matching the
 * device's firmware version. Both tests hold the AreaManager class lock while the tables change.
 */
package com.ixvizo.sdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.manger.AreaManager;
import com.ixvizo.sdk.manger.VersionManager;
import com.ixvizo.sdk.model.DeviceIfttt;
import com.ixvizo.sdk.model.IftttMotion;
import com.ixvizo.sdk.model.Room;
import com.ixvizo.sdk.model.SKUTrigger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = BLEApplication.class)
public class DataBaseUtilTest {

    /**
     * This helper builds a device-rule link row. The test saves it once as an insert and again,
     * with the same values, as an update.
     */
    private static DeviceIfttt link(int shortId, int gpNo, int rule, int sensorGpNo) {
        DeviceIfttt link = new DeviceIfttt();
        link.setDeviceShortId((short) shortId);
        link.setGpNo(gpNo);
        link.setRuleInstID(rule);
        link.setSensorGpNo(sensorGpNo);
        return link;
    }

    @Test
    public void roomsDevicesRulesAndLinksRoundTrip() {
        // holds off the start's loader threads (they lock AreaManager) while the tables change
        synchronized (AreaManager.class) {
            roundTrip();
        }
    }

    private void roundTrip() {
        // The version is read first, and the four inserts below (room, device, rule, link) must
        // raise it by four.
        int version = VersionManager.getInstance().getClientDeviceDbVersion();
        Room room = new Room();
        room.setRoomId("R9");
        room.setAreaName("Office");
        room.setGpNo(3);
        DataBaseUtil.saveRoom(room, true, null);
        BaseControlDevice device = new BaseControlDevice();
        device.setMac("0a0b0c0d0e0f");
        device.setShortID((short) 12);
        device.setRoom(room);
        DataBaseUtil.saveBleDevice(device, true, null);
        IftttMotion rule = new IftttMotion();
        rule.setRuleInstID(77);
        rule.setGroupNo(3);
        rule.setSensorGpNo(500);
        rule.setJsonIfttt();
        DataBaseUtil.saveIfttt(rule, true, null);
        DataBaseUtil.saveBaseControlDeviceIfttt(link(12, 3, 77, 500), true, null);
        assertEquals(version + 4, VersionManager.getInstance().getClientDeviceDbVersion());

        // read back, the device with its room
        assertEquals("Office", DataBaseUtil.getRoomById("R9").getAreaName());
        BaseControlDevice stored = DataBaseUtil.getBleList().get(0);
        // The MAC is saved in lower case and must come back in upper case.
        assertEquals("0A0B0C0D0E0F", stored.getMac());
        // The stored device must come back with its room attached.
        assertEquals("R9", stored.getRoom().getRoomId());
        assertEquals(77, DataBaseUtil.getIftttList().get(0).getRuleInstID());
        assertEquals(1, DataBaseUtil.getBaseControlDeviceIftttBySensorGpNo(500).size());

        // update: the same row again
        room.setAreaName("Office 2");
        DataBaseUtil.saveRoom(room, false, null);
        DataBaseUtil.saveBaseControlDeviceIfttt(link(12, 3, 77, 500), false, null);
        assertEquals("Office 2", DataBaseUtil.getRoomList().get(0).getAreaName());
        // Saving the same link with false updates the existing row, so there is still exactly one.
        assertEquals(1, DataBaseUtil.getBaseControlDeviceIftttList().size());

        // delete
        DataBaseUtil.deleteDeviceIftttByDevice(stored);
        DataBaseUtil.deleteIftttByRuleInstId(77);
        DataBaseUtil.deleteDevice(stored);
        DataBaseUtil.deleteRoom(room);
        assertEquals(0, DataBaseUtil.getBaseControlDeviceIftttList().size());
        assertEquals(0, DataBaseUtil.getIftttList().size());
        assertEquals(0, DataBaseUtil.getBleList().size());
        assertNull(DataBaseUtil.getRoomById("R9"));
    }

    @Test
    public void oneRuleRowPerSensorGroupAndTriggerTableByFirmware() {
        synchronized (AreaManager.class) {
            // setIfttt saves the same rule object once per sensor group
            IftttMotion rule = new IftttMotion();
            rule.setRuleInstID(8);
            rule.setGroupNo(4);
            // The same rule object is saved twice with only its sensor group changed, and each
            // save inserts a new row.
            for (int sensorGpNo : new int[]{100, 200}) {
                rule.setSensorGpNo(sensorGpNo);
                DataBaseUtil.saveIfttt(rule, true, null);
            }
            assertEquals(2, DataBaseUtil.getIftttList().size());
            DataBaseUtil.deleteIftttByRuleInstIdAndSensor(8, 100);
            // Deleting the (8, 100) row leaves only the row for sensor group 200.
            assertEquals(200, DataBaseUtil.getIftttList().get(0).getSensorGpNo());

            // This saves three triggers for class 0x200 and SKU 0x306, with versions 0x1000,
            // 0x1100 and 0x1200.
            for (int version : new int[]{0x1000, 0x1100, 0x1200}) {
                SKUTrigger trigger = new SKUTrigger();
                trigger.setId("t" + version);
                trigger.setProClass((short) 0x200);
                trigger.setProSku((short) 0x306);
                trigger.setVersion((short) version);
                DataBaseUtil.saveSkuTrigger(trigger);
            }
            BaseControlDevice panel = new BaseControlDevice();
            panel.setProductClass((short) 0x200);
            panel.setProductSku((short) 0x306);
            panel.setVersion(0x1150);
            // With device version 0x1150, the expected trigger is 0x1100: the highest of the three
            // that is not above 0x1150.
            assertEquals(0x1100, DataBaseUtil.getSkuTrigger(panel).getVersion());
        }
    }
}
