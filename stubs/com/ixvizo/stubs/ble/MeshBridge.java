/*
 * Stand-in for the BLE mesh hardware the SDK talks to (its nodes are MeshNode): plugs into
 * Robolectric's Bluetooth shadows. Every powered node advertises (maker's data FEDC, node type
 * A9E5, MAC, pair status, class, SKU, short id, version) to the running LE scans, accepts a GATT
 * connection with the mesh, brief-scan, OTA and device-information services, takes the frames the
 * SDK writes (first/middle/last framing, an 11-byte header), logs the link in with the network key
 * and carries each message to the nodes it addresses (short id, connected node, all, or a group of
 * the same network). Answers go back as notifications: framed replies on the write characteristic,
 * multicast acks and brief replies on the brief-scan characteristic, status reports on the notify
 * characteristic. Device work runs on a "mesh-radio" thread and the phone's callbacks on a
 * "bt-host" thread, as a Bluetooth stack's binder thread would; nothing is delivered while a node
 * is off or rebooting. Switched on by MeshBridge.on(nodes) (tests, the StartApp "bridge on").
 */
package com.ixvizo.stubs.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class MeshBridge {
    /** The bridge's GATT table. */
    static final UUID MESH_SERVICE = UUID.fromString("a9e50001-4d45-5348-8000-00805f9b34fb");
    static final UUID SEND_DATA = UUID.fromString("a9e50002-4d45-5348-8000-00805f9b34fb");
    static final UUID NOTIFY_DATA = UUID.fromString("a9e50003-4d45-5348-8000-00805f9b34fb");
    static final UUID BRIEF_SERVICE = UUID.fromString("a9e50010-4d45-5348-8000-00805f9b34fb");
    static final UUID BRIEF_SCAN = UUID.fromString("a9e50011-4d45-5348-8000-00805f9b34fb");
    static final UUID OTA_SERVICE = UUID.fromString("a9e50030-4d45-5348-8000-00805f9b34fb");
    static final UUID OTA_DATA = UUID.fromString("a9e50031-4d45-5348-8000-00805f9b34fb");
    static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    private static final int CONNECT_MS = 40;
    private static final int SLOT_MS = 5;
    private static final int REBOOT_MS = 300;

    private static volatile MeshBridge current;

    private final List<MeshNode> nodes = new CopyOnWriteArrayList<>();
    private final Set<Link> links = ConcurrentHashMap.newKeySet();
    private final Set<MeshNode> booting = ConcurrentHashMap.newKeySet();
    final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> thread(r, "mesh-radio"));
    final ExecutorService host = Executors.newSingleThreadExecutor(r -> thread(r, "bt-host"));
    private volatile Consumer<String> log = s -> { };
    private volatile boolean running = true;

    private MeshBridge() {
    }

    /** Switches the phone's Bluetooth and the mesh on, with these nodes. */
    public static synchronized MeshBridge on(MeshNode... nodes) {
        if (current != null) {
            current.off();
        }
        MeshBridge bridge = new MeshBridge();
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        for (MeshNode node : nodes) {
            bridge.add(node);
        }
        bridge.radio.scheduleWithFixedDelay(() -> run(bridge::advertise), 0, 100, TimeUnit.MILLISECONDS);
        current = bridge;
        return bridge;
    }

    /** The bridge switched on, or null. */
    public static MeshBridge current() {
        return current;
    }

    /** Switches the mesh off: no more adverts or answers (links are not closed). */
    public synchronized void off() {
        running = false;
        radio.shutdownNow();
        host.shutdownNow();
        if (current == this) {
            current = null;
        }
    }

    public void add(MeshNode node) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(node.address());
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName("OP");
        shadow.setGattConnectionInterceptor(gatt -> accept(node, gatt));
        nodes.add(node);
    }

    public List<MeshNode> nodes() {
        return nodes;
    }

    public MeshNode node(String mac) {
        for (MeshNode node : nodes) {
            if (node.mac.equalsIgnoreCase(mac.replace(":", ""))) {
                return node;
            }
        }
        return null;
    }

    /** Where the bridge tells what its nodes did ("light A1B2C3D4E5F6 #5: bright 80"). */
    public void setLog(Consumer<String> log) {
        this.log = log;
    }

    /** The node the phone is linked and logged in to, or null. */
    public MeshNode linkedNode() {
        for (Link link : links) {
            if (link.isUp() && link.loggedIn) {
                return link.proxy;
            }
        }
        return null;
    }

    /** The radio link breaks for a moment (as out of range): every GATT link drops. */
    public void dropLinks() {
        for (Link link : links) {
            onRadio(link::drop, 0);
        }
    }

    boolean reachable(MeshNode node) {
        return running && node.powered && !booting.contains(node);
    }

    // ---- air: adverts ----

    private void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            return;
        }
        List<ScanCallback> scans = new ArrayList<>();
        List<BluetoothAdapter.LeScanCallback> legacy = new ArrayList<>();
        try {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scans.addAll(((ShadowBluetoothLeScanner) Shadow.extract(scanner)).getScanCallbacks());
            }
            legacy.addAll(((ShadowBluetoothAdapter) Shadow.extract(adapter)).getLeScanCallbacks());
        } catch (RuntimeException busy) {
            return; // a scan is being started or stopped: next round
        }
        if (scans.isEmpty() && legacy.isEmpty()) {
            return;
        }
        for (MeshNode node : nodes) {
            if (!reachable(node)) {
                continue;
            }
            BluetoothDevice device = adapter.getRemoteDevice(node.address());
            byte[] record = node.advert();
            int rssi = node.rssi;
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
            onHost(() -> {
                for (ScanCallback scan : scans) {
                    run(() -> scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
                }
                for (BluetoothAdapter.LeScanCallback scan : legacy) {
                    run(() -> scan.onLeScan(device, rssi, record));
                }
            });
        }
    }

    // ---- GATT ----

    /** connectGatt reached a node: serve its GATT table and come up shortly if it is on the air. */
    private void accept(MeshNode node, BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        Link link = new Link(node, gatt, shadow.getGattCallback(), shadow);
        shadow.setGattCallback(link);
        shadow.addDiscoverableService(service(MESH_SERVICE, characteristic(SEND_DATA, true), characteristic(NOTIFY_DATA, false)));
        shadow.addDiscoverableService(service(BRIEF_SERVICE, characteristic(BRIEF_SCAN, false)));
        shadow.addDiscoverableService(service(OTA_SERVICE, characteristic(OTA_DATA, true)));
        BluetoothGattCharacteristic revision = new BluetoothGattCharacteristic(FIRMWARE_REVISION,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        revision.setValue(Integer.toHexString(node.version).getBytes(StandardCharsets.US_ASCII));
        shadow.addDiscoverableService(service(DEVICE_INFO, revision));
        shadow.setRssi(node.rssi);
        links.add(link);
        onRadio(() -> {
            if (reachable(node)) {
                shadow.notifyConnection(node.address());
            }
        }, CONNECT_MS);
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, boolean writable) {
        int properties = BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | (writable ? BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE : 0);
        return new BluetoothGattCharacteristic(uuid, properties,
                writable ? BluetoothGattCharacteristic.PERMISSION_WRITE : BluetoothGattCharacteristic.PERMISSION_READ);
    }

    /** A message for the mesh, as the node the phone is linked to received it. */
    private void deliver(Link link, byte[] packet) {
        Msg m = Msg.parse(packet);
        if (m == null) {
            return;
        }
        MeshNode proxy = link.proxy;
        if (m.type == 736) { // login with the network key
            link.loggedIn = m.payload.length >= 4 && Arrays.equals(Arrays.copyOf(m.payload, 4), proxy.key);
            link.log(proxy, link.loggedIn ? "login" : "login refused");
            link.reply(proxy, m, 737, link.loggedIn ? 0 : 1);
            return;
        }
        if (!link.loggedIn) {
            return; // the mesh takes nothing from a link that has not logged in
        }
        byte[] network = proxy.key;
        for (MeshNode node : nodes) {
            if (reachable(node) && Arrays.equals(node.key, network) && addressed(node, m, proxy)
                    && node.misses.getAndUpdate(n -> Math.max(0, n - 1)) == 0) {
                run(() -> node.handle(m, link));
            }
        }
    }

    private static boolean addressed(MeshNode node, Msg m, MeshNode proxy) {
        if (m.dest == 0) {
            return node == proxy;
        }
        if (m.dest == 0xFFFF) {
            return m.group == 0 || node.groups.contains(m.group);
        }
        return node.shortId != 0 && node.shortId == m.dest;
    }

    /** OTA data: packets into the image; the closing one installs it and the node reports. */
    private void ota(Link link, byte[] pkg) {
        MeshNode node = link.proxy;
        if (!node.otaPacket(pkg) || pkg.length > 4) {
            return;
        }
        byte[] image = node.otaImage();
        int version = image != null && image.length >= 2 ? MeshNode.u16(image, image.length - 2) : 0;
        boolean ok = version != 0;
        if (ok) {
            node.version = version;
        }
        link.log(node, ok ? "firmware " + Integer.toHexString(version) + " installed" : "firmware refused");
        link.send(SEND_DATA, frames(packet(node.shortId, 0, 0, 172, new byte[]{(byte) (ok ? 0 : 1)})));
    }

    ScheduledFuture<?> repeat(Runnable work, int ms) {
        try {
            return radio.scheduleWithFixedDelay(() -> run(work), ms, ms, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException off) {
            return null;
        }
    }

    /** A node's status report, through a link into its network. */
    void report(MeshNode node) {
        for (Link link : links) {
            if (link.isUp() && link.loggedIn && Arrays.equals(link.proxy.key, node.key) && reachable(node)) {
                link.report(node);
                return;
            }
        }
    }

    /** An unsolicited report of a node (sensor data), through a link into its network. */
    void sensorReport(MeshNode node, int type, byte[] payload) {
        for (Link link : links) {
            if (link.isUp() && link.loggedIn && Arrays.equals(link.proxy.key, node.key) && reachable(node)) {
                link.send(SEND_DATA, frames(packet(node.shortId, 0, 0, type, payload)));
                return;
            }
        }
    }

    void dropLinkOf(MeshNode node) {
        for (Link link : links) {
            if (link.proxy == node) {
                onRadio(link::drop, 0);
            }
        }
    }

    void rssiChanged(MeshNode node) {
        for (Link link : links) {
            if (link.proxy == node) {
                link.shadow.setRssi(node.rssi);
            }
        }
    }

    /**
     * Reply packet: source short id, to the app (0), the request's transaction, the length counted
     * from the transaction numbers on (7 header bytes and the payload), group, type.
     */
    static byte[] packet(int src, int trans, int group, int type, byte[] payload) {
        byte[] p = new byte[11 + payload.length];
        p[0] = (byte) (src >> 8);
        p[1] = (byte) src;
        p[5] = (byte) trans;
        p[6] = (byte) (7 + payload.length);
        p[7] = (byte) (group >> 8);
        p[8] = (byte) group;
        p[9] = (byte) (type >> 8);
        p[10] = (byte) type;
        System.arraycopy(payload, 0, p, 11, payload.length);
        return p;
    }

    /** Frames of at most 20 bytes: one padded frame, or a first (0x80), middles (0xA0|i), a last (0xC0|i). */
    static List<byte[]> frames(byte[] data) {
        List<byte[]> out = new ArrayList<>();
        int count = data.length <= 17 ? 1 : (data.length - 17 + 18) / 19 + 1;
        int total = data.length + count + 2;
        byte[] first = new byte[20];
        first[0] = (byte) (count == 1 ? 0x00 : 0x80);
        first[1] = (byte) (total >> 8);
        first[2] = (byte) total;
        System.arraycopy(data, 0, first, 3, Math.min(17, data.length));
        out.add(first);
        int pos = 17;
        for (int i = 1; i < count; i++) {
            int n = Math.min(19, data.length - pos);
            byte[] frame = new byte[i == count - 1 ? n + 1 : 20];
            frame[0] = (byte) ((i == count - 1 ? 0xC0 : 0xA0) | i);
            System.arraycopy(data, pos, frame, 1, n);
            out.add(frame);
            pos += n;
        }
        return out;
    }

    /** Device work on the radio thread after ms (none once the mesh is off). */
    void onRadio(Runnable work, long ms) {
        try {
            radio.schedule(() -> run(work), ms, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException off) {
            // switched off
        }
    }

    /** A callback to the phone on its Bluetooth thread (none once the mesh is off). */
    void onHost(Runnable work) {
        try {
            host.execute(() -> run(work));
        } catch (RejectedExecutionException off) {
            // switched off
        }
    }

    private static Thread thread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Device and callback work must not kill the radio's threads. */
    static void run(Runnable work) {
        try {
            work.run();
        } catch (RuntimeException | Error e) {
            e.printStackTrace();
        }
    }

    /** A mesh message: header (source, destination, transaction, length, group, type) and payload. */
    static final class Msg {
        int dest;
        int srcTrans;
        int group;
        int type;
        byte[] payload;

        static Msg parse(byte[] p) {
            if (p.length < 11) {
                return null;
            }
            Msg m = new Msg();
            m.dest = MeshNode.u16(p, 2);
            m.srcTrans = p[4] & 0xFF;
            m.group = MeshNode.u16(p, 7);
            m.type = MeshNode.u16(p, 9);
            m.payload = Arrays.copyOfRange(p, 11, p.length);
            return m;
        }
    }

    /** One GATT connection: wraps the phone's callback and carries its traffic. */
    final class Link extends BluetoothGattCallback {
        final MeshNode proxy;
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final ShadowBluetoothGatt shadow;
        volatile boolean loggedIn;
        private volatile boolean connected;
        private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
        private int rxTotal;
        private int rxFrames;

        Link(MeshNode proxy, BluetoothGatt gatt, BluetoothGattCallback app, ShadowBluetoothGatt shadow) {
            this.proxy = proxy;
            this.gatt = gatt;
            this.app = app;
            this.shadow = shadow;
        }

        MeshBridge bridge() {
            return MeshBridge.this;
        }

        boolean isUp() {
            return connected && shadow.isConnected() && !shadow.isClosed() && reachable(proxy);
        }

        private void toApp(Runnable callback, int delayMs) {
            if (!running) {
                return;
            }
            onRadio(() -> onHost(() -> {
                if (!shadow.isClosed()) {
                    callback.run();
                }
            }), delayMs);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            loggedIn = false;
            connected = newState == BluetoothProfile.STATE_CONNECTED && reachable(proxy);
            if (newState == BluetoothProfile.STATE_CONNECTED && !connected) {
                return; // nobody answers the connect
            }
            toApp(() -> app.onConnectionStateChange(g, status, newState), CONNECT_MS);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (connected) { // a discovery on a link that is down finds nothing
                toApp(() -> app.onServicesDiscovered(g, status), 5);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            UUID uuid = c.getUuid();
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            onRadio(() -> received(uuid, value), 0);
            toApp(() -> app.onCharacteristicWrite(g, c, status), 0);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            toApp(() -> app.onReadRemoteRssi(g, rssi, status), 0);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            toApp(() -> app.onCharacteristicRead(g, c, status), 0);
        }

        /** A frame the phone wrote (radio thread). */
        private void received(UUID uuid, byte[] frame) {
            if (!isUp() || frame.length == 0) {
                return;
            }
            if (uuid.equals(OTA_DATA)) {
                ota(this, frame);
                return;
            }
            if (!uuid.equals(SEND_DATA)) {
                return;
            }
            int kind = frame[0] & 0xE0;
            if ((frame[0] & 0x80) == 0 || kind == 0x80) { // single or first frame
                rx.reset();
                rxTotal = frame.length >= 3 ? MeshNode.u16(frame, 1) : 0;
                rxFrames = 1;
                rx.write(frame, 3, Math.max(0, frame.length - 3));
            } else {
                rxFrames++;
                rx.write(frame, 1, frame.length - 1);
            }
            if ((frame[0] & 0x80) == 0 || kind == 0xC0) {
                byte[] data = rx.toByteArray();
                int length = rxTotal - rxFrames - 2;
                rx.reset();
                if (length > 0 && length <= data.length) {
                    deliver(this, Arrays.copyOf(data, length));
                }
            }
        }

        /** Reply to m from a node: a framed packet on the write characteristic. */
        void reply(MeshNode from, Msg m, int type, Object... body) {
            send(SEND_DATA, frames(packet(from.shortId, m.srcTrans, m.group, type, bytes(body))));
        }

        /** Multicast ack or brief reply on the brief-scan characteristic: code at 7, transaction at 10. */
        void ack(MeshNode from, int code, Msg m, Object... body) {
            byte[] b = bytes(body);
            byte[] p = new byte[11 + b.length];
            p[0] = (byte) (from.shortId >> 8);
            p[1] = (byte) from.shortId;
            p[7] = (byte) code;
            p[10] = (byte) m.srcTrans;
            System.arraycopy(b, 0, p, 11, b.length);
            send(BRIEF_SCAN, List.of(p));
        }

        /** Status report of a node on the notify characteristic. */
        void report(MeshNode node) {
            send(NOTIFY_DATA, List.of(node.status()));
        }

        void log(MeshNode node, String what) {
            log.accept(node + ": " + what);
        }

        /** Notifications go out in order, one connection slot apart (after what is queued before). */
        void send(UUID uuid, List<byte[]> frames) {
            if (!running) {
                return;
            }
            onHost(() -> {
                for (byte[] frame : frames) {
                    if (!isUp()) {
                        return;
                    }
                    BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                    c.setValue(frame);
                    run(() -> app.onCharacteristicChanged(gatt, c));
                    pause(SLOT_MS);
                }
            });
        }

        /** The node ends the link after what it has queued. */
        void dropLater() {
            if (running) {
                onHost(() -> onRadio(this::drop, 30));
            }
        }

        /** A node restarts (reboot, reset) after what it has queued: its link drops and it is off the air a moment. */
        void restartLater(MeshNode node) {
            if (!running) {
                return;
            }
            onHost(() -> onRadio(() -> {
                booting.add(node);
                for (Link link : links) {
                    if (link.proxy == node) {
                        run(link::drop);
                    }
                }
                onRadio(() -> booting.remove(node), REBOOT_MS);
            }, 30));
        }

        void drop() {
            loggedIn = false;
            if (shadow.isConnected() && !shadow.isClosed()) {
                shadow.notifyDisconnection(proxy.address());
            }
        }

        private byte[] bytes(Object... body) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Object part : body) {
                if (part instanceof byte[]) {
                    out.write((byte[]) part, 0, ((byte[]) part).length);
                } else {
                    out.write((Integer) part);
                }
            }
            return out.toByteArray();
        }
    }
}
