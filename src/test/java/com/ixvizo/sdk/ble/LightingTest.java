/*
 * Exercises lighting commands on lights 5 and 6, which room() puts into the room's group, and on
 * light 7, which stays outside it. The steps are all-off, group on, dim and CCT, then a CCT for
 * one device. Scene 3 is then saved for the group, overwritten with a dim, and recalled. Light 7
 * staying off after the group commands shows they reach only group members.
 */
package com.ixvizo.sdk.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixvizo.sdk.device.Light;
import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.sdk.model.Room;
import com.ixvizo.stubs.ble.MeshBridge;
import com.ixvizo.stubs.ble.MeshNode;

import org.junit.Test;

public class LightingTest extends MeshTest {

    @Test
    public void switchesDimsTunesAndRecallsScenes() throws Exception {
        MeshNode a = light(5);
        MeshNode b = light(6);
        MeshNode other = light(7);
        bridge = MeshBridge.on(a, b, other);
        known(a, b, other);
        int group = room(a, b).getGpNo();
        BusinessManager manager = BusinessManager.getInstance();

        Result off = new Result();
        manager.allLightOnOff(false, off);
        until(() -> !a.isOn() && !b.isOn() && !other.isOn());
        assertEquals(200, off.code());

        manager.groupOnOff(group, true, new Result());
        until(() -> a.isOn() && b.isOn());
        manager.groupDim(group, 40, new Result());
        until(() -> a.bright() == 40 && b.bright() == 40);
        manager.groupCCT(group, 5000, new Result());
        until(() -> a.cct() == 5000 && b.cct() == 5000);
        // After this step a is at 3000 K and b at 5000 K, which is the state scene 3 must bring
        // back.
        manager.deviceCCT(3000, (Light) device(5), new Result());
        until(() -> a.cct() == 3000);
        assertFalse(other.isOn());

        // the room's lights (online: they reported) keep scene 3; later changes are undone by calling it
        until(() -> device(5).isOnline() && device(6).isOnline());
        Result saved = new Result();
        manager.setGroupDeviceSetScene(group, 3, saved);
        until(saved::done);
        assertEquals(200, saved.code());
        // Dimming to 90 changes the state, so the recall can be seen to restore brightness 40
        // together with each light's own CCT.
        manager.groupDim(group, 90, new Result());
        until(() -> a.bright() == 90);
        manager.allGroupCallScene(group, 3, new Result());
        until(() -> a.bright() == 40 && a.cct() == 3000 && b.cct() == 5000);
        // the lights' reports reached the app's devices
        until(() -> ((Light) device(5)).getBright() == 40);
    }
}
