/*
 * Checks forgotten-device recovery and room membership. A node that is in the project's network
 * but not in the app carries short id 6, which b already uses. findforgetDevice must add it to the
 * app under id 7, mark it as forgotten and store it, so the database ends with three rows.
 * addDelGroup then moves light 5 into and out of the room's group, checked on the node's group
 * list and on the app device's room.
 */
package com.ixvizo.sdk.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.sdk.manger.DeviceManager;
import com.ixvizo.sdk.model.Room;
import com.ixvizo.stubs.ble.MeshBridge;
import com.ixvizo.stubs.ble.MeshNode;

import org.junit.Test;

public class InventoryTest extends MeshTest {

    @Test
    public void findsAForgottenNodeGivesItAFreeShortIdAndMovesLightsInAndOutOfARoom() throws Exception {
        MeshNode a = light(5);
        MeshNode b = light(6);
        // in the project's mesh but not in the app, with b's short id
        MeshNode forgotten = MeshNode.light(mac(9)).inNetwork(PASSWORD, 6);
        bridge = MeshBridge.on(a, b, forgotten);
        known(a, b);

        Result found = new Result();
        BusinessManager.getInstance().findforgetDevice(found);
        // The new device can show up before the callback does, so the two are awaited separately.
        until(() -> DeviceManager.getInstance().getDeviceByMac(forgotten.mac) != null);
        until(found::done);
        assertEquals(200, found.code());
        // Ids 5 and 6 are taken, so the test expects the node to be given 7, both on the node and
        // in the app.
        assertEquals(7, forgotten.shortId());
        BaseControlDevice added = DeviceManager.getInstance().getDeviceByMac(forgotten.mac);
        assertEquals(7, added.getShortID());
        assertTrue(added.isForgetDevice());
        until(() -> DataBaseUtil.getBleList().size() == 3);

        Room room = room();
        Result joined = new Result();
        BusinessManager.getInstance().addDelGroup(device(5), true, room.getGpNo(), 0, joined);
        until(joined::done);
        assertEquals(200, joined.code());
        assertTrue(a.groups().contains(room.getGpNo()));
        // "R1" is the id room() gives the room it creates.
        assertEquals("R1", device(5).getRoom().getRoomId());

        Result left = new Result();
        BusinessManager.getInstance().addDelGroup(device(5), false, room.getGpNo(), 0, left);
        until(left::done);
        assertEquals(200, left.code());
        // Leaving must empty the node's group list and clear the app device's room.
        assertTrue(a.groups().isEmpty());
        assertNull(device(5).getRoom());
    }
}
