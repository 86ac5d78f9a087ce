// Stand-in for a SIG mesh lighting device (a device, not code), plugged into Robolectric's
// Bluetooth shadows: it advertises in the layouts DeviceUtil parses (0x1827 unprovisioned, 0x1828
// node with its Network ID and unicast address), takes a GATT connection on its cached
// BluetoothDevice (Mesh Provisioning or Mesh Proxy service; the app's writes are caught through
// the characteristic's setValue, answers go out through the GATT callback's
// onCharacteristicChanged), is provisioned (PB-GATT, or PB-Remote through a node's Remote
// Provisioning Server), runs a proxy server with its filter and the models it answers: Config
// (AppKey Add, Model Subscription Add for Generic OnOff, Heartbeat Publication Set, Node Reset),
// Remote Provisioning Server, Generic OnOff Server on each element, and the maker's vendor model
// (notify switch, start scan -> Remote Provisioning Scan Reports, online status). Its network and
// transport layers are the project's own NetworkingController (one per element, as sequence numbers
// are per element), so all crypto is the project's. Keeps its own state: keys, address, groups,
// on/off, heartbeat publication.
package com.ixvizo.stubs.mesh;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;
import android.util.SparseArray;

import com.ixvizo.sig.oppleblesiglib.core.Encipher;
import com.ixvizo.sig.oppleblesiglib.core.MeshUtils;
import com.ixvizo.sig.oppleblesiglib.core.message.MeshMessage;
import com.ixvizo.sig.oppleblesiglib.core.networking.AccessType;
import com.ixvizo.sig.oppleblesiglib.core.networking.NetworkingController;
import com.ixvizo.sig.oppleblesiglib.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class MeshNode {
    private static final int PDU_NETWORK = 0, PDU_BEACON = 1, PDU_PROXY_CONFIGURATION = 2, PDU_PROVISIONING = 3;
    private static final int FILTER_ACCEPT = 0;
    private static final int SAR_COMPLETE = 0, SAR_FIRST = 1, SAR_CONTINUATION = 2, SAR_LAST = 3;
    /** Proxy PDU bytes per notification at the default ATT MTU (23 - 3 - 1 header byte). */
    private static final int NOTIFY_SIZE = 19;
    private static final int OP_APP_KEY_ADD = 0x00, OP_APP_KEY_STATUS = 0x8003, OP_HEARTBEAT_PUB_SET = 0x8039,
            OP_HEARTBEAT_PUB_STATUS = 0x06, OP_SUB_ADD = 0x801B, OP_SUB_STATUS = 0x801F, OP_NODE_RESET = 0x8049,
            OP_NODE_RESET_STATUS = 0x804A, OP_RP_SCAN_REPORT = 0x8055, OP_RP_LINK_OPEN = 0x8059, OP_RP_LINK_CLOSE = 0x805A,
            OP_RP_LINK_STATUS = 0x805B, OP_RP_LINK_REPORT = 0x805C, OP_RP_PDU_SEND = 0x805D, OP_RP_PDU_OUTBOUND_REPORT = 0x805E,
            OP_RP_PDU_REPORT = 0x805F, OP_ONOFF_GET = 0x8201, OP_ONOFF_SET = 0x8202, OP_ONOFF_SET_UNACK = 0x8203,
            OP_ONOFF_STATUS = 0x8204;
    /** The maker's vendor opcodes (company 0x0539): notify switch, start scan, online status get and status. */
    private static final int OP_NOTIFY_SWITCH = 0xC13905, OP_START_SCAN = 0xC23905, OP_ONLINE_GET = 0xC33905,
            OP_ONLINE_STATUS = 0xC4;
    private static final int MODEL_GENERIC_ONOFF_SERVER = 0x1000;
    /** Group the vendor model listens to from the factory (its scan requests). */
    private static final int GROUP_VENDOR = 0xF000;
    private static final int RP_LINK_CANNOT_OPEN = 0x04, RP_INVALID_STATE = 0x02;
    private static final int RP_IDLE = 0x00, RP_LINK_OPENING = 0x01, RP_LINK_ACTIVE = 0x02;

    public final String mac;
    public final int elementCount;
    public final boolean supportFast;
    public int rssi = -50;
    public final int cls = 0x0012, sku = 0x0003, version = 1;
    final byte[] uuid = new byte[16];
    private final MeshAir air;

    private byte[] netKey;
    private int netKeyIndex;
    private int ivIndex;
    private boolean ivUpdating;
    private int address;
    private byte[] deviceKey;
    private final SparseArray<byte[]> appKeys = new SparseArray<>();
    private NetworkingController[] elements;
    private boolean[] onOff;
    private final List<Set<Integer>> subscriptions = new ArrayList<>();
    private byte[] heartbeatPublication;
    private boolean notify;
    private int notifyAddress;
    private final Set<Long> messageCache = new HashSet<>();

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic dataOut;
    private boolean proxyLink;
    private final ByteArrayOutputStream sar = new ByteArrayOutputStream();
    Provisionee provisionee;
    private int filterType;
    private final Set<Integer> filter = new HashSet<>();
    private MeshNode rpDevice;
    private int rpClient, rpInbound;

    private MeshNode(String mac, int elementCount, boolean supportFast) {
        this.mac = mac.toUpperCase();
        this.elementCount = elementCount;
        this.supportFast = supportFast;
        this.air = MeshAir.get();
        byte[] macLe = ByteUtil.swap(ByteUtil.hexStringTo16Byte(this.mac.replace(":", "")));
        uuid[0] = (byte) 0x39;
        uuid[1] = (byte) 0x05;
        uuid[14] = (byte) (supportFast ? 1 : 0);
        uuid[3] = (byte) sku;
        uuid[4] = (byte) (sku >> 8);
        uuid[5] = (byte) cls;
        uuid[6] = (byte) (cls >> 8);
        System.arraycopy(macLe, 0, uuid, 7, 6);
        shadowOf(air.adapter.getRemoteDevice(this.mac)).setGattConnectionInterceptor(this::onConnect);
        air.nodes.add(this);
    }

    /** An unprovisioned device switched on (element count, fast provisioning bit in its UUID). */
    public static MeshNode powerOn(String mac, int elementCount, boolean supportFast) {
        return new MeshNode(mac, elementCount, supportFast);
    }

    /** A device already in a network: one element, the app key at index 0, a device key of its own. */
    public static MeshNode powerOn(String mac, String netKey, String appKey, int address, int ivIndex) {
        MeshNode node = powerOn(mac, 1, false);
        byte[] deviceKey = new byte[16];
        new SecureRandom().nextBytes(deviceKey);
        node.provision(ByteUtil.hexStringTo16Byte(netKey), 0, (byte) 0, ivIndex, address, deviceKey);
        node.appKeys.put(0, ByteUtil.hexStringTo16Byte(appKey));
        return node;
    }

    /** Switched off: no advert, no answer to connects (they time out), its link ends. */
    public void powerOff() {
        air.nodes.remove(this);
        shadowOf(air.adapter.getRemoteDevice(mac)).setGattConnectionInterceptor(g -> { });
        dropLink();
    }

    // ---- state, for tests and the start command ----

    public boolean isProvisioned() {
        return elements != null;
    }

    public int getAddress() {
        return address;
    }

    public String getDeviceKey() {
        return deviceKey == null ? null : ByteUtil.byteToHexTowStringNoBlank(deviceKey);
    }

    public String getAppKey(int index) {
        byte[] key = appKeys.get(index);
        return key == null ? null : ByteUtil.byteToHexTowStringNoBlank(key);
    }

    public boolean isOn(int element) {
        return onOff != null && onOff[element];
    }

    public Set<Integer> getSubscriptions(int element) {
        return new TreeSet<>(subscriptions.get(element));
    }

    /** The heartbeat publication destination, -1 when none was set. */
    public int getHeartbeatDestination() {
        return heartbeatPublication == null ? -1 : le16(heartbeatPublication, 0);
    }

    public boolean isNotifying() {
        return notify;
    }

    /** Moves to this IV index (and IV Update state) as the network does; a connected proxy client gets the beacon. */
    public void setIvIndex(int ivIndex, boolean updating) {
        air.post(() -> {
            this.ivIndex = ivIndex;
            this.ivUpdating = updating;
            for (NetworkingController element : elements) element.onSecureNetworkBeacon(beacon());
            if (proxyLink) notifyClient(PDU_BEACON, beacon());
        });
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(mac);
        if (!isProvisioned()) return sb.append(" unprovisioned").append(supportFast ? " fast" : "").toString();
        sb.append(String.format(" node 0x%04X", address)).append(" appKeys=").append(appKeys.size());
        for (int i = 0; i < elementCount; i++) {
            sb.append(" [").append(onOff[i] ? "on" : "off");
            for (int group : getSubscriptions(i)) sb.append(String.format(" 0x%04X", group));
            sb.append(']');
        }
        if (heartbeatPublication != null) sb.append(String.format(" heartbeat->0x%04X", getHeartbeatDestination()));
        return sb.append(gatt != null && shadowOf(gatt).isConnected() ? " connected" : "").toString();
    }

    // ---- advertising ----

    ScanResult advert() {
        byte[] serviceData;
        if (isProvisioned()) {
            serviceData = Encipher.concat(new byte[]{0x0C, 0x16, 0x28, 0x18, 0x00}, Encipher.k3(netKey));
        } else {
            serviceData = Encipher.concat(new byte[]{0x15, 0x16, 0x27, 0x18}, uuid, new byte[2]);
        }
        byte[] maker = Encipher.concat(new byte[]{0x14, (byte) 0xFF, 0x39, 0x05, (byte) 0xA9, (byte) 0xE2},
                ByteUtil.swap(ByteUtil.hexStringTo16Byte(mac.replace(":", ""))), new byte[]{(byte) (isProvisioned() ? 1 : 0),
                        (byte) (cls >> 8), (byte) cls, (byte) (sku >> 8), (byte) sku,
                        (byte) (address >> 8), (byte) address, (byte) (version >> 8), (byte) version});
        byte[] record = Encipher.concat(new byte[]{2, 1, 6, 3, 3, (byte) (isProvisioned() ? 0x28 : 0x27), 0x18}, serviceData, maker);
        return new ScanResult(air.adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record), rssi,
                SystemClock.elapsedRealtimeNanos());
    }

    // ---- the GATT server ----

    private void onConnect(BluetoothGatt g) {
        air.post(() -> {
            if (!air.nodes.contains(this) || !air.adapter.isEnabled()) return;
            gatt = g;
            proxyLink = isProvisioned();
            sar.reset();
            filterType = FILTER_ACCEPT;
            filter.clear();
            if (!proxyLink) provisionee = new Provisionee(this, pdu -> notifyClient(PDU_PROVISIONING, pdu));
            shadowOf(g).addDiscoverableService(service(g));
            shadowOf(g).notifyConnection(mac);
        });
    }

    private BluetoothGattService service(BluetoothGatt g) {
        BluetoothGattService service = new BluetoothGattService(uuid16(proxyLink ? 0x1828 : 0x1827), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic in = new BluetoothGattCharacteristic(uuid16(proxyLink ? 0x2ADD : 0x2ADB),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                byte[] copy = value.clone();
                air.post(() -> onWrite(g, copy));
                return super.setValue(value);
            }
        };
        dataOut = new BluetoothGattCharacteristic(uuid16(proxyLink ? 0x2ADE : 0x2ADC), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        dataOut.addDescriptor(new BluetoothGattDescriptor(uuid16(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                air.post(() -> {
                    // A proxy server sends its Secure Network Beacon once the client listens.
                    if (g == gatt && proxyLink) notifyClient(PDU_BEACON, beacon());
                });
                return super.setValue(value);
            }
        });
        service.addCharacteristic(in);
        service.addCharacteristic(dataOut);
        return service;
    }

    /** The device ends its GATT link (switched off, reset, or the phone's Bluetooth went off). */
    void dropLink() {
        BluetoothGatt g = gatt;
        gatt = null;
        provisionee = null;
        if (g != null && shadowOf(g).isConnected()) shadowOf(g).notifyDisconnection(mac);
    }

    private void onWrite(BluetoothGatt g, byte[] value) {
        if (g != gatt || value.length == 0) return;
        int sarBits = (value[0] & 0xFF) >> 6;
        if (sarBits == SAR_COMPLETE || sarBits == SAR_FIRST) sar.reset();
        sar.write(value, 1, value.length - 1);
        if (sarBits == SAR_FIRST || sarBits == SAR_CONTINUATION) return;
        byte[] pdu = sar.toByteArray();
        switch (value[0] & 0x3F) {
            case PDU_PROVISIONING:
                if (!proxyLink && provisionee != null) provisionee.onPdu(pdu);
                break;
            case PDU_NETWORK:
                if (proxyLink && isProvisioned()) receive(pdu, true);
                break;
            case PDU_PROXY_CONFIGURATION:
                if (proxyLink && isProvisioned()) onProxyConfiguration(pdu);
                break;
            default:
                break;
        }
    }

    private void notifyClient(int type, byte[] payload) {
        BluetoothGatt g = gatt;
        if (g == null || !shadowOf(g).isConnected()) return;
        for (int off = 0; off == 0 || off < payload.length; off += NOTIFY_SIZE) {
            int end = Math.min(payload.length, off + NOTIFY_SIZE);
            int sarBits = payload.length <= NOTIFY_SIZE ? SAR_COMPLETE : off == 0 ? SAR_FIRST : end == payload.length ? SAR_LAST : SAR_CONTINUATION;
            byte[] value = Encipher.concat(new byte[]{(byte) (sarBits << 6 | type)}, Arrays.copyOfRange(payload, off, end));
            shadowOf(g).getGattCallback().onCharacteristicChanged(g, dataOut, value);
        }
    }

    /** Proxy filter messages: Set Filter Type, Add and Remove Addresses; each answered with Filter Status. */
    private void onProxyConfiguration(byte[] pdu) {
        NetworkingController.NetworkPdu message = elements[0].decodeNetworkPdu(pdu, true);
        if (message == null || message.transportPdu.length == 0) return;
        byte[] m = message.transportPdu;
        switch (m[0]) {
            case 0x00:
                if (m.length < 2) return;
                filterType = m[1];
                filter.clear();
                break;
            case 0x01:
            case 0x02:
                for (int i = 1; i + 1 < m.length; i += 2) {
                    int a = (m[i] & 0xFF) << 8 | (m[i + 1] & 0xFF);
                    if (m[0] == 0x01) filter.add(a); else filter.remove(a);
                }
                break;
            default:
                return;
        }
        notifyClient(PDU_PROXY_CONFIGURATION, elements[0].createProxyConfigurationPdu(
                new byte[]{0x03, (byte) filterType, (byte) (filter.size() >> 8), (byte) filter.size()}));
    }

    private byte[] beacon() {
        byte[] signed = Encipher.concat(new byte[]{(byte) (ivUpdating ? 0x02 : 0x00)}, Encipher.k3(netKey),
                new byte[]{(byte) (ivIndex >> 24), (byte) (ivIndex >> 16), (byte) (ivIndex >> 8), (byte) ivIndex});
        byte[] beaconKey = Encipher.k1(netKey, Encipher.s1("nkbk"), "id128\u0001".getBytes(StandardCharsets.US_ASCII));
        return Encipher.concat(new byte[]{0x01}, signed, Arrays.copyOf(Encipher.aesCmac(beaconKey, signed), 8));
    }

    // ---- network: proxy and advertising bearers ----

    void onAdvPdu(byte[] pdu) {
        if (isProvisioned()) receive(pdu, false);
    }

    private void receive(byte[] pdu, boolean fromClient) {
        NetworkingController.NetworkPdu net = elements[0].decodeNetworkPdu(pdu, false);
        if (net == null || !cache(net)) return;
        if (fromClient && filterType == FILTER_ACCEPT && MeshUtils.isUnicastAddress(net.src)) filter.add(net.src);
        NetworkingController[] own = elements;
        for (NetworkingController element : own) element.onNetworkPdu(pdu);
        if (!fromClient) {
            toClient(net.dst, pdu);
        } else if (net.ttl >= 2 && !(net.dst >= address && net.dst < address + elementCount)) {
            air.transmit(this, own[0].encodeNetworkPdu(net.ctl, net.ttl - 1, net.seq, net.src, net.dst, net.transportPdu, net.iv));
        }
    }

    private boolean cache(NetworkingController.NetworkPdu net) {
        if (messageCache.size() > 10000) messageCache.clear();
        return messageCache.add((long) net.src << 48 | (net.iv & 0xFFFFFFL) << 24 | net.seq);
    }

    private void toClient(int dst, byte[] pdu) {
        if (proxyLink && (filterType == FILTER_ACCEPT) == filter.contains(dst)) notifyClient(PDU_NETWORK, pdu);
    }

    /** A network PDU this node sends: to its proxy client (filter permitting) and over the air. */
    private void originate(byte[] pdu) {
        NetworkingController.NetworkPdu net = elements[0].decodeNetworkPdu(pdu, false);
        if (net == null) return;
        cache(net);
        toClient(net.dst, pdu);
        air.transmit(this, pdu);
    }

    private void send(int element, int dst, int opcode, byte[] params, boolean deviceKey) {
        if (!isProvisioned() || (!deviceKey && appKeys.size() == 0)) return;
        MeshMessage message = new MeshMessage();
        message.setOpcode(opcode);
        message.setParams(params);
        message.setDestinationAddress(dst);
        message.setAccessType(deviceKey ? AccessType.DEVICE : AccessType.APPLICATION);
        if (!deviceKey) message.setAppKeyIndex(appKeys.keyAt(0));
        NetworkingController controller = elements[element];
        List<byte[]> pdus = controller.createAccessPdus(message, controller.createAccessPayload(message));
        if (pdus != null) {
            for (byte[] pdu : pdus) originate(pdu);
        }
    }

    // ---- provisioning ----

    byte[] capabilities() {
        return new byte[]{(byte) elementCount, 0x00, 0x01, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    /** Takes the provisioning data: becomes a node of that network at that address. */
    void provision(byte[] netKey, int netKeyIndex, byte flags, int ivIndex, int address, byte[] deviceKey) {
        this.netKey = netKey;
        this.netKeyIndex = netKeyIndex;
        this.ivIndex = ivIndex;
        this.ivUpdating = (flags & 0x02) != 0;
        this.address = address;
        this.deviceKey = deviceKey;
        appKeys.clear();
        subscriptions.clear();
        messageCache.clear();
        heartbeatPublication = null;
        notify = false;
        onOff = new boolean[elementCount];
        NetworkingController[] controllers = new NetworkingController[elementCount];
        for (int i = 0; i < elementCount; i++) {
            subscriptions.add(new HashSet<>());
            int element = i;
            controllers[i] = new NetworkingController();
            controllers[i].setCallback(new NetworkingController.Callback() {
                @Override
                public void onAccessMessage(int src, int dst, int opcode, byte[] params, AccessType accessType) {
                    onAccess(element, src, dst, opcode, params, accessType);
                }

                @Override
                public void onNetworkPduOut(byte[] networkPdu) {
                    originate(networkPdu);
                }

                @Override
                public void onNetworkInfoUpdate(int ivIndex, int sequenceNumber) {
                }
            });
            controllers[i].setup(netKey, null, netKeyIndex, appKeys, i == 0 ? new OwnDeviceKey(deviceKey) : new SparseArray<>(),
                    ivIndex, 0, address + i);
            if (ivUpdating) controllers[i].onSecureNetworkBeacon(beacon());
        }
        elements = controllers;
    }

    /** Config Node Reset: forgets the network and is an unprovisioned device again. */
    private void unprovision() {
        elements = null;
        netKey = null;
        deviceKey = null;
        address = 0;
        appKeys.clear();
        rpDevice = null;
        dropLink();
    }

    /** The device key of the node, whoever the peer is (its Config and Remote Provisioning servers). */
    private static final class OwnDeviceKey extends SparseArray<byte[]> {
        private final byte[] key;

        OwnDeviceKey(byte[] key) {
            this.key = key;
        }

        @Override
        public byte[] get(int address) {
            return key;
        }
    }

    // ---- models ----

    private boolean addressed(int element, int dst) {
        return dst == address + element || dst == MeshUtils.ADDRESS_ALL_NODES || subscriptions.get(element).contains(dst)
                || (element == 0 && dst == GROUP_VENDOR);
    }

    private void onAccess(int element, int src, int dst, int opcode, byte[] p, AccessType accessType) {
        if (!addressed(element, dst)) return;
        if (accessType == AccessType.DEVICE) {
            if (element == 0 && dst == address) onConfiguration(src, opcode, p);
            return;
        }
        switch (opcode) {
            case OP_ONOFF_GET:
                send(element, src, OP_ONOFF_STATUS, new byte[]{(byte) (onOff[element] ? 1 : 0)}, false);
                break;
            case OP_ONOFF_SET:
            case OP_ONOFF_SET_UNACK:
                if (p.length < 2 || (p[0] & 0xFF) > 1) return;
                boolean changed = onOff[element] != (p[0] == 1);
                onOff[element] = p[0] == 1;
                if (opcode == OP_ONOFF_SET) send(element, src, OP_ONOFF_STATUS, new byte[]{p[0]}, false);
                if (changed && notify) send(0, notifyAddress, OP_ONLINE_STATUS, onlineStatus(), false);
                break;
            case OP_NOTIFY_SWITCH:
                if (element != 0 || p.length < 1) return;
                notify = p[0] == 1;
                notifyAddress = src;
                break;
            case OP_START_SCAN:
                if (element != 0) return;
                for (MeshNode device : air.nodes) {
                    if (!device.isProvisioned()) {
                        send(0, src, OP_RP_SCAN_REPORT, Encipher.concat(new byte[]{(byte) device.rssi}, device.uuid, new byte[2]), true);
                    }
                }
                break;
            case OP_ONLINE_GET:
                if (element == 0) send(0, src, OP_ONLINE_STATUS, onlineStatus(), false);
                break;
            default:
                break;
        }
    }

    /** Vendor online status: the on/off state of each element. */
    private byte[] onlineStatus() {
        byte[] status = new byte[elementCount];
        for (int i = 0; i < elementCount; i++) status[i] = (byte) (onOff[i] ? 1 : 0);
        return status;
    }

    /** Config and Remote Provisioning servers (primary element, device key). */
    private boolean onConfiguration(int src, int opcode, byte[] p) {
        switch (opcode) {
            case OP_APP_KEY_ADD:
                if (p.length != 19) return true;
                int netIndex = (p[0] & 0xFF) | (p[1] & 0x0F) << 8;
                int appIndex = (p[1] & 0xFF) >> 4 | (p[2] & 0xFF) << 4;
                byte[] key = Arrays.copyOfRange(p, 3, 19);
                byte[] stored = appKeys.get(appIndex);
                int status = netIndex != netKeyIndex ? 0x04 : stored != null && !Arrays.equals(stored, key) ? 0x06 : 0x00;
                if (status == 0) appKeys.put(appIndex, key);
                send(0, src, OP_APP_KEY_STATUS, Encipher.concat(new byte[]{(byte) status}, Arrays.copyOf(p, 3)), true);
                return true;
            case OP_SUB_ADD:
                if (p.length != 6 && p.length != 8) return true;
                int element = le16(p, 0) - address;
                int group = le16(p, 2);
                int subStatus = element < 0 || element >= elementCount ? 0x01
                        : p.length != 6 || le16(p, 4) != MODEL_GENERIC_ONOFF_SERVER ? 0x02
                        : (group & 0xC000) != 0xC000 || group == MeshUtils.ADDRESS_ALL_NODES ? 0x01 : 0x00;
                if (subStatus == 0) subscriptions.get(element).add(group);
                send(0, src, OP_SUB_STATUS, Encipher.concat(new byte[]{(byte) subStatus}, p), true);
                return true;
            case OP_HEARTBEAT_PUB_SET:
                if (p.length != 9) return true;
                heartbeatPublication = p;
                send(0, src, OP_HEARTBEAT_PUB_STATUS, Encipher.concat(new byte[]{0x00}, p), true);
                return true;
            case OP_NODE_RESET:
                send(0, src, OP_NODE_RESET_STATUS, new byte[0], true);
                air.post(this::unprovision);
                return true;
            case OP_RP_LINK_OPEN:
                MeshNode device = p.length >= 16 ? air.unprovisioned(Arrays.copyOf(p, 16)) : null;
                if (rpDevice != null || device == null) {
                    send(0, src, OP_RP_LINK_STATUS, new byte[]{(byte) (rpDevice != null ? RP_INVALID_STATE : RP_LINK_CANNOT_OPEN),
                            (byte) (rpDevice != null ? RP_LINK_ACTIVE : RP_IDLE)}, true);
                    return true;
                }
                rpDevice = device;
                rpClient = src;
                rpInbound = 0;
                device.provisionee = new Provisionee(device, pdu -> air.post(() -> onRemotePdu(device, pdu)));
                send(0, src, OP_RP_LINK_STATUS, new byte[]{0x00, RP_LINK_OPENING}, true);
                air.post(() -> send(0, src, OP_RP_LINK_REPORT, new byte[]{0x00, RP_LINK_ACTIVE}, true));
                return true;
            case OP_RP_PDU_SEND:
                MeshNode target = rpDevice;
                if (target == null || p.length < 2) return true;
                send(0, src, OP_RP_PDU_OUTBOUND_REPORT, new byte[]{p[0]}, true);
                byte[] pdu = Arrays.copyOfRange(p, 1, p.length);
                air.post(() -> {
                    if (target.provisionee != null) target.provisionee.onPdu(pdu);
                });
                return true;
            case OP_RP_LINK_CLOSE:
                if (rpDevice != null) rpDevice.provisionee = null;
                rpDevice = null;
                send(0, src, OP_RP_LINK_REPORT, new byte[]{0x00, RP_IDLE}, true);
                return true;
            default:
                return false;
        }
    }

    /** A provisioning PDU from the device at the other end of the remote link, reported to the client. */
    private void onRemotePdu(MeshNode device, byte[] pdu) {
        if (device == rpDevice) send(0, rpClient, OP_RP_PDU_REPORT, Encipher.concat(new byte[]{(byte) ++rpInbound}, pdu), true);
    }

    // ---- bytes ----

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    private static int le16(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

}
