/*
 * Sends device commands through the SDK while a GattRecorder captures the written frames. Replies
 * are fed back through BLEReceiver, and the tests check how the callbacks settle. A reply is
 * matched to its command by the transaction byte at index 7 of the sent frame. A command nobody
 * answers fails with -901 once looper time passes. A multicast reports success only after every
 * addressed device has acked through a brief scan packet.
 */
package com.ixvizo.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixvizo.sdk.Await;
import com.ixvizo.sdk.GattRecorder;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.BridgeDevice;
import com.ixvizo.sdk.device.LightCTControlBox;
import com.ixvizo.sdk.device.SensorMotionDaylight;
import com.ixvizo.sdk.manger.BLEReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = BLEApplication.class)
public class FastPacketUtilTest {

    /** Records the codes a callback hears (success as +code, failure as -code). */
    static class Result implements IMsgCallBack {
        /**
         * Success codes are stored as they are and failures as negatives. Every access is
         * synchronized, and codes() hands out a copy, so polling reads a stable snapshot.
         */
        final List<Integer> codes = new ArrayList<>();

        @Override
        public synchronized void onSuccess(int code, String msg, List<?> data) {
            codes.add(code);
        }

        @Override
        public synchronized void onFail(int code, String msg, List<?> data) {
            codes.add(-code);
        }

        synchronized List<Integer> codes() {
            return new ArrayList<>(codes);
        }
    }

    /** A device's reply: header from short id, to the app, answering transaction trans. */
    private static byte[] reply(int from, byte trans, int msgType, byte... body) {
        // Builds an 11-byte header and then the body. Byte 1 is the sender's short id, byte 5 the
        // transaction and byte 6 the body length. Bytes 9 and 10 hold the message type high byte
        // first: 1286 = 0x0506 gives 0x05, 0x06. All other header bytes stay zero.
        byte[] packet = new byte[11 + body.length];
        packet[1] = (byte) from;
        packet[5] = trans;
        packet[6] = (byte) body.length;
        packet[9] = (byte) (msgType >> 8);
        packet[10] = (byte) msgType;
        System.arraycopy(body, 0, packet, 11, body.length);
        return packet;
    }

    @Test
    public void replySettlesItsTransactionAndSilenceFailsWith901() throws Exception {
        GattRecorder gatt = GattRecorder.attach();
        SensorMotionDaylight sensor = new SensorMotionDaylight();
        sensor.setShortID((short) 7);
        Result acked = new Result();
        // The lux threshold 400 = 0x0190 is written high byte first, as 0x01, 0x90, in the
        // expected bytes.
        sensor.SEND_LDR_SENSOR_PARA_CONF(50, 30, 400, acked);
        byte[] frame = gatt.frame(1);
        // percent, delay, lux threshold
        assertArrayEquals(new byte[]{0x05, 0x05, 50, 30, 0x01, (byte) 0x90}, Arrays.copyOfRange(frame, 12, 18));
        // The reply echoes frame[7], the transaction of the sent frame, with type 1286 and a
        // single zero body byte. That settles the callback with code 200.
        BLEReceiver.getInstance().ProcessBLEPacket(reply(7, frame[7], 1286, (byte) 0));
        assertEquals(Arrays.asList(200), acked.codes());

        Result silent = new Result();
        // No reply is ever fed for this send.
        FastPacketUtil.FastData(sensor, (short) 1568, null, 200, silent);
        // Each poll advances the main looper by 100 ms of simulated time, until the unanswered
        // send reports its failure.
        Await.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !silent.codes().isEmpty();
        });
        assertEquals(Arrays.asList(-901), silent.codes());
    }

    @Test
    public void multicastSucceedsOnceEveryDeviceAcked() throws Exception {
        GattRecorder gatt = GattRecorder.attach();
        List<BaseControlDevice> lights = new ArrayList<>();
        for (int id = 5; id <= 6; id++) {
            LightCTControlBox light = new LightCTControlBox();
            light.setShortID((short) id);
            lights.add(light);
        }
        Result result = new Result();
        // Asks lights 5 and 6 to join a group. All of them share one frame, addressed to 0xFFFF.
        new BridgeDevice().allGroupJoinGroup(lights, 0x10, 0, 0x20, result);
        byte[] frame = gatt.frame(1);
        // to all (0xFFFF) in group 0x0010: add group 0x0020
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF}, Arrays.copyOfRange(frame, 5, 7));
        assertArrayEquals(new byte[]{2, 0x00, 0x10, 0x03, 0x03, 0x00, 0x20}, Arrays.copyOfRange(frame, 9, 16));

        byte trans = frame[7];
        // A brief scan packet carries 235 at index 7, the transaction at index 10 and the acking
        // short id at index 12. An ack from 5 alone leaves the callback silent. The ack from 6
        // completes the set and gives 200.
        BLEReceiver.getInstance().processBriefScanPacket(new byte[]{0, 0, 0, 0, 0, 0, 0, (byte) 235, 0, 0, trans, 1, 5, 0});
        assertTrue(result.codes().isEmpty());
        BLEReceiver.getInstance().processBriefScanPacket(new byte[]{0, 0, 0, 0, 0, 0, 0, (byte) 235, 0, 0, trans, 1, 6, 0});
        assertEquals(Arrays.asList(200), result.codes());
    }
}
