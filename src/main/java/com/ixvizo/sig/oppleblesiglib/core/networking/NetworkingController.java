package com.ixvizo.sig.oppleblesiglib.core.networking;

import android.util.SparseArray;

import com.ixvizo.sig.oppleblesiglib.core.Encipher;
import com.ixvizo.sig.oppleblesiglib.core.MeshUtils;
import com.ixvizo.sig.oppleblesiglib.core.message.MeshMessage;
import com.ixvizo.sig.oppleblesiglib.util.ByteUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Network, lower and upper transport layers of the Mesh Profile for one network key: builds the
 * network PDUs of access and proxy configuration messages, and takes received network PDUs apart
 * (de-obfuscation, decryption, replay check, reassembly, segment acknowledgement). IV index and
 * sequence number live here.
 */
public class NetworkingController {
    /** Receives what the layers produce. */
    public interface Callback {
        void onAccessMessage(int src, int dst, int opcode, byte[] params, AccessType accessType);

        /** A network PDU to send (segment acknowledgements). */
        void onNetworkPduOut(byte[] networkPdu);

        void onNetworkInfoUpdate(int ivIndex, int sequenceNumber);
    }

    public static final int NONCE_NETWORK = 0x00;
    public static final int NONCE_APPLICATION = 0x01;
    public static final int NONCE_DEVICE = 0x02;
    public static final int NONCE_PROXY = 0x03;
    /** Largest access payload sent unsegmented (15-byte upper transport PDU with a 4-byte TransMIC). */
    public static final int MAX_UNSEGMENTED_ACCESS = 11;
    public static final int SEGMENT_SIZE = 12;
    /** IV Update: the largest step a beacon may move the IV index. */
    private static final int IV_MAX_STEP = 42;

    /** The network key as configured (hex text) and the app's own unicast address. */
    public String networkKey;
    public int localAddress;

    private final AtomicInteger sequenceNumber = new AtomicInteger();
    private byte[] netKey;
    private int netKeyIndex;
    private int nid;
    private byte[] encryptionKey;
    private byte[] privacyKey;
    private byte[] networkId;
    private byte[] beaconKey;
    private int ivIndex;
    private boolean ivUpdating;
    private SparseArray<byte[]> appKeyMap = new SparseArray<>();
    private SparseArray<byte[]> deviceKeyMap = new SparseArray<>();
    private int tid;
    private Callback callback;

    /** Highest (IV index, SeqAuth) taken per source address (replay protection). */
    private final Map<Integer, Long> replay = new HashMap<>();
    private final Map<Integer, Reassembly> reassemblies = new HashMap<>();
    private final Set<String> completed = new HashSet<>();

    private static class Reassembly {
        int seqZero;
        long seqAuth;
        int segN;
        int szmic;
        int akfAid;
        int dst;
        int iv;
        byte[][] segments;
        int received;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public synchronized void setup(byte[] netKey, String networkKeyStr, int netKeyIndex, SparseArray<byte[]> appKeys,
                                   SparseArray<byte[]> deviceKeys, int ivIndex, int sequenceNumber, int localAddress) {
        this.netKey = Arrays.copyOf(netKey, 16);
        this.networkKey = networkKeyStr != null ? networkKeyStr : ByteUtil.byteToHexTowStringNoBlank(this.netKey);
        this.netKeyIndex = netKeyIndex;
        byte[] k2 = Encipher.k2(this.netKey, new byte[]{0});
        nid = k2[0];
        encryptionKey = Arrays.copyOfRange(k2, 1, 17);
        privacyKey = Arrays.copyOfRange(k2, 17, 33);
        networkId = Encipher.k3(this.netKey);
        beaconKey = Encipher.k1(this.netKey, Encipher.s1("nkbk"), "id128\u0001".getBytes(StandardCharsets.US_ASCII));
        appKeyMap = appKeys != null ? appKeys : new SparseArray<>();
        deviceKeyMap = deviceKeys != null ? deviceKeys : new SparseArray<>();
        this.ivIndex = ivIndex;
        this.ivUpdating = false;
        this.sequenceNumber.set(sequenceNumber);
        this.localAddress = localAddress;
        replay.clear();
        reassemblies.clear();
        completed.clear();
    }

