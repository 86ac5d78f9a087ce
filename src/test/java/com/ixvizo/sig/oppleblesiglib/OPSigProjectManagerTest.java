package com.ixvizo.sig.oppleblesiglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.ixvizo.sig.oppleblesiglib.core.message.MeshMessage;
import com.ixvizo.sig.oppleblesiglib.core.networking.NetworkingController;
import com.ixvizo.sig.oppleblesiglib.foundation.MeshService;
import com.ixvizo.sig.oppleblesiglib.opplebean.BridgeDevice;
import com.ixvizo.sig.oppleblesiglib.opplebean.ProjectInfo;
import com.ixvizo.sig.oppleblesiglib.util.ByteUtil;
import com.ixvizo.sig.oppleblesiglib.util.CommonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** The jobs of the SIG mesh part, run from OPSigProjectManager under Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class OPSigProjectManagerTest {
    static final String NET_KEY = "7dd7364cd842ad18c17c2b820c84c3d6";
    static final String APP_KEY = "63964771734fbd76e3b40519d1d94a48";
    final OPSigProjectManager pm = OPSigProjectManager.getInstance();
    final List<String> messages = new ArrayList<>();
    final List<String> changes = new ArrayList<>();

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        OPSigService.onIxvizoConnectCallback = null;
        pm.init(RuntimeEnvironment.getApplication(), messages::add, state -> { });
        pm.disConnect();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String project(int ivIndex, int sno, int localAddress) {
        ProjectInfo p = new ProjectInfo();
        p.setNetWorkKey(NET_KEY);
        p.setAppKey(APP_KEY);
        p.setIvIndex(ivIndex);
        p.setSno(sno);
        p.setLocalAddress(localAddress);
        return new Gson().toJson(p);
    }

    static String devices(String mac, int address, int elements) {
        BridgeDevice d = new BridgeDevice();
        d.setMac(mac);
        d.setUnicastAddress(address);
        d.setElementCount(elements);
        d.setDeviceKey("9d6dd0e96eb25dc19a40ed9914f8f03f");
        return new Gson().toJson(Collections.singletonList(d));
    }

    final OPSigProjectManager.ChangeNetWorkListener listener = new OPSigProjectManager.ChangeNetWorkListener() {
        public void changeNetWork(boolean isSuccess, String json) {
            changes.add(JSON.parseObject(json).getString("MessageBody"));
        }

        public void updateNetInfo(String json) {
        }
    };

    static void connect(String mac) {
        boolean[] connected = {false};
        OPSigService.onIxvizoConnectCallback = new IxvizoConnectCallback() {
            public void onConnectSuccess() {
                connected[0] = true;
            }

            public void onConnectFail(int code) {
                throw new AssertionError("connect failed " + code);
            }
        };
        OPSigService.getInstance().connectRemoteAddress(mac);
        idle(0);
        assertTrue(connected[0]);
    }

    static List<BridgeDevice> scan() {
        List<BridgeDevice> found = new ArrayList<>();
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
        idle(0);
        return found;
    }

    @Test
    public void job1InitDeliversScanEventsToTheFacade() {
        FakeMeshNode.advertiseUnprovisioned("AA:BB:CC:DD:EE:02", false);
        List<BridgeDevice> found = scan();
        assertEquals(1, found.size());
        assertEquals("AABBCCDDEE02", found.get(0).getMac());
        assertEquals("0x00120003", found.get(0).getClassSku());
    }

    @Test
    public void job2ProjectSetsUpTheNetworkAndIvIndexUpdatesAreSaved() {
        FakeMeshNode proxy = new FakeMeshNode("AA:BB:CC:DD:EE:05", NET_KEY, 0x0005, 0x12345678);
        pm.changeProject(project(0x12345678, 100, 0x0001), devices("AABBCCDDEE05", 5, 1), listener);
        idle(0);
        NetworkingController net = MeshService.getInstance().mController.mNetworkingController;
        assertEquals(NET_KEY, net.networkKey);
        assertEquals(100, net.getSequenceNumber().get());
        assertEquals(100, JSONObject.parseObject(changes.get(0)).getIntValue("sno"));
        connect("AA:BB:CC:DD:EE:05");
        // Mesh Profile 8.4.4: the network enters IV Update with IV index 0x12345679.
        proxy.notifyProxyPdu(1, ByteUtil.hexStringTo16Byte("01023ecaff672f67337012345679c2af80ad072a135c"));
        idle(0);
        assertEquals(0x12345679, JSONObject.parseObject(changes.get(changes.size() - 1)).getIntValue("ivIndex"));
        assertEquals(0x12345679, CommonUtil.getIvIndex(NET_KEY + 1));
        assertEquals(0x12345678, net.getTransmitIvIndex());
        int sno = CommonUtil.getSequenceNumber(NET_KEY + 1);
        assertTrue(sno > 100);
        // An older project state does not move IV index or sequence number back.
        pm.changeProject(project(0x12345678, 3, 0x0001), null, listener);
        idle(0);
        assertEquals(0x12345679, net.getIvIndex());
        assertEquals(sno, net.getSequenceNumber().get());
    }

    @Test
    public void job3NextAddressMovesByElementCountOrTwenty() throws Exception {
        pm.changeProject(project(0, 0, 0x0001), devices("AABBCCDDEEFF", 2, 1), null);
        idle(0);
        assertEquals(3, CommonUtil.getUnicastAddress());
        FakeMeshNode device = new FakeMeshNode("AA:BB:CC:DD:EE:03");
        FakeMeshNode.advertiseUnprovisioned(device.mac, true);
        FakeMeshNode.advertiseUnprovisioned("AA:BB:CC:DD:EE:04", false);
        List<BridgeDevice> found = scan();
        found.sort(Comparator.comparing(BridgeDevice::getMac));
        pm.provisioningDevice(found, null);
        Thread.sleep(300);
        idle(600);
        assertEquals(3, device.provisionedAddress);
        assertEquals(3 + 2, CommonUtil.getUnicastAddress());
        // The second device never answers: the 50 s provisioning timeout fails it.
        idle(600);
        idle(50 * 1000);
        assertEquals(5 + 20, CommonUtil.getUnicastAddress());
    }

    @Test
    public void job4MessagesAreEncryptedForTheProxyAndRepliesReported() {
        new FakeMeshNode("AA:BB:CC:DD:EE:06", NET_KEY, 0x0005, 0x12345678);
        pm.changeProject(project(0x12345678, 0, 0x1201), devices("AABBCCDDEE06", 5, 1), null);
        connect("AA:BB:CC:DD:EE:06");
        List<String> out = new ArrayList<>();
        MeshService.getInstance().setProxyPduListener((mac, pdu) -> out.add(ByteUtil.byteToHexTowStringNoBlank(pdu)));
        assertEquals(5, MeshService.getInstance().getDirectConnectedNodeAddress());
        // Mesh Profile 8.3.18: Health Current Status from 0x1201 to all nodes, SEQ 7, TTL 3.
        MeshService.getInstance().getSequenceNumber().set(7);
        MeshMessage message = new MeshMessage();
        message.setOpcode(0x04);
        message.setParams(new byte[4]);
        message.setDestinationAddress(0xFFFF);
        message.setTtl(3);
        boolean[] sent = {false};
        pm.sendMessage(message, ok -> sent[0] = ok);
        assertTrue(sent[0]);
        assertEquals("[006848CBA437860E5673728A627FB938535508E21A6BAF57]", out.toString());
        // Mesh Profile 8.3.20, sent by 0x1234 with IV index 0x12345677.
        MeshService.getInstance().onProxyPduReceived(ByteUtil.hexStringTo16Byte("00e85cca51e2e8998c3dc87344a16c787f6b08cc897c941a5368"));
        idle(0);
        JSONObject report = JSONObject.parseObject(messages.get(messages.size() - 1));
        assertEquals(0x1234, report.getIntValue("src"));
        assertEquals(0x04, report.getIntValue("opcode"));
        assertEquals("000000010703", report.getString("params"));
    }
}
