/*
 * Drives a curtain motor node (short id 8) on the mesh bridge through BusinessManager: run to 30
 * %, tilt to 45, then stop a run toward 100 %. Each command is followed by until(...), which runs
 * the main looper until both the node and the app's LightCurtainMotorShutter show the result, so
 * each step starts from a settled state.
 */
package com.ixvizo.sdk.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvizo.sdk.device.LightCurtainMotorShutter;
import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.stubs.ble.MeshBridge;
import com.ixvizo.stubs.ble.MeshNode;

import org.junit.Test;

public class CurtainTest extends MeshTest {

    @Test
    public void runsToAPercentageStopsAndTiltsTheShutter() throws Exception {
        MeshNode curtain = MeshNode.curtain(mac(8)).inNetwork(PASSWORD, 8);
        bridge = MeshBridge.on(curtain, light(5), light(6));
        known(curtain);
        LightCurtainMotorShutter motor = (LightCurtainMotorShutter) device(8);
        BusinessManager manager = BusinessManager.getInstance();

        Result run = new Result();
        manager.curtainRunPercent(30, motor, run);
        // device(8) looks the device up again on each poll, so this waits for the report to reach
        // the app's device as well as the node.
        until(() -> curtain.percent() == 30 && ((LightCurtainMotorShutter) device(8)).getPercent() == 30);
        assertEquals(200, run.code());

        manager.shutterAngle(45, motor, new Result());
        until(() -> ((LightCurtainMotorShutter) device(8)).getAngel() == 45);
        assertEquals(45, curtain.angle());

        // on its way to 100 % the motor stops where it is and reports it
        manager.curtainRunPercent(100, motor, new Result());
        // The stop is sent only once the node has moved past 30, so it lands mid-run and the
        // stopped position stays below 100.
        until(() -> curtain.percent() > 30);
        manager.curtainStop(motor, new Result());
        until(() -> !curtain.moving());
        int stoppedAt = curtain.percent();
        assertTrue(stoppedAt < 100);
        // The app's device must end on the exact position the node stopped at.
        until(() -> ((LightCurtainMotorShutter) device(8)).getPercent() == stoppedAt);
    }
}