    public boolean isSetUp() {
        return netKey != null;
    }

    public byte[] getNetKey() {
        return netKey;
    }

    public int getNetKeyIndex() {
        return netKeyIndex;
    }

    public byte[] getNetworkId() {
        return networkId;
    }

    public int getIvIndex() {
        return ivIndex;
    }

    public boolean isIvUpdating() {
        return ivUpdating;
    }

    /** The IV index messages are sent with: one less while an IV Update is in progress. */
    public int getTransmitIvIndex() {
        return ivUpdating ? ivIndex - 1 : ivIndex;
    }

    public AtomicInteger getSequenceNumber() {
        return sequenceNumber;
    }

    public synchronized void putDeviceKey(int address, byte[] deviceKey) {
        deviceKeyMap.put(address, deviceKey);
    }

    public synchronized void removeDeviceKey(int address) {
        deviceKeyMap.remove(address);
    }

    public synchronized byte[] getAppKey(int index) {
        return appKeyMap.get(index);
    }

    public synchronized boolean hasDeviceKey(int address) {
        return deviceKeyMap.get(address) != null;
    }

    // ---- sending ----

    /** Opcode bytes then parameters; the next TID is written at the TID position. */
    public synchronized byte[] createAccessPayload(MeshMessage message) {
        byte[] params = message.getParams() != null ? message.getParams().clone() : new byte[0];
        int tidPosition = message.getTidPosition();
        if (tidPosition >= 0 && tidPosition < params.length) {
            params[tidPosition] = (byte) (++tid);
        }
        return Encipher.concat(opcodeBytes(message.getOpcode()), params);
    }

    /**
     * Opcode bytes: above 0xFFFF three bytes (vendor), above 0xFF two, 0xC0-0xFF a vendor opcode of
     * the maker's company id, else one byte.
     */
    public static byte[] opcodeBytes(int opcode) {
        if (opcode > 0xFFFF) {
            return new byte[]{(byte) (opcode >> 16), (byte) (opcode >> 8), (byte) opcode};
        } else if (opcode > 0xFF) {
            return new byte[]{(byte) (opcode >> 8), (byte) opcode};
        } else if (opcode >= 0xC0) {
            return new byte[]{(byte) opcode, (byte) (MeshUtils.VENDOR_ID_LE >> 8), (byte) MeshUtils.VENDOR_ID_LE};
        }
        return new byte[]{(byte) opcode};
    }

    /**
     * The network PDUs of an access message: encrypted with the application key of its index (or
     * the destination's device key), segmented when longer than 11 bytes or asked to be, each
     * secured with the network key. Null when the key is unknown or the network is not set up.
     */
    public synchronized List<byte[]> createAccessPdus(MeshMessage message, byte[] access) {
        if (!isSetUp()) return null;
        int src = message.getSourceAddress() != 0 ? message.getSourceAddress() : localAddress;
        int dst = message.getDestinationAddress();
        boolean app = message.getAccessType() != AccessType.DEVICE;
        byte[] key = app ? appKeyMap.get(message.getAppKeyIndex()) : deviceKeyMap.get(dst);
        if (key == null || dst == MeshUtils.ADDRESS_UNASSIGNED) return null;
        int akfAid = app ? 0x40 | Encipher.k4(key) : 0;
        boolean segmented = message.isSegmented() || access.length > MAX_UNSEGMENTED_ACCESS;
        int szmic = segmented ? message.getSzmic() & 1 : 0;
        int iv = getTransmitIvIndex();
        int seqAuth = nextSequenceNumber();
        byte[] nonce = nonce(app ? NONCE_APPLICATION : NONCE_DEVICE, szmic << 7, seqAuth, src, dst, iv);
        byte[] upper = Encipher.ccmEncrypt(key, nonce, access, szmic == 1 ? 8 : 4);
        int ttl = message.getTtl() & 0x7F;
        List<byte[]> pdus = new ArrayList<>();
        if (!segmented) {
            pdus.add(encodeNetworkPdu(0, ttl, seqAuth, src, dst, Encipher.concat(new byte[]{(byte) akfAid}, upper), iv));
            return pdus;
        }
        int seqZero = seqAuth & 0x1FFF;
        int segN = (upper.length - 1) / SEGMENT_SIZE;
        for (int segO = 0; segO <= segN; segO++) {
            byte[] chunk = Arrays.copyOfRange(upper, segO * SEGMENT_SIZE, Math.min(upper.length, (segO + 1) * SEGMENT_SIZE));
            byte[] header = {(byte) (0x80 | akfAid), (byte) (szmic << 7 | seqZero >> 6),
                    (byte) ((seqZero & 0x3F) << 2 | segO >> 3), (byte) ((segO & 0x07) << 5 | segN)};
            int seq = segO == 0 ? seqAuth : nextSequenceNumber();
            pdus.add(encodeNetworkPdu(0, ttl, seq, src, dst, Encipher.concat(header, chunk), iv));
        }
        return pdus;
    }

