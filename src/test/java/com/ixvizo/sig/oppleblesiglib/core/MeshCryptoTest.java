/*
 * Checks the mesh crypto against the Mesh Profile sample data: key derivation, network PDU encode
 * and decode, and access messages with app and device keys. It also covers segment reassembly with
 * acks and IV Update through secure network beacons. Each test builds a fresh NetworkingController
 * with the sample keys. Received access messages are written as "src>dst opcode params" in hex,
 * and outgoing network PDUs are collected in a list.
 */
package com.ixvizo.sig.oppleblesiglib.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.SparseArray;

import com.ixvizo.sig.oppleblesiglib.core.message.MeshMessage;
import com.ixvizo.sig.oppleblesiglib.core.networking.AccessType;
import com.ixvizo.sig.oppleblesiglib.core.networking.NetworkingController;
import com.ixvizo.sig.oppleblesiglib.util.ByteUtil;
import com.ixvizo.sig.oppleblesiglib.util.DeviceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Mesh Profile 1.0.1 section 8 sample data. */
@RunWith(RobolectricTestRunner.class)
public class MeshCryptoTest {
    static final String NET_KEY = "7dd7364cd842ad18c17c2b820c84c3d6";
    static final String APP_KEY = "6351a8f2f6682d87a87fec9357e0a69f";
    /**
     * The device key of the sample data. controller() files it under whichever node address the
     * test names.
     */
    static final String DEV_KEY = "9d6dd0e96eb25dc19a40ed9914f8f03f";

    static byte[] h(String hex) {
        return ByteUtil.hexStringTo16Byte(hex);
    }

    /**
     * Lowercase hex, so results compare with the sample data as written.
     */
    static String hex(byte[] b) {
        return ByteUtil.byteToHexTowStringNoBlank(b).toLowerCase();
    }

    /** Sample keys, IV index, sequence number and own address; the device key belongs to node 0x1201 or 0x0003. */
    static NetworkingController controller(int iv, int seq, int local, int deviceKeyAddress, List<String> received) {
        return controller(iv, seq, local, deviceKeyAddress, received, new ArrayList<>());
    }

    /**
     * The app key goes under index 0 and the device key under the given address. setup also
     * receives the IV index, the starting sequence number and the node's own address.
     */
    static NetworkingController controller(int iv, int seq, int local, int deviceKeyAddress, List<String> received, List<byte[]> out) {
        SparseArray<byte[]> apps = new SparseArray<>();
        apps.put(0, h(APP_KEY));
        SparseArray<byte[]> devices = new SparseArray<>();
        devices.put(deviceKeyAddress, h(DEV_KEY));
        NetworkingController c = new NetworkingController();
        c.setup(h(NET_KEY), NET_KEY, 0, apps, devices, iv, seq, local);
        c.setCallback(new NetworkingController.Callback() {
            public void onAccessMessage(int src, int dst, int opcode, byte[] params, AccessType accessType) {
                received.add(Integer.toHexString(src) + ">" + Integer.toHexString(dst) + " " + Integer.toHexString(opcode) + " " + hex(params));
            }

            public void onNetworkPduOut(byte[] networkPdu) {
                out.add(networkPdu);
            }

            public void onNetworkInfoUpdate(int ivIndex, int sequenceNumber) {
            }
        });
        return c;
    }

    @Test
    public void keyDerivationFunctions() {
        // The sample values for s1, k1, k2, k3 and k4. The k2 output is NID, encryption key and
        // privacy key in one string.
        assertEquals("b73cefbd641ef2ea598c2b6efb62f79c", hex(Encipher.s1("test")));
        assertEquals("f6ed15a8934afbe7d83e8dcb57fcf5d7", hex(Encipher.k1(h("3216d1509884b533248541792b877f98"),
                h("2ba14ffa0df84a2831938d57d276cab4"), h("5a09d60797eeb4478aada59db3352a0d"))));
        assertEquals("7f9f589181a0f50de73c8070c7a6d27f464c715bd4a64b938f99b453351653124f",
                hex(Encipher.k2(h("f7a2a44f8e8a8029064f173ddc1e2b00"), new byte[]{0})));
        assertEquals("ff046958233db014", hex(Encipher.k3(h("f7a2a44f8e8a8029064f173ddc1e2b00"))));
        assertEquals("3ecaff672f673370", hex(Encipher.k3(h(NET_KEY))));
        assertEquals(0x38, Encipher.k4(h("3216d1509884b533248541792b877f98")));
        assertEquals(0x26, Encipher.k4(h(APP_KEY)));
        // The app compares this id with the Network ID of proxy adverts.
        assertEquals("3ECAFF672F673370", DeviceUtil.getNetworkId(NET_KEY));
    }

    @Test
    public void networkLayerMessage1() {
        NetworkingController c = controller(0x12345678, 1, 0x1201, 0x0003, new ArrayList<>());
        byte[] pdu = c.encodeNetworkPdu(1, 0, 1, 0x1201, 0xfffd, h("034b50057e400000010000"), 0x12345678);
        assertEquals("68eca487516765b5e5bfdacbaf6cb7fb6bff871f035444ce83a670df", hex(pdu));
        NetworkingController.NetworkPdu back = c.decodeNetworkPdu(pdu, false);
        assertEquals(0xfffd, back.dst);
        assertEquals("034b50057e400000010000", hex(back.transportPdu));
        // Flipping one bit of byte 20 breaks authentication, so decode returns null.
        pdu[20] ^= 1;
        assertNull(c.decodeNetworkPdu(pdu, false));
    }

