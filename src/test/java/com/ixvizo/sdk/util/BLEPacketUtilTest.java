/*
 * Checks BLEPacketUtil's two ways of cutting a payload. unmountData turns it into flagged frames
 * that readData joins back into the original. unmountOTAData turns it into indexed chunks. crc16
 * is checked against a known check value. readData keeps partial frames between calls.
 */
package com.ixvizo.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BLEPacketUtilTest {

    @Test
    public void longPacketIsFramedAndMergedBack() {
        byte[] data = new byte[40];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // 40 bytes become three frames. The first byte of each frame marks its place: 0x80 for the
        // first, 0xA1 for the second and 0xC2 for the last. The last frame holds only 5 bytes.
        List<byte[]> frames = BLEPacketUtil.unmountData(data);
        assertEquals(3, frames.size());
        assertArrayEquals(new byte[]{(byte) 0x80, 0, 45}, java.util.Arrays.copyOf(frames.get(0), 3));
        assertEquals((byte) 0xA1, frames.get(1)[0]);
        assertEquals((byte) 0xC2, frames.get(2)[0]);
        assertEquals(5, frames.get(2).length);

        // readData returns null until the final frame arrives, so the frames must be fed in order
        // with the last one last.
        assertNull(BLEPacketUtil.readData(frames.get(0)));
        assertNull(BLEPacketUtil.readData(frames.get(1)));
        assertArrayEquals(data, BLEPacketUtil.readData(frames.get(2)));
    }

    @Test
    public void otaChunksCarryLittleEndianIndexAndModbusCrc() {
        // A 40-byte image gives four chunks. The first is 20 bytes long and the third 12. Each
        // chunk starts with its index low byte first, so chunk 3 begins 3, 0.
        List<byte[]> chunks = BLEPacketUtil.unmountOTAData(new byte[40]);
        assertEquals(4, chunks.size());
        assertEquals(20, chunks.get(0).length);
        assertEquals(12, chunks.get(2).length);
        assertArrayEquals(new byte[]{3, 0}, java.util.Arrays.copyOf(chunks.get(3), 2));
        // CRC-16/MODBUS check value of "123456789" is 0x4B37
        byte[] check = java.util.Arrays.copyOf("123456789".getBytes(StandardCharsets.US_ASCII), 11);
        // copyOf pads the nine digits with two zero bytes, and the standard check value is still
        // expected. So crc16 must leave out the last two bytes of its array.
        assertEquals(0x4B37, BLEPacketUtil.crc16(check));
    }
}
