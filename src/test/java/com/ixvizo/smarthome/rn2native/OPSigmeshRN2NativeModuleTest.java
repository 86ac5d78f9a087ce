/*
 * Tests the SIG mesh work of OPSigmeshRN2NativeModule and of the OPSigService and
 * OPSigProjectManager singletons against MeshNode devices powered on per test. setUp enables the
 * shadow Bluetooth adapter, wires a fresh module into a ReactApplicationContext through a
 * CatalystInstance, nulls OPSigService's static connect callback, disconnects the shared service
 * and clears recorded events, since these singletons outlive each test. Each test calls start()
 * first; work then goes through js(), which waits on the module's executor and drains the main
 * looper, or straight through the library. Simulated time moves in MeshAir.ADV_INTERVAL_MS steps
 * so nodes advertise, and checks read the last JS event of a name or the received list.
 */
package com.ixvizo.smarthome.rn2native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JSStandIn;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.Gson;
import com.ixvizo.sig.oppleblesiglib.OPSigProjectManager;
import com.ixvizo.sig.oppleblesiglib.OPSigService;
import com.ixvizo.sig.oppleblesiglib.OnProvisionDeviceCallback;
import com.ixvizo.sig.oppleblesiglib.OnScanDeviceCallback;
import com.ixvizo.sig.oppleblesiglib.opplebean.BridgeDevice;
import com.ixvizo.sig.oppleblesiglib.opplebean.ProjectInfo;
import com.ixvizo.smarthome.HomeLightingApplication;
import com.ixvizo.smarthome.receiver.bean.BleReceiveMessage;
import com.ixvizo.stubs.mesh.MeshAir;
import com.ixvizo.stubs.mesh.MeshNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

