// Stand-in for the radio around the phone (devices, not code): the SIG mesh devices in range
// (MeshNode) and the phone's Bluetooth switch, plugged into Robolectric's Bluetooth shadows.
// Every ADV_INTERVAL_MS each device's advert goes to the phone's running LE scans; mesh network
// PDUs a device sends reach every other device (the advertising bearer). Devices are switched on
// by tests or by the setting sig.nodes (README).
package com.ixvizo.stubs.mesh;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MeshAir {
    public static final long ADV_INTERVAL_MS = 100;
    private static MeshAir current;

    final BluetoothAdapter adapter;
    final Handler handler = new Handler(Looper.getMainLooper());
    final List<MeshNode> nodes = new CopyOnWriteArrayList<>();

    private MeshAir(BluetoothAdapter adapter) {
        this.adapter = adapter;
        handler.post(this::tick);
    }

    /** The air of this run (a new Robolectric environment brings a new adapter, and empty air). */
    static synchronized MeshAir get() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (current == null || current.adapter != adapter) current = new MeshAir(adapter);
        return current;
    }

    /** The devices switched on, in the order they were. */
    public static List<MeshNode> devices() {
        return new ArrayList<>(get().nodes);
    }

    public static MeshNode find(String mac) {
        for (MeshNode node : get().nodes) {
            if (node.mac.equalsIgnoreCase(mac)) return node;
        }
        return null;
    }

    /**
     * Devices of the setting sig.nodes, comma-separated: MAC[/fast] is an unprovisioned device,
     * MAC/NETKEY/APPKEY/ADDRESS a node of that network (MAC as 12 hex digits, keys in hex, address
     * decimal or 0x hex). The phone's Bluetooth is switched on when any is given.
     */
    public static void switchOnFromSetting() {
        for (String entry : System.getProperty("sig.nodes", "").split(",")) {
            String[] p = entry.trim().split("/");
            if (p[0].length() != 12) continue;
            String mac = p[0].replaceAll("(..)(?!$)", "$1:").toUpperCase();
            if (p.length >= 4) {
                MeshNode.powerOn(mac, p[1], p[2], Integer.decode(p[3]), 0);
            } else {
                MeshNode.powerOn(mac, 1, p.length > 1 && p[1].equals("fast"));
            }
            get().adapter.enable();
        }
    }

    /**
     * The phone's Bluetooth switch, as the system does it: the adapter goes on or off and
     * BluetoothAdapter.ACTION_STATE_CHANGED is broadcast; switching off ends every GATT link.
     */
    public static void setPhoneBluetooth(Context context, boolean on) {
        MeshAir air = get();
        int previous = air.adapter.getState();
        if (on) {
            air.adapter.enable();
        } else {
            for (MeshNode node : air.nodes) node.dropLink();
            air.adapter.disable();
        }
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous));
    }

    void post(Runnable task) {
        handler.post(task);
    }

    /** The advertising bearer: a network PDU from one device reaches all the others. */
    void transmit(MeshNode from, byte[] networkPdu) {
        handler.post(() -> {
            for (MeshNode node : nodes) {
                if (node != from) node.onAdvPdu(networkPdu);
            }
        });
    }

    /** The unprovisioned device of this UUID within range, or null. */
    MeshNode unprovisioned(byte[] uuid) {
        for (MeshNode node : nodes) {
            if (!node.isProvisioned() && java.util.Arrays.equals(node.uuid, uuid)) return node;
        }
        return null;
    }

    private void tick() {
        BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            List<ScanCallback> scans = new ArrayList<>(shadowOf(scanner).getScanCallbacks());
            for (MeshNode node : scans.isEmpty() ? new ArrayList<MeshNode>() : nodes) {
                ScanResult advert = node.advert();
                if (advert == null) continue;
                for (ScanCallback scan : scans) scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
            }
        }
        handler.postDelayed(this::tick, ADV_INTERVAL_MS);
    }
}
