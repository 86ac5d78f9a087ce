/*
 * Checks bridge choice and link recovery. connectNewNet must pick node 6, given RSSI -45, as the
 * connected device and linked node. When the bridge drops its links, the adapter must leave
 * STATE_CONNECTED and reconnect to the same node. A plain OPScanAdapter scan, with no connection,
 * must then report all three nodes by MAC with their short ids and net 1.
 */
package com.ixvizo.sdk.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvizo.sdk.device.BridgeDevice;
import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.sdk.manger.DeviceManager;
import com.ixvizo.sdk.manger.OPGATTAdapter;
import com.ixvizo.sdk.manger.OPScanAdapter;
import com.ixvizo.stubs.ble.MeshBridge;
import com.ixvizo.stubs.ble.MeshNode;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ScanConnectTest extends MeshTest {

    @Test
    public void connectsToTheStrongestBridgeReconnectsAndFindsNodesWithoutConnecting() throws Exception {
        MeshNode near = light(6);
        // Of the three nodes, only this one has its RSSI set, and the test expects it to become
        // the link.
        near.setRssi(-45);
        bridge = MeshBridge.on(light(5), near, light(7));
        Result connected = new Result();
        BusinessManager.getInstance().connectNewNet(connected, true);
        until(connected::done);
        assertEquals(200, connected.code());
        assertEquals(mac(6), DeviceManager.getInstance().getConnectDevice().getMac());
        assertEquals(near, bridge.linkedNode());

        // the link breaks: the adapter reconnects on the same GATT and logs in again
        bridge.dropLinks();
        // The test first waits for the state to leave connected, so the next wait cannot pass on
        // the old link.
        until(() -> OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTED);
        until(() -> bridge.linkedNode() == near && OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED);

        // the device finder only scans: every node reported by MAC with its short id
        List<BridgeDevice> found = new ArrayList<>();
        OPScanAdapter.getInstance().startBleScan(new OPScanAdapter.SigScanCallBack() {
            @Override
            public void onScan(Collection<BridgeDevice> devices) {
                // Each scan result replaces the whole list. The lock keeps the polling in until()
                // from reading a half-filled list.
                synchronized (found) {
                    found.clear();
                    found.addAll(devices);
                }
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
        until(() -> {
            synchronized (found) {
                return found.size() == 3;
            }
        });
        // The scan is stopped before the checks so it does not keep running.
        OPScanAdapter.getInstance().stopBleScan();
        for (BridgeDevice device : found) {
            assertEquals(bridge.node(device.getMac()).shortId(), device.getShortId());
            assertTrue(device.getNet() == 1);
        }
    }
}