/** The SIG mesh jobs: JS calls to OPSigmeshRN2NativeModule and the library, against stand-in mesh devices. */
@RunWith(RobolectricTestRunner.class)
public class OPSigmeshRN2NativeModuleTest {
    /**
     * The scan-filter test also uses APP_KEY as the network key of a second network, so both
     * constants act as network identifiers there.
     */
    static final String NET_KEY = "7DD7364CD842AD18C17C2B820C84C3D6";
    static final String APP_KEY = "6396416F004C7DA5BA6C256DF8BA1A6D";
    final HomeLightingApplication app = (HomeLightingApplication) RuntimeEnvironment.getApplication();
    /**
     * Each entry is "%04X>%X:%s": source address, opcode and params; a node at address 5 answering
     * opcode 0x8204 with "01" gives "0005>8204:01".
     */
    final List<String> received = new ArrayList<>();
    ReactApplicationContext react;
    OPSigmeshRN2NativeModule module;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        react = new ReactApplicationContext(app);
        module = new OPSigmeshRN2NativeModule(react);
        react.initializeWithInstance(new CatalystInstance(Collections.singletonList(module)));
        // Both are static service state left by the previous test; clearing them stops an old
        // callback or link from acting in this one.
        OPSigService.onIxvizoConnectCallback = null;
        OPSigService.getInstance().disConnect();
        JSStandIn.clear();
    }

    /** JS starts the mesh stack; the app's listener records the nodes' reports. */
    void start() {
        // sigMeshShareSDK must resolve true; the listener is registered afterwards, so reports
        // before this point are not recorded.
        assertEquals("resolved true", js("sigMeshShareSDK", "[]").result());
        app.setReceiveMeshMessageListener(new HomeLightingApplication.ReceiveMeshMessageListener() {
            public void onNotify(String data) {
            }

            public void onReceive(BleReceiveMessage m) {
                received.add(String.format("%04X>%X:%s", m.getSrc(), m.getOpcode(), m.getParams()));
            }
        });
    }

    /** A JS call as the bridge makes it; waits for the module's worker, then runs the main looper. */
    JSStandIn.Call js(String method, String args) {
        JSStandIn.Call call = JSStandIn.call(react, "OPSigmeshRN2NativeModule", method, args);
        try {
            // Reads the private executorService field, submits an empty task and blocks on it,
            // then idles the looper; a reflection or execution failure becomes an AssertionError.
            Field worker = OPSigmeshRN2NativeModule.class.getDeclaredField("executorService");
            worker.setAccessible(true);
            ((ExecutorService) worker.get(module)).submit(() -> { }).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle(0);
        return call;
    }

    static void idle(long millis) {
        // Advances the simulated clock by millis and runs tasks that fall due; idle(0) runs only
        // those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper (simulated time) until the condition holds, letting worker threads run. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 20 ms simulated time plus 1 ms real sleep, which lets worker
        // threads run; the final assertTrue fails if the condition still does not hold.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle(20);
            Thread.sleep(1);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String last(String event) {
        List<Object> events = JSStandIn.events(event);
        // Returns the JSON of the latest event of that name, or null if none was sent.
        return events.isEmpty() ? null : JSStandIn.toJson(events.get(events.size() - 1));
    }

    static String connectArgs(String... macs) {
        StringBuilder devices = new StringBuilder();
        // A comma goes only before the second and later entries, so connectArgs("A", "B") yields
        // [{"mac":"A"},{"mac":"B"}]; sequencesNo 10 is the value job3 sees in its first sequence
        // event.
        for (String mac : macs) devices.append(devices.length() > 0 ? "," : "").append("{\"mac\":\"").append(mac).append("\"}");
        return "[{\"devices\":[" + devices + "],\"netWorkKey\":\"" + NET_KEY + "\",\"appKey\":\"" + APP_KEY
                + "\",\"ivIndex\":0,\"sequencesNo\":10,\"localAddress\":1}]";
    }

    /** The project with the nodes' device keys, as the library takes it. */
    static void project(MeshNode... nodes) {
        ProjectInfo p = new ProjectInfo();
        p.setNetWorkKey(NET_KEY);
        p.setAppKey(APP_KEY);
        p.setLocalAddress(1);
        List<BridgeDevice> devices = new ArrayList<>();
        for (MeshNode node : nodes) {
            BridgeDevice d = new BridgeDevice();
            // The library takes MACs without colons; each node's address and device key are copied
            // so later Config messages can use that key.
            d.setMac(node.mac.replace(":", ""));
            d.setUnicastAddress(node.getAddress());
            d.setDeviceKey(node.getDeviceKey());
            devices.add(d);
        }
        // The third argument is null; idle(0) then runs whatever the project change posted.
        OPSigProjectManager.getInstance().changeProject(new Gson().toJson(p), new Gson().toJson(devices), null);
        idle(0);
    }

    static List<BridgeDevice> scan() {
        List<BridgeDevice> found = new ArrayList<>();
        // Collects devices for one advert interval of simulated time and returns them without
        // waiting for onEndOfScan.
        OPSigService.getInstance().scanDevice(new OnScanDeviceCallback() {
            public void onFoundDevice(BridgeDevice bridgeDevice) {
                found.add(bridgeDevice);
            }

            public void onEndOfScan() {
            }

            public void onScanTimeout() {
            }

            public void onScanFail() {
            }
        });
        idle(MeshAir.ADV_INTERVAL_MS);
        return found;
    }

    @Test
    public void job1ScanReportsTheFiltersDevicesThenUnprovisionedOnesNearbyAndThroughANode() {
        start();
        MeshNode node = MeshNode.powerOn("AA:BB:CC:DD:EE:01", NET_KEY, APP_KEY, 5, 0);
        MeshNode.powerOn("AA:BB:CC:DD:EE:02", 1, false);
        // The filter lists only EE01 under NET_KEY; the event nests the device under its network
        // key and then its MAC.
        JSStandIn.Call scan = js("startSigmeshBLEScan", "[[{\"netWorkKey\":\"" + NET_KEY + "\",\"devices\":[\"AABBCCDDEE01\"]}]]");
        assertEquals("resolved true", scan.result());
        idle(MeshAir.ADV_INTERVAL_MS);
        assertEquals("{\"" + NET_KEY + "\":" + found("AABBCCDDEE01", 5, 0) + "}", last("listenSigmeshScanResult"));
        assertEquals("resolved true", js("stopSigmeshBleScan", "[]").result());
        // After the stop, a further advert interval must add no scan events.
        int events = JSStandIn.events("listenSigmeshScanResult").size();
        idle(MeshAir.ADV_INTERVAL_MS);
        assertEquals(events, JSStandIn.events("listenSigmeshScanResult").size());
        // Not connected: a local scan finds the unprovisioned device only.
        List<BridgeDevice> nearby = scan();
        assertEquals(1, nearby.size());
        assertEquals("AABBCCDDEE02", nearby.get(0).getMac());
        // Connected: the node scans for the app and reports what it hears.
        project(node);
        // Once connected to the provisioned node, the same scan returns EE02 with server address
        // 5, meaning the device was heard through the node.
        OPSigService.getInstance().connectRemoteAddress(node.mac);
        idle(0);
        List<BridgeDevice> remote = scan();
        assertEquals(1, remote.size());
        assertEquals("AABBCCDDEE02", remote.get(0).getMac());
        assertEquals(5, remote.get(0).getServerAddress());
    }

    /** A device's entry in listenSigmeshScanResult: in the filter's network, its address, awake or asleep. */
    static String found(String mac, int address, int sleep) {
        // The fields other than address and isSleep are fixed in the expected text; isSleep is 1
        // only where the filter's sleepClassSku covers the device, as in the next test.
        return "{\"" + mac + "\":{\"net\":\"1\",\"address\":\"" + address + "\",\"version\":\"1\",\"rssi\":\"-50\",\"mac\":\""
                + mac + "\",\"isLower\":\"0\",\"isSleep\":\"" + sleep + "\"}}";
    }

    @Test
    public void scanResultsKeepEachFiltersNetworkAndSleepList() {
        start();
        MeshNode.powerOn("AA:BB:CC:DD:EE:01", NET_KEY, APP_KEY, 5, 0);
        MeshNode.powerOn("AA:BB:CC:DD:EE:02", APP_KEY, NET_KEY, 6, 0);
        js("startSigmeshBLEScan", "[[{\"netWorkKey\":\"" + NET_KEY + "\",\"devices\":[\"AABBCCDDEE01\"],\"sleepClassSku\":[\"0x00120003\"]},"
                + "{\"netWorkKey\":\"" + APP_KEY + "\",\"devices\":[\"AABBCCDDEE02\"]}]]");
        idle(MeshAir.ADV_INTERVAL_MS);
        // The second device's filter leaves the first one's network and sleep list as they were.
        assertEquals("{\"" + NET_KEY + "\":" + found("AABBCCDDEE01", 5, 1) + ",\"" + APP_KEY + "\":" + found("AABBCCDDEE02", 6, 0) + "}",
                last("listenSigmeshScanResult"));
    }

    @Test
    public void scanResultsListEveryDeviceOfANetwork() {
        start();
        MeshNode.powerOn("AA:BB:CC:DD:EE:01", NET_KEY, APP_KEY, 5, 0);
        MeshNode.powerOn("AA:BB:CC:DD:EE:03", NET_KEY, APP_KEY, 6, 0);
        js("startSigmeshBLEScan", "[[{\"netWorkKey\":\"" + NET_KEY + "\",\"devices\":[\"AABBCCDDEE01\",\"AABBCCDDEE03\"]}]]");
        idle(MeshAir.ADV_INTERVAL_MS);
        String event = last("listenSigmeshScanResult");
        for (String device : new String[]{found("AABBCCDDEE01", 5, 0), found("AABBCCDDEE03", 6, 0)}) {
            // Each device entry is checked without its outer braces by containment, so the test
            // does not depend on the order of the two MACs.
            assertTrue(event, event.contains(device.substring(1, device.length() - 1)));
        }
    }

    @Test
    public void job2ProvisioningDirectThenThroughTheNodeBindsExceptFastDevices() throws Exception {
        start();
        // The project has keys but no devices, so every node powered on below starts
        // unprovisioned.
        OPSigProjectManager.getInstance().changeProject(new Gson().toJson(projectInfo()), "[]", null);
        MeshNode first = MeshNode.powerOn("AA:BB:CC:DD:EE:03", 1, false);
        MeshNode fast = MeshNode.powerOn("AA:BB:CC:DD:EE:04", 2, true);
        MeshNode second = MeshNode.powerOn("AA:BB:CC:DD:EE:05", 1, false);
        List<String> results = new ArrayList<>();
        OnProvisionDeviceCallback callback = new OnProvisionDeviceCallback() {
            public void onBeginProvisionDevice(BridgeDevice d) {
            }

            public void onProvisionDeviceSuccess(BridgeDevice d) {
                results.add(d.getMac() + "@" + d.getUnicastAddress() + ":" + d.getProvisionStatus());
            }

            public void onProvisionDeviceFailed(BridgeDevice d) {
                results.add(d.getMac() + " failed");
            }
        };
        List<BridgeDevice> nearby = scan();
        // Only EE03 is provisioned directly; the two others are left to go through it.
        nearby.removeIf(d -> !d.getMac().equals("AABBCCDDEE03"));
        OPSigProjectManager.getInstance().provisioningDevice(nearby, callback);
        await(() -> results.size() == 1);
        int a = first.getAddress();
        // Status 2 after provisioning; the node also gets the app key and a heartbeat destination
        // of 1, the local address.
        assertEquals("[AABBCCDDEE03@" + a + ":2]", results.toString());
        assertEquals(APP_KEY, first.getAppKey(0).toUpperCase());
        assertEquals(1, first.getHeartbeatDestination());
        // Reconnected to the new node, which provisions the others remotely.
        assertEquals(a, OPSigService.getInstance().getCurrentConnectDevice().getUnicastAddress());
        List<BridgeDevice> remote = scan();
        remote.sort((x, y) -> x.getMac().compareTo(y.getMac()));
        // Both remaining devices are reported with server address a, the node provisioned first.
        assertEquals(Arrays.asList(a, a), Arrays.asList(remote.get(0).getServerAddress(), remote.get(1).getServerAddress()));
        OPSigProjectManager.getInstance().provisioningDevice(remote, callback);
        await(() -> results.size() == 3);
        // Addresses go on by the element count (the fast device has two).
        assertEquals("[AABBCCDDEE03@" + a + ":2, AABBCCDDEE04@" + (a + 1) + ":2, AABBCCDDEE05@" + (a + 3) + ":2]", results.toString());
        // The fast device gets no app key at index 0, while the ordinary second device is bound
        // like the first.
        assertNull(fast.getAppKey(0));
        assertEquals(APP_KEY, second.getAppKey(0).toUpperCase());
        assertEquals(1, second.getHeartbeatDestination());
    }

    static ProjectInfo projectInfo() {
        ProjectInfo p = new ProjectInfo();
        p.setNetWorkKey(NET_KEY);
        p.setAppKey(APP_KEY);
        p.setLocalAddress(1);
        return p;
    }

    @Test
    public void job3ConnectByMacAutomaticallyOrToTheBestScannedNodeAndDisconnect() {
        start();
        MeshNode node = MeshNode.powerOn("AA:BB:CC:DD:EE:01", NET_KEY, APP_KEY, 5, 0);
        JSStandIn.Call connect = js("startNoNetBLEConnect", connectArgs("AABBCCDDEE01"));
        // The event carries sequence number 10 as sent, while the resolved value already shows 11.
        assertEquals("resolved {\"ivIndex\":\"0\",\"sequencesNo\":\"11\",\"netWorkKey\":\"" + NET_KEY + "\",\"localAddress\":\"1\"}",
                connect.result());
        assertEquals("{\"ivIndex\":\"0\",\"sequencesNo\":\"10\",\"netWorkKey\":\"" + NET_KEY + "\",\"localAddress\":\"1\"}",
                JSStandIn.toJson(JSStandIn.events("listenSequenceNumberChangeNotification").get(0)));
        assertEquals("{\"mac\":\"AA:BB:CC:DD:EE:01\",\"state\":\"1\"}", last("listenBLEConnectState"));
        assertEquals("resolved [\"AABBCCDDEE01\"]", js("getConnectBLEDevice", "[]").result());
        // Disconnecting emits an empty MAC with state 0, and getConnectBLEDevice rejects
        // afterwards.
        assertEquals("resolved true", js("startBLEDisconnect", "[{}]").result());
        assertEquals("{\"mac\":\"\",\"state\":\"0\"}", last("listenBLEConnectState"));
        assertTrue(js("getConnectBLEDevice", "[]").result().startsWith("rejected"));
        // Auto-connect finds a node of the project by its advert.
        OPSigService.getInstance().autoConnect();
        idle(MeshAir.ADV_INTERVAL_MS);
        assertEquals("{\"mac\":\"AA:BB:CC:DD:EE:01\",\"state\":\"1\"}", last("listenBLEConnectState"));
        js("startBLEDisconnect", "[{}]");
        // startBLEConnect picks the strongest of the scanned nodes of the network.
        node.rssi = -70;
        MeshNode.powerOn("AA:BB:CC:DD:EE:02", NET_KEY, APP_KEY, 6, 0).rssi = -40;
        js("startSigmeshBLEScan", "[[{\"netWorkKey\":\"" + NET_KEY + "\",\"devices\":[\"AABBCCDDEE01\",\"AABBCCDDEE02\"]}]]");
        idle(MeshAir.ADV_INTERVAL_MS);
        assertTrue(js("startBLEConnect", connectArgs("AABBCCDDEE01", "AABBCCDDEE02")).result().startsWith("resolved"));
        assertEquals("AABBCCDDEE02", OPSigService.getInstance().getCurrentConnectDevice().getMac());
    }

    @Test
    public void job4ControlChangesTheNodesAndTheirAnswersReachTheApp() {
        start();
        MeshNode node = MeshNode.powerOn("AA:BB:CC:DD:EE:01", NET_KEY, APP_KEY, 5, 0);
        MeshNode other = MeshNode.powerOn("AA:BB:CC:DD:EE:02", NET_KEY, APP_KEY, 6, 0);
        js("startNoNetBLEConnect", connectArgs("AABBCCDDEE01", "AABBCCDDEE02"));
        // The app asks all nodes for their online status once connected.
        assertEquals("[0005>C43905:00, 0006>C43905:00]", received.toString());
        received.clear();
        // Opcode 0x8202 with body "0101" sent to address 6 turns only that node on; node 5 stays
        // off.
        JSStandIn.Call on = js("sendVendorSingleControlData", "[{\"opCode\":" + 0x8202 + ",\"shortID\":6,\"msgBody\":\"0101\"}]");
        assertTrue(on.result(), on.result().startsWith("resolved {\"ivIndex\":\"0\",\"sequencesNo\":"));
        assertTrue(other.isOn(0));
        assertFalse(node.isOn(0));
        // Generic OnOff Status, and the vendor status the node sends while notifications are on.
        assertEquals("[0006>8204:01, 0006>C43905:01]", received.toString());
        // msgType 0x8203 to group 0xFFFF turns both nodes on; this call adds exactly one report,
        // from 0005, giving three entries in all.
        js("sendGroupControlData", "[{\"msgType\":" + 0x8203 + ",\"gpNo\":" + 0xFFFF + ",\"msgBody\":\"0102\"}]");
        assertTrue(node.isOn(0));
        assertTrue(other.isOn(0));
        assertEquals("0005>C43905:01", received.get(received.size() - 1));
        assertEquals(3, received.size());
    }

    @Test
    public void job5GroupSubscriptionAndNodeReset() {
        start();
        MeshNode node = MeshNode.powerOn("AA:BB:CC:DD:EE:01", NET_KEY, APP_KEY, 5, 0);
        project(node);
        OPSigService.getInstance().connectRemoteAddress(node.mac);
        idle(0);
        // Afterwards the node's element 0 lists subscription 0xC001, printed in decimal as
        // [49153].
        OPSigService.getInstance().setGroup(5, 0x0539, 5, 0xC001);
        idle(0);
        assertEquals("[" + 0xC001 + "]", node.getSubscriptions(0).toString());
        js("sendGroupControlData", "[{\"msgType\":" + 0x8203 + ",\"gpNo\":" + 0xC001 + ",\"msgBody\":\"0101\"}]");
        assertTrue(node.isOn(0));
        // Config Node Reset under the app key: a node takes Config messages only under its device key.
        js("sendVendorSingleControlData", "[{\"opCode\":" + 0x8049 + ",\"shortID\":5,\"msgBody\":\"\"}]");
        assertTrue(node.isProvisioned());
        // removeDevice(5) unprovisions the node, leaves the current connection at address 0, and
        // the next scan finds the device again as unprovisioned.
        OPSigService.getInstance().removeDevice(5);
        idle(0);
        assertFalse(node.isProvisioned());
        assertEquals(0, OPSigService.getInstance().getCurrentConnectDevice().getUnicastAddress());
        assertEquals("AABBCCDDEE01", scan().get(0).getMac());
    }

    @Test
    public void job6BluetoothSwitchReachesJsAndSigMeshShareSDKStartsTheStack() {
        start();
        // After sigMeshShareSDK, the service's context must be this application.
        assertEquals(app, OPSigService.getInstance().context);
        MeshNode.powerOn("AA:BB:CC:DD:EE:01", NET_KEY, APP_KEY, 5, 0);
        js("startNoNetBLEConnect", connectArgs("AABBCCDDEE01"));
        MeshAir.setPhoneBluetooth(app, false);
        idle(0);
        // Switching Bluetooth off reports available 0 with BluetoothAdapter.STATE_OFF (10), drops
        // the link, and makes a scan reject with code 7001; switching it on reports STATE_ON (12).
        assertEquals("{\"available\":\"0\",\"state\":\"10\"}", last("listenBLEUpdateStateNotification"));
        assertEquals("{\"mac\":\"\",\"state\":\"0\"}", last("listenBLEConnectState"));
        assertTrue(js("startSigmeshBLEScan", "[[]]").result().startsWith("rejected {\"code\":\"7001\""));
        MeshAir.setPhoneBluetooth(app, true);
        idle(0);
        assertEquals("{\"available\":\"1\",\"state\":\"12\"}", last("listenBLEUpdateStateNotification"));
    }
}
