/*
 * Walks OPBLE2APConfigRN2NativeModule through a session with a WifiBridgeNode on a MeshBridge:
 * connecting, sending router settings, reading status and logs, listing child devices, identify,
 * factory reset and disconnect. Calls made before a connection are rejected. Fast connect needs
 * the device to have been found first by OPAutoFindRN2NativeModule's scan. The call helper waits
 * until a promise settles and returns its outcome text. The results of configuration changes
 * arrive later as netconnect events, which are counted with until.
 */
package com.ixvizo.smarthome.rn2native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JSStandIn;
import com.ixvizo.stubs.ble.MeshBridge;
import com.ixvizo.stubs.ble.WifiBridgeNode;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class OPBLE2APConfigRN2NativeModuleTest extends RnSdkTest {
    private static final String M = "OPBLE2APConfigRN2NativeModule";
    private static final String EVENT = "com.ixvizo.ble2ap.netconnect";

    /**
     * Waits for the promise to settle, so the returned text is final: resolved or rejected
     * followed by its value.
     */
    private String call(String method, String args) throws InterruptedException {
        JSStandIn.Call call = js(M, method, args);
        until(settled(call));
        return outcome(call);
    }

    private static String hex(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            // Two upper-case hex digits per UTF-8 byte, so Home becomes 486F6D65.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /** Router config as the bridge takes it: mode, ssid and password each after its length. */
    private static String config(String ssid, String password) {
        // For example config("Home", "guess") gives 01, then 04 and 486F6D65, then 05 and the five
        // bytes of guess in hex.
        return String.format("01%02X%s%02X%s", ssid.length(), hex(ssid), password.length(), hex(password));
    }

    @Test
    public void connectsConfiguresTheRouterReadsTheBridgeAndResetsIt() throws Exception {
        startHost();
        // The node is built already in the project's network with PASSWORD, remembers router Home
        // with password secret, and has one child device.
        WifiBridgeNode node = new WifiBridgeNode(mac(9)).inNetwork(PASSWORD, 9).router("Home", "secret")
                .child("D1D2D3D4D5D6", 0x300, 0x1);
        bridge = MeshBridge.on(node);
        // Nothing is connected yet, so getAPData is rejected with -1, and fast connect fails with
        // 903 because no bridge device is known before a scan.
        assertEquals("rejected -1 无连接", call("getAPData", "[0]"));
        assertEquals("rejected 903 connect fail bridgeDevice is null",
                call("fastConnectDeviceWithMac", "[\"" + mac(9) + "\",\"" + PASSWORD + "\"]"));

        // found by the device finder, then the fast connect logs in with the project's password
        js("OPAutoFindRN2NativeModule", "startBleScan", "[]");
        until(() -> !JSStandIn.events("com.ixvizo.auto-find").isEmpty());
        js("OPAutoFindRN2NativeModule", "stopBleScan", "[]");
        // After the scan, fast connect resolves and the bridge links this node;
        // connectDeviceWithMac then resolves with its own success text.
        assertEquals("resolved \"success\"", call("fastConnectDeviceWithMac", "[\"" + mac(9) + "\",\"" + PASSWORD + "\"]"));
        assertEquals(node, bridge.linkedNode());
        assertEquals("resolved \"连接成功\"", call("connectDeviceWithMac", "[\"" + mac(9) + "\",\"" + PASSWORD + "\"]"));

        // a wrong password first, then the right one: each outcome comes as an event (684, result byte last)
        assertTrue(call("postAPConfigData", "[\"" + config("Home", "guess") + "\"]").startsWith("resolved \"0009"));
        // Each configuration answer arrives as one more event, so waiting for the count keeps the
        // two outcomes in order, wrong password first.
        until(() -> JSStandIn.events(EVENT).size() == 1);
        call("postAPConfigData", "[\"" + config("Home", "secret") + "\"]");
        until(() -> JSStandIn.events(EVENT).size() == 2);
        assertTrue(JSStandIn.toJson(JSStandIn.events(EVENT).get(0)).contains("02AC01"));
        assertTrue(JSStandIn.toJson(JSStandIn.events(EVENT).get(1)).contains("02AC00"));
        // Only after the right password does the node report having joined Home.
        assertEquals("Home", node.joined());
        // The router name appears in getAPData after its length, 04, in hex.
        assertTrue(call("getAPData", "[0]").contains("02EB000100" + "04" + hex("Home")));
        assertTrue(call("getDeviceLog", "[1]").contains("02EF0102" + hex("joined Home")));
        call("postChangeAPConfigData", "[\"00\"]");
        // The third event marks the change as done, after which the node has joined no router.
        until(() -> JSStandIn.events(EVENT).size() == 3);
        assertEquals(null, node.joined());

        call("requestBleSearchChildrenDevices", "[]");
        // The listing must contain the MAC of the child added when the node was built.
        assertTrue(call("getBleSearchChildrenDevices", "[0]").contains("02B801D1D2D3D4D5D6"));
        call("sendIdentifyDevice", "[\"\"]");
        // One identify call counts once on the node, and the reset leaves it back in its factory
        // network.
        assertEquals(1, node.identifies());
        assertTrue(call("sendResetDevice", "[\"\"]").startsWith("resolved"));
        assertTrue(node.inFactoryNetwork());
        // disconnect is sent without waiting for its answer; later calls are rejected with -1
        // again, as at the start.
        js(M, "disconnect", "[]");
        assertEquals("rejected -1 无连接", call("rebootDevice", "[\"\"]"));
    }
}
