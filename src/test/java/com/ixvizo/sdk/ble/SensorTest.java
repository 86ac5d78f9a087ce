/*
 * Moves sensor 9 into and out of an empty room's group with addDelGroup, and sets sensor
 * parameters. The PIR delay is set on sensor 9 and read back as the callback message "120". A
 * delay of 45 is sent to both sensors one by one, and daylight parameters are sent to sensor 10.
 * Results are checked on the nodes (pirDelay, ldrLux) as well as through the callback codes.
 */
package com.ixvizo.sdk.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixvizo.sdk.device.Sensor;
import com.ixvizo.sdk.device.SensorMotionDaylight;
import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.sdk.model.Room;
import com.ixvizo.stubs.ble.MeshBridge;
import com.ixvizo.stubs.ble.MeshNode;

import org.junit.Test;

import java.util.Arrays;

public class SensorTest extends MeshTest {

    @Test
    public void joinsAndQuitsARoomAndTakesMotionAndDaylightParameters() throws Exception {
        MeshNode s1 = sensor(9);
        MeshNode s2 = sensor(10);
        bridge = MeshBridge.on(s1, s2, light(5));
        known(s1, s2);
        // room() with no members creates an empty room, so sensor 9 joins it only through
        // addDelGroup.
        Room room = room();
        BusinessManager manager = BusinessManager.getInstance();

        Result joined = new Result();
        manager.addDelGroup(device(9), true, room.getGpNo(), 0, joined);
        until(joined::done);
        assertEquals(200, joined.code());
        assertEquals("R1", device(9).getRoom().getRoomId());

        Result delay = new Result();
        manager.setPirSensorDelayTime((SensorMotionDaylight) device(9), 120, delay);
        until(delay::done);
        assertEquals(200, delay.code());
        Result read = new Result();
        manager.readSensorDelayTime((SensorMotionDaylight) device(9), read);
        until(read::done);
        assertEquals(200, read.code());
        // The read returns the delay as text in the success message.
        assertEquals("120", read.msg);

        Result both = new Result();
        // The whole list reports through one callback, and each sensor node must then hold 45.
        manager.sendSensorDelayTimeChangeOneByOne(Arrays.asList((Sensor) device(9), (Sensor) device(10)), 45, both);
        until(both::done);
        assertEquals(200, both.code());
        assertEquals(45, s1.pirDelay());
        assertEquals(45, s2.pirDelay());

        Result daylight = new Result();
        ((SensorMotionDaylight) device(10)).SEND_LDR_SENSOR_PARA_CONF(50, 30, 400, daylight);
        until(daylight::done);
        assertEquals(200, daylight.code());
        // Of the three values sent, only 400 is checked, as the node's ldrLux.
        assertEquals(400, s2.ldrLux());

        Result quit = new Result();
        manager.addDelGroup(device(9), false, room.getGpNo(), 0, quit);
        until(quit::done);
        assertEquals(200, quit.code());
        assertNull(device(9).getRoom());
    }
}