    @Test
    public void applicationKeyMessage18AndIvIndexBit() {
        // Sequence number 7 and own address 0x1201 are the sample data's sender values for message
        // #18.
        NetworkingController c = controller(0x12345678, 7, 0x1201, 0x0003, new ArrayList<>());
        MeshMessage m = new MeshMessage();
        m.setOpcode(0x04);
        m.setParams(h("00000000"));
        m.setDestinationAddress(0xffff);
        m.setTtl(3);
        List<byte[]> pdus = c.createAccessPdus(m, c.createAccessPayload(m));
        assertEquals(1, pdus.size());
        assertEquals("6848cba437860e5673728a627fb938535508e21a6baf57", hex(pdus.get(0)));
        // Message #20 was sent with IV index 0x12345677: its IVI bit picks IV index - 1 when received.
        List<String> received = new ArrayList<>();
        // A second controller at address 0x0001 receives message #20.
        controller(0x12345678, 0, 0x0001, 0x0003, received).onNetworkPdu(h("e85cca51e2e8998c3dc87344a16c787f6b08cc897c941a5368"));
        assertEquals("[1234>ffff 4 000000010703]", received.toString());
    }

    @Test
    public void deviceKeySegmentedMessage6AndStatusMessage16() {
        // The sender is 0x0003 with sequence 0x3129ab, and the device key belongs to the
        // destination 0x1201. The 19-byte payload does not fit one PDU and is split into two
        // segments.
        NetworkingController c = controller(0x12345678, 0x3129ab, 0x0003, 0x1201, new ArrayList<>());
        MeshMessage m = new MeshMessage();
        m.setOpcode(0x00);
        m.setParams(h("5634126351a8f2f6682d87a87fec9357e0a69f"));
        m.setAccessType(AccessType.DEVICE);
        m.setDestinationAddress(0x1201);
        m.setTtl(4);
        List<byte[]> pdus = c.createAccessPdus(m, c.createAccessPayload(m));
        assertEquals("68cab5c5348a230afba8c63d4e686364979deaf4fd40961145939cda0e", hex(pdus.get(0)));
        assertEquals("681615b5dd4a846cae0c032bf0746f44f1b8cc8ce5edc57e55beed49c0", hex(pdus.get(1)));
        List<String> received = new ArrayList<>();
        // Status message #16 is decrypted with the device key of 0x1201 and reported with opcode
        // 0x8003.
        controller(0x12345678, 0, 0x0003, 0x1201, received).onNetworkPdu(h("68e80e5da5af0e6b9be7f5a642f2f98680e61c3a8b47f228"));
        assertEquals("[1201>3 8003 00563412]", received.toString());
    }

    @Test
    public void segmentedReceiveReassemblesOnceAndAcknowledges() {
        List<String> received = new ArrayList<>();
        List<byte[]> out = new ArrayList<>();
        // Message #6 received as node 0x1201, segments out of order and repeated.
        NetworkingController c = controller(0x12345678, 0, 0x1201, 0x0003, received, out);
        byte[] seg0 = h("68cab5c5348a230afba8c63d4e686364979deaf4fd40961145939cda0e");
        byte[] seg1 = h("681615b5dd4a846cae0c032bf0746f44f1b8cc8ce5edc57e55beed49c0");
        // The second segment arrives first, and then again after the first. The message is still
        // expected to be delivered exactly once.
        c.onNetworkPdu(seg1);
        c.onNetworkPdu(seg0);
        c.onNetworkPdu(seg1);
        assertEquals("[3>1201 0 5634126351a8f2f6682d87a87fec9357e0a69f]", received.toString());
        assertEquals(2, out.size());
        // The first outgoing PDU is a control message back to the sender 0x0003, acknowledging the
        // segments.
        NetworkingController.NetworkPdu ack = c.decodeNetworkPdu(out.get(0), false);
        assertEquals(1, ack.ctl);
        assertEquals(0x0003, ack.dst);
        assertEquals("0026ac00000003", hex(ack.transportPdu));
    }

    @Test
    public void secureNetworkBeaconsDriveTheIvUpdate() {
        NetworkingController c = controller(0x12345678, 100, 0x0001, 0x0003, new ArrayList<>());
        byte[] update = h("01023ecaff672f67337012345679c2af80ad072a135c");
        byte[] forged = update.clone();
        // Flipping a bit of byte 21 breaks the beacon's authentication, so it is ignored and the
        // IV index stays.
        forged[21] ^= 1;
        c.onSecureNetworkBeacon(forged);
        assertEquals(0x12345678, c.getIvIndex());
        // 8.4.4: IV Update in progress, still sending with the old IV index.
        c.onSecureNetworkBeacon(update);
        assertEquals(0x12345679, c.getIvIndex());
        assertEquals(0x12345678, c.getTransmitIvIndex());
        // While the update is in progress, the sequence number keeps counting from 100.
        assertEquals(100, c.getSequenceNumber().get());
        // 8.4.5: back to normal operation, sequence numbers start again.
        c.onSecureNetworkBeacon(h("01003ecaff672f67337012345679c62f09e4c957f59d"));
        assertEquals(0x12345679, c.getTransmitIvIndex());
        // Once the new IV index is used for sending, sequence numbers restart at 0.
        assertEquals(0, c.getSequenceNumber().get());
        // 8.4.3 carries an older IV index and is ignored.
        c.onSecureNetworkBeacon(h("01003ecaff672f673370123456788ea261582f364f6f"));
        assertEquals(0x12345679, c.getIvIndex());
    }
}
