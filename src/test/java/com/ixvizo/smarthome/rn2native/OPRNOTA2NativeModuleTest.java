/*
 * Exercises the OTA calls of OPRNOTA2NativeModule on top of RnSdkTest, whose inherited helpers
 * start the host and await and read call outcomes. start() puts WifiBridgeNode mac(9), which has
 * one child, into the mesh, publishes a 100-byte firmware image on a CloudServer and returns call
 * parameters as JSON left unclosed, so callers append "}" or extra child fields. Progress is read
 * back from EVENT_OTAPROGRESS events as "step:current" strings. stopCloud runs after each test,
 * stops the server only when one was started, and clears the two URL system properties.
 */
package com.ixvizo.smarthome.rn2native;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.facebook.react.bridge.JSStandIn;
import com.facebook.react.bridge.ReadableMap;
import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.stubs.ble.MeshBridge;
import com.ixvizo.stubs.ble.WifiBridgeNode;
import com.ixvizo.stubs.cloud.CloudServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class OPRNOTA2NativeModuleTest extends RnSdkTest {
    private static final String M = "OPRNOTA2NativeModule";
    /**
     * Written big-endian into the last two bytes of the image: image[98] = 0x10, image[99] = 0xAB.
     * Concatenated into the file name it reads as decimal 4267.
     */
    private static final int NEW_VERSION = 0x10AB;

    private CloudServer cloud;
    private WifiBridgeNode node;

    @After
    public void stopCloud() {
        if (cloud != null) {
            cloud.stop();
            System.clearProperty("ixvizo.cloud.url");
            System.clearProperty("ixvizo.ap.url");
        }
    }

    /** The module, the bridge node 9 on the air and its firmware (source type 1) on the stand-in server. */
    private String start(boolean locationGranted) throws Exception {
        startHost();
        // The first test passes false so that it can see the missing-permission rejection before
        // granting the permissions itself.
        if (locationGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // The child's class 0x300 and SKU 0x1 are the childCls 768 and childSku 1 used in the DALI
        // test; a child MAC other than D1D2D3D4D5D6 is rejected there.
        node = new WifiBridgeNode(mac(9)).inNetwork(PASSWORD, 9).child("D1D2D3D4D5D6", 0x300, 0x1);
        bridge = MeshBridge.on(node);
        cloud = CloudServer.start(0);
        cloud.publishFirmware(node.cls(), node.sku(), 1, NEW_VERSION, firmware());
        // Builds the published file's path as cls-sku-sourceType-version.bin; the "1" matches the
        // source type passed to publishFirmware, giving for example "...-1-4267.bin".
        String url = cloud.url() + "/files/" + node.cls() + "-" + node.sku() + "-1-" + NEW_VERSION + ".bin";
        return String.format("{\"cls\":%d,\"sku\":%d,\"deviceMac\":\"%s\",\"upgradeType\":0,\"sourceType\":1,\"deviceVersion\":%d,"
                + "\"filePath\":\"%s\",\"meshKey\":\"%s\"", node.cls(), node.sku(), node.mac, node.version(), url, PASSWORD);
    }

    /** An image of 100 bytes that ends with its version. */
    private static byte[] firmware() {
        byte[] image = new byte[100];
        for (int i = 0; i < image.length; i++) {
            // Each byte is i*7 cut to 8 bits, so index 40 gives 280 - 256 = 24; the last two bytes
            // are then overwritten with the version.
            image[i] = (byte) (i * 7);
        }
        image[98] = (byte) (NEW_VERSION >> 8);
        image[99] = (byte) NEW_VERSION;
        return image;
    }

    private String call(String method, String args) throws Exception {
        // Dispatches, waits on the inherited settled condition, then returns the inherited textual
        // outcome.
        JSStandIn.Call call = js(M, method, args);
        until(settled(call));
        return outcome(call);
    }

    /** step:current of each OTA progress event so far. */
    private static List<String> steps() {
        List<String> steps = new ArrayList<>();
        for (Object event : JSStandIn.events(Constants.EVENT_OTAPROGRESS)) {
            // Each event is read as a ReadableMap; a missing "step" or "current" key would make
            // getInt fail.
            steps.add(((ReadableMap) event).getInt("step") + ":" + ((ReadableMap) event).getInt("current"));
        }
        return steps;
    }

    @Test
    public void bleOtaDownloadsConnectsStartsTransfersAndStops() throws Exception {
        String params = start(false);
        // Without location permission, prepare rejects with code -1.
        assertEquals("rejected -1 没有权限", call("bleOTAPrepare", "[" + params + "}]"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        // Prepare is left pending while endScanWindow runs for the node's MAC, and only then
        // awaited.
        JSStandIn.Call prepare = js(M, "bleOTAPrepare", "[" + params + "}]");
        endScanWindow(node.mac);
        until(settled(prepare));
        assertEquals("resolved \"连接成功，发送ota升级消息1\"", prepare.result());
        until(() -> node.otaSourceType() == 1);
        // After prepare, the progress list holds "1:0" then "0:0", in that order.
        assertEquals(List.of("1:0", "0:0"), steps());

        assertEquals("resolved \"传输成功\"", call("doBleOTATask", "[" + params + "}]"));
        // The transfer is complete once the node reports NEW_VERSION and a "11:100" step has been
        // emitted.
        until(() -> node.version() == NEW_VERSION);
        until(() -> steps().contains("11:100"));

        assertEquals("resolved \"成功\"", call("stopBleOTATask", "[" + params + "}]"));
        // stopBleOTATask must leave the bridge with no linked node.
        until(() -> bridge.linkedNode() == null);
    }

    @Test
    public void daliChildAndAccessPointOta() throws Exception {
        String params = start(true);
        // This string closes the object itself, adding the child fields that match the child
        // created in start().
        String child = params + ",\"childMac\":\"D1D2D3D4D5D6\",\"childOTAType\":2,\"childCls\":768,\"childSku\":1,\"childSourceType\":1}";
        assertEquals("resolved \"连接成功，发送ota升级消息1\"", call("ble2DALIOTAPrepare", "[" + child + "]"));
        String other = child.replace("D1D2D3D4D5D6", "D1D2D3D4D5D7");
        // The MAC differs from the child's MAC only in its last character and is rejected with
        // code 1.
        assertEquals("rejected 1 Error not specified.", call("ble2DALIOTAPrepare", "[" + other + "]"));

        // the phone on the bridge's access point: the firmware goes to its /device endpoint
        JSStandIn.clear();
        JSStandIn.Call prepare = js(M, "apOTAPrepare", "[" + params + "}]");
        endScanWindow(node.mac);
        until(settled(prepare));
        assertEquals("resolved \"连接成功，发送ota升级消息1\"", prepare.result());
        // AP prepare emits only "0:0", unlike the BLE prepare above.
        assertEquals(List.of("0:0"), steps());
        assertEquals("resolved \"AP固件发送成功\"", call("doAPOTATask", "[" + params + "}]"));
        // The bytes the server received must equal the firmware image exactly.
        assertArrayEquals(firmware(), cloud.apUploads.get(0));
        assertEquals("resolved \"成功\"", call("stopAPOTATask", "[" + params + "}]"));
    }

    @Test
    public void identifiesByConnectingOrOverTheFoundBridge() throws Exception {
        // start() is not called, so no server exists and stopCloud does nothing for this test.
        startHost();
        node = new WifiBridgeNode(mac(9)).inNetwork(PASSWORD, 9);
        bridge = MeshBridge.on(node);
        BusinessManager.getInstance().setPsd(PASSWORD);
        assertEquals("resolved \"success\"", call("sendIdentifyDevice", "[\"" + node.mac + "\"]"));
        assertEquals(1, node.identifies());
        // Before any scan has found the bridge, fastIdentifyDevice rejects with 903, while
        // sendIdentifyDevice above has already reached the node once.
        assertEquals("rejected 903 connect fail bridgeDevice is null", call("fastIdentifyDevice", "[\"" + node.mac + "\"]"));

        // A scan by the auto-find module runs until its first event arrives; after that,
        // fastIdentifyDevice resolves and the node's identify count goes from 1 to 2.
        js("OPAutoFindRN2NativeModule", "startBleScan", "[]");
        until(() -> !JSStandIn.events("com.ixvizo.auto-find").isEmpty());
        js("OPAutoFindRN2NativeModule", "stopBleScan", "[]");
        assertEquals("resolved \"success\"", call("fastIdentifyDevice", "[\"" + node.mac + "\"]"));
        until(() -> node.identifies() == 2);
        // linked now: the next one goes over the same link
        assertEquals("resolved \"success\"", call("fastIdentifyDevice", "[\"" + node.mac + "\"]"));
        until(() -> node.identifies() == 3);
    }
}