    /** A proxy configuration message (opcode and parameters) to the connected proxy. */
    public synchronized byte[] createProxyConfigurationPdu(byte[] message) {
        int iv = getTransmitIvIndex();
        return encodePdu(NONCE_PROXY, 1, 0, nextSequenceNumber(), localAddress, MeshUtils.ADDRESS_UNASSIGNED, message, iv);
    }

    private int nextSequenceNumber() {
        return sequenceNumber.getAndIncrement() & 0xFFFFFF;
    }

    public byte[] encodeNetworkPdu(int ctl, int ttl, int seq, int src, int dst, byte[] transportPdu, int iv) {
        return encodePdu(NONCE_NETWORK, ctl, ttl, seq, src, dst, transportPdu, iv);
    }

    private byte[] encodePdu(int nonceType, int ctl, int ttl, int seq, int src, int dst, byte[] transportPdu, int iv) {
        int ctlTtl = ctl << 7 | ttl;
        byte[] nonce = nonce(nonceType, nonceType == NONCE_NETWORK ? ctlTtl : 0, seq, src, 0, iv);
        byte[] enc = Encipher.ccmEncrypt(encryptionKey, nonce,
                Encipher.concat(new byte[]{(byte) (dst >> 8), (byte) dst}, transportPdu), ctl == 1 ? 8 : 4);
        byte[] pecb = pecb(iv, enc);
        byte[] header = {(byte) ctlTtl, (byte) (seq >> 16), (byte) (seq >> 8), (byte) seq, (byte) (src >> 8), (byte) src};
        byte[] pdu = new byte[7 + enc.length];
        pdu[0] = (byte) ((iv & 1) << 7 | nid);
        for (int i = 0; i < 6; i++) pdu[1 + i] = (byte) (header[i] ^ pecb[i]);
        System.arraycopy(enc, 0, pdu, 7, enc.length);
        return pdu;
    }

    private byte[] pecb(int iv, byte[] encrypted) {
        byte[] plain = new byte[16];
        plain[5] = (byte) (iv >> 24);
        plain[6] = (byte) (iv >> 16);
        plain[7] = (byte) (iv >> 8);
        plain[8] = (byte) iv;
        System.arraycopy(encrypted, 0, plain, 9, 7);
        return Encipher.aes(privacyKey, plain);
    }

    /** Nonce: type, second byte, SEQ (3), SRC (2), DST or padding (2), IV index (4). */
    static byte[] nonce(int type, int second, int seq, int src, int dst, int iv) {
        return new byte[]{(byte) type, (byte) second, (byte) (seq >> 16), (byte) (seq >> 8), (byte) seq,
                (byte) (src >> 8), (byte) src, (byte) (dst >> 8), (byte) dst,
                (byte) (iv >> 24), (byte) (iv >> 16), (byte) (iv >> 8), (byte) iv};
    }

    // ---- receiving ----

    /** A network PDU taken apart: header fields and the decrypted transport PDU. */
    public static class NetworkPdu {
        public int ctl, ttl, seq, src, dst, iv;
        public byte[] transportPdu;
    }

