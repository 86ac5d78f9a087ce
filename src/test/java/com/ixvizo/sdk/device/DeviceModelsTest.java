/*
 * Checks that DeviceFactory maps a sku and class pair to the expected device subclass, that those
 * subclasses build outgoing frames and read notify payloads into their getters, and that an OTA
 * start command carries its file fields in order. The device helper both builds and type-checks
 * each instance. GattRecorder is attached before a send so the frames written can be read back by
 * number, and a pair with no known model comes back as a plain BaseControlDevice.
 */
package com.ixvizo.sdk.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvizo.sdk.GattRecorder;
import com.ixvizo.sdk.application.BLEApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = BLEApplication.class)
public class DeviceModelsTest {

    /**
     * Fails at once if the factory picks another class, so the cast and later getters never run on
     * the wrong type; both ints are narrowed to short for the factory.
     */
    private static <T extends BaseControlDevice> T device(int sku, int cls, Class<T> type) {
        BaseControlDevice device = DeviceFactory.getInstance().getDevice((short) sku, (short) cls);
        assertEquals(type, device.getClass());
        return type.cast(device);
    }

    @Test
    public void familiesBuildCommandsAndParseNotifies() throws Exception {
        // Attached before any send, so the frames this test writes can be read back with frame(n).
        GattRecorder gatt = GattRecorder.attach();
        LightCTControlBox light = device(0x508, 0x11, LightCTControlBox.class);
        light.setShortID((short) 5);
        light.SEND_BRIGHT_SET(80, null);
        // one frame: single-frame flag, total length 15, header to short id 5, message 0x0313, brightness
        byte[] frame = gatt.frame(1);
        // The frame is checked in two ranges, bytes 0 to 6 and 8 to 14, so byte 7 is not asserted.
        assertArrayEquals(new byte[]{0x00, 0x00, 15, 0, 0, 0, 5}, Arrays.copyOf(frame, 7));
        // Bytes 12 and 13 hold message 0x0313 high byte first, and byte 14 holds the brightness 80
        // passed to SEND_BRIGHT_SET.
        assertArrayEquals(new byte[]{0, 1, 0, 0, 0x03, 0x13, 80}, Arrays.copyOfRange(frame, 8, 15));

        // Byte 0 is short id 5, byte 6 gives brightness 80, and bytes 7 to 8 read big-endian as
        // 0x0FA0 = 4000 for the CCT.
        light.processNotify(new byte[]{5, 1, 0, 0, 0, 0, 80, 0x0F, (byte) 0xA0, 0x20});
        assertEquals(80, light.getBright());
        assertEquals(4000, light.getCct());

        LightCurtainMotorShutter shutter = device(0x02, 0x21, LightCurtainMotorShutter.class);
        // Byte 7 gives the percent 60 and byte 8 the angle 30.
        shutter.processNotify(new byte[]{6, 1, 0, 0, 0, 0, 1, 60, 30, 0});
        assertEquals(60, shutter.getPercent());
        assertEquals(30, shutter.getAngel());

        SensorMotionDaylight sensor = device(0x102, 0x05, SensorMotionDaylight.class);
        // Byte 7 set to 1 marks people in, and bytes 8 to 9, 0x012C, read as daylight 300.
        sensor.processNotify(new byte[]{7, 1, 0, 0, 0, 0, 0, 1, 0x01, 0x2C});
        assertTrue(sensor.isPeopleIn());
        assertEquals(300, sensor.getDaylight());

        PanelEuScene2Keys panel = device(0x306, 0x03, PanelEuScene2Keys.class);
        // A raw 120 at byte 7 reads back as power 100.
        panel.processNotify(new byte[]{8, 1, 0, 0, 0, 0, 0, 120, 0, 0});
        assertEquals(100, panel.getPower());
        assertEquals(BaseControlDevice.class, DeviceFactory.getInstance().getDevice((short) 0x7777, (short) 1).getClass());
    }

    @Test
    public void noValueReadingAndOtaStartFields() throws Exception {
        SensorDaylightPM25 pm25 = device(0x301, 0x300, SensorDaylightPM25.class);
        // 0xFFFF: no temperature reading
        pm25.processNotify(new byte[]{9, 1, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF, 40, 0, 0});
        // The 0xFFFF marker leaves temperature at 0.0 instead of converting the raw bytes.
        assertEquals(0.0, pm25.getTemp(), 0.001);
        pm25.setPm25(600); // above the scale's 500 is still severely polluted
        assertEquals(SensorDaylightPM25.STATE_PM25_SEVERELY_POLLUTED, pm25.getPM25State());

        GattRecorder gatt = GattRecorder.attach();
        LightTrackControlBox box = device(0x201, 0x11, LightTrackControlBox.class);
        box.setShortID((short) 3);
        // File type 2, resource code 3, CRC 0x11223344 and length 0x100 = 256 are what the packet
        // below must carry.
        box.sendStartBLE2DALIOTACommandToShortId(BaseControlDevice.OTABLE2DaliUpgradeTypeClassSKU, 2, 3, 0x11223344, 0x100, null, null);
        // The first frame is unpacked and dropped; the fields checked are in the second frame's
        // data.
        com.ixvizo.sdk.util.BLEPacketUtil.readData(gatt.frame(1));
        // In this data, bytes 11 to 22 hold file type 0x0002, resource code 0x0003, the CRC and
        // length 0x00000100, each high byte first.
        byte[] packet = com.ixvizo.sdk.util.BLEPacketUtil.readData(gatt.frame(2));
        // file type, resource code, CRC, length
        assertArrayEquals(new byte[]{0, 2, 0, 3, 0x11, 0x22, 0x33, 0x44, 0, 0, 1, 0}, Arrays.copyOfRange(packet, 11, 23));
    }
}
