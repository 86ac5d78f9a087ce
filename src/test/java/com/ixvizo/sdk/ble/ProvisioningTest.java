/*
 * Pairs three fresh nodes (two lights and a sensor, with no network yet) through
 * startBleScan(paired, true). Each node must end up in the project's network with PASSWORD, the
 * app must list three devices, and each node's short id must match its app device. The test then
 * waits for the business target to return to -1, the idle value startClean also sets.
 */
package com.ixvizo.sdk.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.sdk.manger.DeviceManager;
import com.ixvizo.stubs.ble.MeshBridge;
import com.ixvizo.stubs.ble.MeshNode;

import org.junit.Test;

public class ProvisioningTest extends MeshTest {

    @Test
    public void newNodesGetShortIdsTheProjectPasswordAndJoinTheInventory() throws Exception {
        MeshNode a = MeshNode.light(mac(1));
        MeshNode b = MeshNode.light(mac(2));
        MeshNode c = MeshNode.sensor(mac(3));
        bridge = MeshBridge.on(a, b, c);
        Result paired = new Result();
        BusinessManager.getInstance().startBleScan(paired, true);
        until(paired::done);

        assertEquals(200, paired.code());
        // The app's list can fill in after the callback, so its size is polled.
        until(() -> DeviceManager.getInstance().getBleList(false).size() == 3);
        for (MeshNode node : bridge.nodes()) {
            assertTrue(node.inNetworkOf(PASSWORD));
            assertEquals(node.shortId(), DeviceManager.getInstance().getDeviceByMac(node.mac).getShortID());
        }
        until(() -> BusinessManager.getInstance().getCurrentTarget() == -1);
    }
}
