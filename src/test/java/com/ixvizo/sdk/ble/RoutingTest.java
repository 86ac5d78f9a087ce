/*
 * Follows incoming mesh traffic into the app. After allDeviceNotify, status reports update light
 * 5's app device and are broadcast as "NOTIFY" intents that carry the short id. A motion event
 * from sensor 9 sets the people-in state on its SensorMotionDaylight. A reply to
 * sendSourceTypeVersionQuery completes its callback and is stored in the database. The receiver is
 * registered before any report is requested, so no broadcast is missed.
 */
package com.ixvizo.sdk.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.LightCTControlBox;
import com.ixvizo.sdk.device.SensorMotionDaylight;
import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.stubs.ble.MeshBridge;
import com.ixvizo.stubs.ble.MeshNode;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class RoutingTest extends MeshTest {

    @Test
    public void reportsRepliesAndSensorDataReachDevicesCallbacksDatabaseAndBroadcasts() throws Exception {
        MeshNode lamp = light(5);
        MeshNode motion = sensor(9);
        bridge = MeshBridge.on(lamp, motion, light(6));
        known(lamp, motion);
        List<Short> notified = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast adds its "shortId" extra to the list, or 0 when the extra is
                // missing.
                notified.add(intent.getShortExtra("shortId", (short) 0));
            }
        }, new IntentFilter("NOTIFY"));

        // status reports (notify characteristic) update the devices and are broadcast
        Result notify = new Result();
        BusinessManager.getInstance().allDeviceNotify(notify, true);
        // The test waits until the CCT has arrived and only then checks the brightness and the
        // callback code.
        until(() -> ((LightCTControlBox) device(5)).getCct() == 4000);
        assertEquals(200, notify.code());
        assertEquals(100, ((LightCTControlBox) device(5)).getBright());
        until(() -> notified.contains((short) 5));

        // sensor data (a framed report) reaches the sensor
        motion.motion(true);
        until(() -> ((SensorMotionDaylight) device(9)).isPeopleIn());

        // a reply settles its transaction's callback and is stored
        Result versions = new Result();
        BusinessManager.getInstance().sendSourceTypeVersionQuery(device(5), 65535, versions);
        until(versions::done);
        assertEquals(200, versions.code());
        BaseControlDevice stored = null;
        // This reads the database rows rather than the in-memory list, so it checks that the reply
        // was stored; the row whose MAC matches the lamp is kept.
        for (BaseControlDevice row : DataBaseUtil.getBleList()) {
            if (row.getMac().equals(lamp.mac)) {
                stored = row;
            }
        }
        // dealSeifBusiness runs on the loaded row before its source-type map is read. The entry
        // under key 1 must then hold source type 500 and version 0x0102.
        stored.dealSeifBusiness();
        assertEquals(500, stored.getSourceTypeVersionMap().get(1).getSourceType());
        assertEquals(0x0102, stored.getSourceTypeVersionMap().get(1).getVersion());
    }
}