    /** Decrypts a network PDU (or, with proxy, a proxy configuration message); null if not ours. */
    public synchronized NetworkPdu decodeNetworkPdu(byte[] pdu, boolean proxy) {
        if (!isSetUp() || pdu.length < 14 || (pdu[0] & 0x7F) != nid) return null;
        int iv = ((pdu[0] >> 7) & 1) == (ivIndex & 1) ? ivIndex : ivIndex - 1;
        byte[] enc = Arrays.copyOfRange(pdu, 7, pdu.length);
        byte[] pecb = pecb(iv, enc);
        byte[] header = new byte[6];
        for (int i = 0; i < 6; i++) header[i] = (byte) (pdu[1 + i] ^ pecb[i]);
        NetworkPdu out = new NetworkPdu();
        out.ctl = (header[0] >> 7) & 1;
        out.ttl = header[0] & 0x7F;
        out.seq = (header[1] & 0xFF) << 16 | (header[2] & 0xFF) << 8 | (header[3] & 0xFF);
        out.src = (header[4] & 0xFF) << 8 | (header[5] & 0xFF);
        out.iv = iv;
        byte[] nonce = nonce(proxy ? NONCE_PROXY : NONCE_NETWORK, proxy ? 0 : header[0] & 0xFF, out.seq, out.src, 0, iv);
        byte[] plain = Encipher.ccmDecrypt(encryptionKey, nonce, enc, out.ctl == 1 ? 8 : 4);
        if (plain == null || plain.length < 3) return null;
        out.dst = (plain[0] & 0xFF) << 8 | (plain[1] & 0xFF);
        out.transportPdu = Arrays.copyOfRange(plain, 2, plain.length);
        return out;
    }

    /** Takes a received network PDU through the lower and upper transport layers. */
    public void onNetworkPdu(byte[] pdu) {
        NetworkPdu net = decodeNetworkPdu(pdu, false);
        if (net == null || net.src == localAddress || net.ctl == 1) return;
        if (MeshUtils.isUnicastAddress(net.dst) && net.dst != localAddress) return;
        byte[] lower = net.transportPdu;
        if ((lower[0] & 0x80) == 0) {
            long seqAuth = (net.iv & 0xFFFFFFFFL) << 24 | net.seq;
            if (!checkReplay(net.src, seqAuth)) return;
            deliver(net.src, net.dst, lower[0] & 0x7F, 0, net.seq, net.iv, Arrays.copyOfRange(lower, 1, lower.length));
        } else if (lower.length > 4) {
            onSegment(net, lower);
        }
    }

    private synchronized boolean checkReplay(int src, long seqAuth) {
        Long last = replay.get(src);
        if (last != null && seqAuth <= last) return false;
        replay.put(src, seqAuth);
        return true;
    }

    private void onSegment(NetworkPdu net, byte[] lower) {
        int szmic = (lower[1] >> 7) & 1;
        int seqZero = (lower[1] & 0x7F) << 6 | (lower[2] & 0xFF) >> 2;
        int segO = (lower[2] & 0x03) << 3 | (lower[3] & 0xFF) >> 5;
        int segN = lower[3] & 0x1F;
        int seqAuth24 = net.seq - ((net.seq - seqZero) & 0x1FFF);
        long seqAuth = (net.iv & 0xFFFFFFFFL) << 24 | (seqAuth24 & 0xFFFFFF);
        String id = net.src + ":" + seqAuth;
        Reassembly r;
        synchronized (this) {
            if (completed.contains(id)) {
                sendAck(net.src, net.dst, seqZero, segN, net.iv);
                return;
            }
            r = reassemblies.get(net.src);
            if (r == null || r.seqAuth != seqAuth) {
                Long last = replay.get(net.src);
                if (last != null && seqAuth <= last) return;
                r = new Reassembly();
                r.seqZero = seqZero;
                r.seqAuth = seqAuth;
                r.segN = segN;
                r.szmic = szmic;
                r.akfAid = lower[0] & 0x7F;
                r.dst = net.dst;
                r.iv = net.iv;
                r.segments = new byte[segN + 1][];
                reassemblies.put(net.src, r);
            }
            if (segO > r.segN || r.segments[segO] != null) return;
            r.segments[segO] = Arrays.copyOfRange(lower, 4, lower.length);
            if (++r.received <= r.segN) return;
            reassemblies.remove(net.src);
            if (completed.size() > 256) completed.clear();
            completed.add(id);
            replay.put(net.src, seqAuth);
        }
        sendAck(net.src, r.dst, seqZero, segN, net.iv);
        deliver(net.src, r.dst, r.akfAid, r.szmic, (int) (seqAuth & 0xFFFFFF), r.iv, Encipher.concat(r.segments));
    }

