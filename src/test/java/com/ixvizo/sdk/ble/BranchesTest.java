/*
 * Runs the SDK's BusinessManager against a MeshBridge of simulated mesh nodes to check branches of
 * connecting, routing and retrying. These include finding a forgotten node, choosing which node to
 * link to, connecting before a command, failing with specific negative codes, and resending
 * commands a node missed. Each test sets up the bridge and devices through MeshTest helpers,
 * starts an asynchronous request with a Result, and waits with until before asserting on result
 * codes and the nodes' own state.
 */
package com.ixvizo.sdk.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.sdk.device.Light;
import com.ixvizo.sdk.manger.DeviceManager;
import com.ixvizo.sdk.manger.OPGATTAdapter;
import com.ixvizo.sdk.manger.OPScanAdapter;
import com.ixvizo.sdk.model.Room;
import com.ixvizo.stubs.ble.MeshBridge;
import com.ixvizo.stubs.ble.MeshNode;

import org.junit.Test;

import java.util.Arrays;

/** Faults in the connect, routing and retry branches the BLE jobs rest on. */
public class BranchesTest extends MeshTest {

    @Test
    public void aForgottenNodeWithAShortIdAbove127IsFound() throws Exception {
        // Short id 200 does not fit a signed Java byte (-128 to 127), where it would read as -56.
        // The later check passes only if the id is read back unsigned.
        MeshNode forgotten = MeshNode.light(mac(9)).inNetwork(PASSWORD, 200);
        bridge = MeshBridge.on(light(5), light(6), forgotten);
        // Lights 5 and 6 are passed to known; the third node is not.
        known(bridge.node(mac(5)), bridge.node(mac(6)));
        Result found = new Result();
        BusinessManager.getInstance().findforgetDevice(found);
        until(found::done);
        assertEquals(200, found.code());
        assertEquals(200, DeviceManager.getInstance().getDeviceByMac(forgotten.mac).getShortID());
        // After the search, the manager's current target must return to -1.
        until(() -> BusinessManager.getInstance().getCurrentTarget() == -1);
    }

    @Test
    public void aForcedMacWinsOverSignalAndAWeakLinkMovesToAStrongerNode() throws Exception {
        MeshNode chosen = light(5);
        chosen.setRssi(-75);
        MeshNode strong = light(6);
        strong.setRssi(-40);
        bridge = MeshBridge.on(chosen, strong, light(7));
        // The confirmed MAC must win even though light 6 reports -40 against the chosen node's
        // -75.
        OPScanAdapter.getInstance().setConfirmConnectMac(chosen.mac);
        OPScanAdapter.getInstance().isConfirmMac(true);
        Result connected = new Result();
        BusinessManager.getInstance().connectNewNet(connected, true);
        until(connected::done);
        assertEquals(chosen, bridge.linkedNode());

        // more than ten weak readings (one a second) in a row: the adapter connects the network anew
        chosen.setRssi(-90);
        until(() -> bridge.linkedNode() == strong, 200);
    }

    @Test
    public void aLightSwitchedOrSteppedWithNoLinkConnectsFirst() throws Exception {
        MeshNode lamp = light(5);
        bridge = MeshBridge.on(lamp, light(6), light(7));
        known(lamp);
        Result off = new Result();
        BusinessManager.getInstance().deviceOpenClose(false, device(5), off);
        until(off::done);
        assertEquals(200, off.code());
        until(() -> !lamp.isOn());

        // The break is marked manual before disconnecting, so the dim step starts with no link.
        OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
        OPGATTAdapter.getInstance().disConnect();
        Result down = new Result();
        BusinessManager.getInstance().deviceDimStep(false, (Light) device(5), down);
        until(down::done);
        assertEquals(200, down.code());
        until(() -> lamp.bright() == 50);
    }

    @Test
    public void aWrongPasswordIsTriedOnThreeNodesThenFailsWith907() throws Exception {
        bridge = MeshBridge.on(light(5), light(6), light(7));
        // The stored password is changed after the bridge is set up. Every attempt on the three
        // nodes is expected to fail, ending the group command with -907.
        com.ixvizo.sdk.util.SPUtils.put("newpwd", "99999999");
        Result result = new Result();
        BusinessManager.getInstance().groupOnOff(1, true, result);
        until(result::done);
        assertEquals(-907, result.code());
    }

    @Test
    public void aLinkedNodeThatIsGoneAfterADropFailsWith903() throws Exception {
        bridge = MeshBridge.on(light(5), light(6), light(7));
        Result connected = new Result();
        BusinessManager.getInstance().connectDeviceDetail(connected, false, BusinessManager.TARGET_ENTER_DEVICE_DETAIL);
        until(connected::done);
        MeshNode linked = bridge.linkedNode();
        // one direct reconnect on the same GATT, which nobody answers
        linked.setPowered(false);
        // Result keeps every code, so the first connect's 200 stays and the lost node adds -903 as
        // the second.
        until(() -> connected.codes.size() == 2, 200);
        assertEquals(Arrays.asList(200, -903), connected.codes);
    }

    @Test
    public void missedCommandsAreSentAgain() throws Exception {
        MeshNode a = light(5);
        MeshNode b = light(6);
        bridge = MeshBridge.on(a, b, light(7));
        known(a, b);
        Room room = room();
        BusinessManager manager = BusinessManager.getInstance();

        // a light misses two group joins: the third is taken; one missing them all fails the join
        a.missNext(2);
        Result joined = new Result();
        manager.addDelGroup(device(5), true, room.getGpNo(), 0, joined);
        until(joined::done, 200);
        assertEquals(200, joined.code());
        assertTrue(a.groups().contains(room.getGpNo()));
        // Three misses make light 6's join end with -901, and the group is not added.
        b.missNext(3);
        Result failed = new Result();
        manager.addDelGroup(device(6), true, room.getGpNo(), 0, failed);
        until(failed::done, 200);
        assertEquals(-901, failed.code());
        assertFalse(b.groups().contains(room.getGpNo()));

        // a multicast scene save missed by one light goes out again to the one that did not ack
        Result second = new Result();
        // Light 6 first joins the room for real, and allDeviceNotify brings both lights online
        // before the scene save.
        manager.addDelGroup(device(6), true, room.getGpNo(), 0, second);
        until(second::done);
        manager.allDeviceNotify(new Result(), true);
        until(() -> device(5).isOnline() && device(6).isOnline());
        b.missNext(1);
        Result saved = new Result();
        manager.setGroupDeviceSetScene(room.getGpNo(), 4, saved);
        until(saved::done, 200);
        // A 200 here, with scene 4 on both lights, shows the save missed by light 6 reached it on
        // a second send.
        assertEquals(200, saved.code());
        assertTrue(a.scenes().contains(4) && b.scenes().contains(4));
    }
}
