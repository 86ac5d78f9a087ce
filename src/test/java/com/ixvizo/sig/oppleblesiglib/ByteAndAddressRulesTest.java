/*
 * Pins down ByteUtil's byte order and hex helpers, and how opcodes are sized. It also checks how
 * OPSigService picks the next unicast address and saves it through CommonUtil without ever moving
 * it back.
 */
package com.ixvizo.sig.oppleblesiglib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ixvizo.sig.oppleblesiglib.core.networking.NetworkingController;
import com.ixvizo.sig.oppleblesiglib.opplebean.BridgeDevice;
import com.ixvizo.sig.oppleblesiglib.util.ByteUtil;
import com.ixvizo.sig.oppleblesiglib.util.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ByteAndAddressRulesTest {

    @Test
    public void numbersAreBigEndianAndOpcodesTakeTheirLength() {
        // Reads two bytes high first: 0x28, 0x18 gives 0x2818.
        assertEquals(0x2818, ByteUtil.byte2ToInt(new byte[]{0x28, 0x18}, 0));
        assertEquals((short) 0x1234, ByteUtil.byteToShort(new byte[]{0, 0x12, 0x34}, 1));
        assertArrayEquals(new byte[]{(byte) 0xFE, (byte) 0xDC}, ByteUtil.shortToByte((short) 0xFEDC));
        // The end index is included: identification type plus the 8-byte Network ID.
        assertEquals(9, ByteUtil.byteCopy(new byte[20], 11, 19).length);
        // The bytes are reversed before being written as hex, so 0x39, 0x05 reads "0539".
        assertEquals("0539", ByteUtil.byteToHexTowStringNoBlankSwap(new byte[]{0x39, 0x05}));
        // The opcode's value sets its length: one byte for 0x04, two for 0x8204 and three for
        // 0xC13905.
        assertEquals("04", ByteUtil.byteToHexTowStringNoBlank(NetworkingController.opcodeBytes(0x04)));
        assertEquals("8204", ByteUtil.byteToHexTowStringNoBlank(NetworkingController.opcodeBytes(0x8204)));
        assertEquals("C13905", ByteUtil.byteToHexTowStringNoBlank(NetworkingController.opcodeBytes(0xC13905)));
        // A bare 0xC1 is expected to grow into the same three bytes as 0xC13905.
        assertEquals("C13905", ByteUtil.byteToHexTowStringNoBlank(NetworkingController.opcodeBytes(0xC1)));
    }

    /**
     * A node with a unicast address and an element count. Elements take consecutive addresses from
     * the first one.
     */
    static BridgeDevice node(int address, int elements) {
        BridgeDevice d = new BridgeDevice();
        d.setUnicastAddress(address);
        d.setElementCount(elements);
        return d;
    }

    @Test
    public void nextAddressIsPastTheHighestNodeAndNeverGoesBack() {
        CommonUtil.init(RuntimeEnvironment.getApplication());
        // The saved address 2 is lower than the one the nodes need, so it is expected to be
        // replaced.
        CommonUtil.saveUnicastAddress(2);
        OPSigService service = OPSigService.getInstance();
        service.setProvisionedBridgeDevices(Arrays.asList(node(10, 3), node(4, 1)));
        // Node 10 with 3 elements uses addresses 10, 11 and 12, which lies above node 4, so the
        // next free address is 13. This value is also saved.
        assertEquals(13, service.getUnicastAddress(Arrays.asList(node(10, 3), node(4, 1))));
        assertEquals(13, CommonUtil.getUnicastAddress());
        // 7 lies below the saved 13 and is ignored. 40 lies above it and is stored.
        service.setNextAddress(7);
        assertEquals(13, CommonUtil.getUnicastAddress());
        service.setNextAddress(40);
        assertEquals(40, CommonUtil.getUnicastAddress());
        // A node list that ends at 13 cannot lower the saved 40.
        assertEquals(40, service.getUnicastAddress(Arrays.asList(node(10, 3))));
    }
}