    /** Segment Acknowledgment (all segments received) for a message sent to this app's address. */
    private void sendAck(int src, int dst, int seqZero, int segN, int iv) {
        if (dst != localAddress || callback == null) return;
        long block = segN == 31 ? 0xFFFFFFFFL : (1L << (segN + 1)) - 1;
        byte[] ack = {0x00, (byte) (seqZero >> 6), (byte) ((seqZero & 0x3F) << 2),
                (byte) (block >> 24), (byte) (block >> 16), (byte) (block >> 8), (byte) block};
        byte[] pdu;
        synchronized (this) {
            pdu = encodeNetworkPdu(1, MeshMessage.DEFAULT_TTL, nextSequenceNumber(), localAddress, src, ack, getTransmitIvIndex());
        }
        callback.onNetworkPduOut(pdu);
    }

    /** Decrypts an upper transport access PDU with the device key of the source or a matching application key. */
    private void deliver(int src, int dst, int akfAid, int szmic, int seqAuth, int iv, byte[] upper) {
        byte[] access = null;
        int micSize = szmic == 1 ? 8 : 4;
        synchronized (this) {
            if ((akfAid & 0x40) == 0) {
                byte[] deviceKey = deviceKeyMap.get(src);
                if (deviceKey != null) {
                    access = Encipher.ccmDecrypt(deviceKey, nonce(NONCE_DEVICE, szmic << 7, seqAuth, src, dst, iv), upper, micSize);
                }
            } else {
                for (int i = 0; i < appKeyMap.size() && access == null; i++) {
                    byte[] appKey = appKeyMap.valueAt(i);
                    if (Encipher.k4(appKey) == (akfAid & 0x3F)) {
                        access = Encipher.ccmDecrypt(appKey, nonce(NONCE_APPLICATION, szmic << 7, seqAuth, src, dst, iv), upper, micSize);
                    }
                }
            }
        }
        if (access == null || access.length == 0 || callback == null) return;
        int b0 = access[0] & 0xFF;
        int len = (b0 & 0x80) == 0 ? 1 : (b0 & 0x40) == 0 ? 2 : 3;
        if (access.length < len) return;
        int opcode = 0;
        for (int i = 0; i < len; i++) opcode = opcode << 8 | (access[i] & 0xFF);
        callback.onAccessMessage(src, dst, opcode, Arrays.copyOfRange(access, len, access.length),
                (akfAid & 0x40) == 0 ? AccessType.DEVICE : AccessType.APPLICATION);
    }

    /**
     * A Secure Network Beacon of this network: when authentic and it moves the IV index forward
     * (by at most 42) or changes the IV Update flag, the IV index is taken over. Leaving an IV
     * Update starts the sequence numbers again from 0.
     */
    public void onSecureNetworkBeacon(byte[] beacon) {
        int newIv;
        boolean updating;
        int seq;
        synchronized (this) {
            if (!isSetUp() || beacon.length < 22 || beacon[0] != 0x01) return;
            byte[] signed = Arrays.copyOfRange(beacon, 1, 14);
            byte[] auth = Arrays.copyOf(Encipher.aesCmac(beaconKey, signed), 8);
            if (!Arrays.equals(auth, Arrays.copyOfRange(beacon, 14, 22))
                    || !Arrays.equals(networkId, Arrays.copyOfRange(beacon, 2, 10))) return;
            newIv = (beacon[10] & 0xFF) << 24 | (beacon[11] & 0xFF) << 16 | (beacon[12] & 0xFF) << 8 | (beacon[13] & 0xFF);
            updating = (beacon[1] & 0x02) != 0;
            long step = (newIv & 0xFFFFFFFFL) - (ivIndex & 0xFFFFFFFFL);
            if (step < 0 || step > IV_MAX_STEP || (step == 0 && updating == ivUpdating)) return;
            if (!updating && (step > 0 || ivUpdating)) sequenceNumber.set(0);
            ivIndex = newIv;
            ivUpdating = updating;
            seq = sequenceNumber.get();
        }
        if (callback != null) callback.onNetworkInfoUpdate(newIv, seq);
    }
}
