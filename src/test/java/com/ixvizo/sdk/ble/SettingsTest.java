/*
 * Sets fade enable, fade time and a custom start-up level (60, 3500) on light 5, then reads them
 * back with querySmartDeviceParam into the same Light object. It sends an identify and a reboot,
 * counted on the node. It then factory-resets nodes three ways: light 6 while linked, light 8
 * after the link was dropped, and every node through restoreDeviceAll. A reset counts as done when
 * the node is back in its factory network and the device is gone from the app.
 */
package com.ixvizo.sdk.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvizo.sdk.device.Light;
import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.sdk.manger.DeviceManager;
import com.ixvizo.sdk.manger.OPGATTAdapter;
import com.ixvizo.stubs.ble.MeshBridge;
import com.ixvizo.stubs.ble.MeshNode;

import org.junit.Test;

import java.util.Collections;

public class SettingsTest extends MeshTest {

    @Test
    public void setsReadsBackIdentifiesRebootsAndResets() throws Exception {
        MeshNode a = light(5);
        MeshNode b = light(6);
        MeshNode proxy = light(7);
        MeshNode c = light(8);
        // Node 7 gets the highest RSSI set here (-40), named proxy.
        proxy.setRssi(-40);
        bridge = MeshBridge.on(a, b, proxy, c);
        known(a, b, proxy, c);
        BusinessManager manager = BusinessManager.getInstance();
        Light lamp = (Light) device(5);

        Result fade = new Result();
        manager.sendGradualChangeEnable(lamp, true, fade);
        until(fade::done);
        Result time = new Result();
        manager.sendGradualChangeTime(lamp, 3000, time);
        until(time::done);
        Result startUp = new Result();
        manager.setStartUpLevelForLight(lamp, Light.TYPE_START_UP_SETTING_CUSTOM, 60, 3500, 0, 0, 0, startUp);
        until(startUp::done);
        // Three successes of 200 sum to 600. If the sum is wrong, the message prints each
        // callback's recorded codes.
        assertEquals("" + fade.codes + time.codes + startUp.codes, 600, fade.code() + time.code() + startUp.code());
        assertArrayEquals(new byte[]{1}, a.param(0x80));

        // read back into the app's device
        Result read = new Result();
        // One query asks for three parameter ids, and the read fills fade enable, fade time and
        // start-up values on lamp.
        manager.querySmartDeviceParam(lamp, new byte[]{(byte) 0x80, (byte) 0x81, (byte) 0xEE}, read);
        until(read::done);
        assertEquals(200, read.code());
        assertTrue(lamp.isFadeEnable());
        assertEquals(3000, lamp.getFadeChangeTime());
        assertEquals(60, lamp.getStartUpBright());
        assertEquals(3500, lamp.getStartUpCct());

        manager.sendIdentify(1, lamp, 3, new Result());
        until(() -> a.identifies() == 1);
        manager.sendReboot(1, lamp, new Result());
        until(() -> a.reboots() == 1);

        // a factory reset takes the light out of the network and the app
        Result reset = new Result();
        manager.resetDevicesOneByOne(Collections.singletonList(device(6)), reset);
        until(reset::done);
        assertEquals(200, reset.code());
        assertTrue(b.inFactoryNetwork());
        assertNull(DeviceManager.getInstance().getDeviceByMac(b.mac));
        // with the link dropped, the reset connects first
        OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
        OPGATTAdapter.getInstance().disConnect();
        Result resetUnlinked = new Result();
        manager.resetDevicesOneByOne(Collections.singletonList(device(8)), resetUnlinked);
        until(resetUnlinked::done);
        assertEquals(200, resetUnlinked.code());
        assertTrue(c.inFactoryNetwork());

        // restore-all: every node back to the factory, nothing left in the app
        Result restored = new Result();
        manager.restoreDeviceAll(restored);
        until(restored::done);
        assertEquals(200, restored.code());
        // Nodes a and 7 are polled after the callback; by then the app's list must be empty.
        until(() -> a.inFactoryNetwork() && proxy.inFactoryNetwork());
        assertTrue(DeviceManager.getInstance().getBleList(false).isEmpty());
    }
}
