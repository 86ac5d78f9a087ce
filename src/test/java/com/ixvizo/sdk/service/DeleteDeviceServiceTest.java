/*
 * Runs DeleteDeviceService on a queued light while a bridge and GATT state are set as connected.
 * It checks that one run removes the light and its rule link, sends one NOTIFY broadcast, and sets
 * an alarm about 5 s ahead for a second run that then finds the queue empty. Devices are saved
 * through the light helper, and broadcasts are counted from the application shadow's record.
 */
package com.ixvizo.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.Await;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.device.BridgeDevice;
import com.ixvizo.sdk.device.LightCTControlBox;
import com.ixvizo.sdk.manger.DeviceManager;
import com.ixvizo.sdk.manger.OPGATTAdapter;
import com.ixvizo.sdk.model.DeviceIfttt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = BLEApplication.class)
public class DeleteDeviceServiceTest {

    private static LightCTControlBox light(String mac, int shortId) {
        LightCTControlBox light = new LightCTControlBox();
        light.setMac(mac);
        light.setShortID((short) shortId);
        light.setProductClass((short) 0x11);
        light.setProductSku((short) 0x508);
        // Saves the light to the database with the flag false, so the service has a row to delete.
        DataBaseUtil.saveBleDevice(light, false, null);
        return light;
    }

    private static long notifies(Application app) {
        // Counts every NOTIFY broadcast recorded so far, so the total keeps rising across runs.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "NOTIFY".equals(i.getAction())).count();
    }

    @Test
    public void deletesQueuedDevicesAndRunsAgainInFiveSeconds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LightCTControlBox queued = light("A1A2A3A4A5A6", 5);
        // The current device stays in the database, leaving exactly one row after the queued light
        // is deleted.
        DeviceManager.getInstance().setCurrentDevice(light("B1B2B3B4B5B6", 6));
        DeviceIfttt link = new DeviceIfttt();
        link.setDeviceShortId((short) 5);
        DataBaseUtil.saveBaseControlDeviceIfttt(link, false, null);
        // A connected bridge and GATT state are set for the run; the connect device is cleared
        // again at the end.
        DeviceManager.getInstance().setConnectDevice(new BridgeDevice());
        OPGATTAdapter.getInstance().setConnectState(OPGATTAdapter.STATE_CONNECTED);
        DeleteDeviceService.getInstance().addToNeedDeleteList(queued);
        // Queued twice, yet the run below sends NOTIFY only once.
        DeleteDeviceService.getInstance().addToNeedDeleteList(queued);

        DeleteDeviceService.startDeleteSevice(app);
        Intent started = shadowOf(app).getNextStartedService();
        // The service is built from the recorded start intent and driven by hand.
        Robolectric.buildIntentService(DeleteDeviceService.class, started).create().handleIntent();

        assertEquals(1, notifies(app));
        assertEquals(1, DataBaseUtil.getBleList().size());
        // The rule link for short id 5 goes only after handleIntent returns, so this polls.
        Await.until(() -> DataBaseUtil.getBaseControlDeviceIftttList().isEmpty());
        // the next run 5 s later finds the queue empty
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, next.getType());
        // The trigger must lie within 1000 ms of now plus 5000, an elapsed-realtime alarm.
        assertEquals(SystemClock.elapsedRealtime() + 5000, next.getTriggerAtMs(), 1000);
        Thread.sleep(1500);
        Robolectric.buildIntentService(DeleteDeviceService.class, started).create().handleIntent();
        // Still one: the second run, with an empty queue, sends no further NOTIFY.
        assertEquals(1, notifies(app));
        // Clears the connect device held by the DeviceManager singleton so it does not carry into
        // other tests.
        DeviceManager.getInstance().setConnectDevice(null);
    }
}
