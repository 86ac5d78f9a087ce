/*
 * Runs InterFaceManager requests and the managers fed by them against a CloudServer started for
 * each test and stopped after it, then checks what ProjectManager, ManagerManager, ShareManager,
 * the database and SPUtils hold. The call helper turns each callback request into a blocking
 * Reply, so every step runs only after the previous answer. Most tests log in first, since later
 * requests act for the stored user. One test replaces WifiManager with a shadow that joins
 * networks at once, and the last test maps server faults to the error codes the SDK reports.
 */
package com.ixvizo.sdk.manger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.gson.Gson;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IHttpCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.BridgeDevice;
import com.ixvizo.sdk.model.DeviceIfttt;
import com.ixvizo.sdk.model.IftttMotion;
import com.ixvizo.sdk.model.Manager;
import com.ixvizo.sdk.model.Project;
import com.ixvizo.sdk.model.Room;
import com.ixvizo.sdk.model.Share;
import com.ixvizo.sdk.model.UpdateInfo;
import com.ixvizo.sdk.model.User;
import com.ixvizo.sdk.util.SKUUtil;
import com.ixvizo.sdk.util.SPUtils;
import com.ixvizo.stubs.cloud.CloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** InterFaceManager and the managers it feeds, against the cloud stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BLEApplication.class)
public class CloudTest {
    /**
     * A new server is started in start() for every test, so nothing stored on it carries over.
     */
    private CloudServer cloud;
    private final InterFaceManager api = new InterFaceManager();

    /** What a request answered: "ok" with the callback's message, or "fail <code> <message>". */
    static class Reply {
        String text;
        /**
         * Set only by onSuccess; the firmware tests read it as an UpdateInfo JSON body or as a
         * saved file path.
         */
        String msg;
    }

    static Reply call(Consumer<IHttpCallBack> request) throws InterruptedException {
        Reply reply = new Reply();
        // One count: whichever callback fires first releases the wait.
        CountDownLatch done = new CountDownLatch(1);
        request.accept(new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject obj, String msg) {
                reply.text = "ok";
                reply.msg = msg;
                done.countDown();
            }

            @Override
            public void onFail(int code, String msg) {
                reply.text = "fail " + code + " " + msg;
                done.countDown();
            }
        });
        // The 30 s bound turns a request that never calls back into a failure instead of a hung
        // test; the latch also makes the callback's writes to reply visible here.
        assertTrue("no answer", done.await(30, TimeUnit.SECONDS));
        return reply;
    }

    @Before
    public void start() throws Exception {
        // Port 0 lets the server take any free port.
        cloud = CloudServer.start(0);
    }

    @After
    public void stop() {
        cloud.stop();
        // Both URL properties are cleared so none outlives this test's server.
        System.clearProperty("ixvizo.cloud.url");
        System.clearProperty("ixvizo.ap.url");
    }

    private void logIn(String email) throws InterruptedException {
        // The code is asked for first, then read back from the server with codeFor and sent with
        // the email to log in.
        assertEquals("ok", call(cb -> api.sendVarientCode(email, cb)).text);
        assertEquals("ok", call(cb -> api.sendEmailLogin(email, cloud.codeFor(email), cb)).text);
    }

    @Test
    public void accountLogInCheckTokenDelete() throws Exception {
        logIn("ann@example.com");
        User user = new PublicManager().GET_CUR_USER();
        assertEquals("ann@example.com", user.getEmail());
        assertTrue(user.getIxvizoToken().length() > 0);
        assertEquals("ok", call(api::checkToken).text);
        // Deleting the account also logs out, which the two SPUtils reads below confirm by finding
        // empty strings.
        assertEquals("ok", call(api::deleteAccount).text);
        // logged out: the id and token are gone
        assertEquals("", SPUtils.get("oppid", ""));
        assertEquals("", SPUtils.get("token", ""));
    }

    /**
     * Saves the room straight to the database; its gpNo is the group a rule built with the same
     * number belongs to.
     */
    static Room room(String id, String name, int gpNo) {
        Room room = new Room();
        room.setRoomId(id);
        room.setAreaName(name);
        room.setGpNo(gpNo);
        DataBaseUtil.saveRoom(room, true, null);
        return room;
    }

    /**
     * Builds a motion rule in group gpNo with sensor group 500 and saves it locally; rule 77 in
     * group 3 is used with room Hall in group 3.
     */
    static void rule(int ruleInstId, int gpNo) {
        IftttMotion rule = new IftttMotion();
        rule.setRuleInstID(ruleInstId);
        rule.setGroupNo(gpNo);
        rule.setSensorGpNo(500);
        rule.setJsonIfttt();
        DataBaseUtil.saveIfttt(rule, true, null);
    }

    private Project project(String name) throws InterruptedException {
        Project project = new Project();
        project.setOpName(name);
        // The same Project object is returned, and later steps read its op code after registering.
        assertEquals("ok", call(cb -> api.registerProject(project, cb)).text);
        return project;
    }

    private static Manager manager(String email, String name) {
        Manager manager = new Manager();
        manager.setEmail(email);
        manager.setName(name);
        return manager;
    }

    @Test
    public void projectsManagersShares() throws Exception {
        logIn("ann@example.com");
        Project office = project("Office");
        Project shop = project("Shop");
        office.setOpName("Office 2");
        assertEquals("ok", call(cb -> api.modifyProjectName(office, cb)).text);
        // getAllOpCode refills ProjectManager's list; it holds both projects, and index 0 is
        // Office, as the name check after CHOOSE shows.
        assertEquals("ok", call(api::getAllOpCode).text);
        assertEquals(2, ProjectManager.getInstance().getProjectList().size());
        ProjectManager.getInstance().getProjectList().get(0).CHOOSE();
        assertEquals("ok", call(api::getProjectInfo).text);
        assertEquals("Office 2", ProjectManager.getInstance().getProjectInfo().getProjectName());

        Manager bob = manager("bob@example.com", "Bob");
        assertEquals("ok", call(cb -> api.createManager(bob, cb)).text);
        bob.setName("Bobby");
        assertEquals("ok", call(cb -> api.modifyManagerName(bob, cb)).text);
        assertEquals("ok", call(cb -> api.downloadAllManagers(cb, false)).text);
        assertEquals("Bobby", ManagerManager.getInstance().getManagerList().get(0).getName());
        // After the transfer Bob is replaced by Cat, so deleting Cat leaves the downloaded manager
        // list empty.
        assertEquals("ok", call(cb -> api.transferManager(bob, manager("cat@example.com", "Cat"), cb)).text);
        assertEquals("ok", call(cb -> api.deleteManager(manager("cat@example.com", "Cat"), cb)).text);
        assertEquals("ok", call(cb -> api.downloadAllManagers(cb, false)).text);
        assertEquals(0, ManagerManager.getInstance().getManagerList().size());

        Room hall = room("R1", "Hall", 3);
        rule(77, 3);
        // Shares Hall, whose group 3 also holds rule 77, so the share carries that rule as well.
        assertEquals("ok", call(cb -> api.share("Guests", Collections.singletonList(hall), Collections.emptyList(), 1, cb)).text);
        assertEquals("ok", call(api::getAllShares).text);
        Share share = ShareManager.getInstance().getShareList().get(0);
        assertEquals("Guests", share.getSharename());
        assertEquals("ok", call(cb -> api.sendQRCodeToEmail("guest@example.com", cb)).text);
        // The outbox entry is the email, the kind and the share code, joined by bars.
        assertTrue(cloud.outbox.contains("guest@example.com|share|" + share.getSharecode()));
        // a guest's phone takes the shared rooms and rules
        DataBaseUtil.deleteAllRooms();
        DataBaseUtil.deleteAllIfttts();
        // Downloading by share code refills the emptied tables with the shared room and its rule.
        assertEquals("ok", call(cb -> api.downloadUserDevice(share.getSharecode(), "0", cb)).text);
        assertEquals("Hall", DataBaseUtil.getRoomList().get(0).getAreaName());
        assertEquals(77, DataBaseUtil.getIftttList().get(0).getRuleInstID());
        // DELETE takes the callback directly, so it fits the call helper as a method reference.
        assertEquals("ok", call(share::DELETE).text);
        assertEquals("ok", call(api::getAllShares).text);
        assertEquals(0, ShareManager.getInstance().getShareList().size());

        assertEquals("ok", call(cb -> api.sendProjectInfoToEmail("boss@example.com", cb)).text);
        // The project mail carries the op code and the project's current name.
        assertTrue(cloud.outbox.contains("boss@example.com|project|" + office.getOpCode() + " Office 2"));
        assertEquals("ok", call(cb -> api.changeInstallerEmail("dan@example.com", cb)).text);
        // The list then ends empty although only Shop is deleted, so after the installer change
        // Office is no longer listed for this user either.
        assertEquals("ok", call(cb -> api.deleteProject(shop, cb)).text);
        assertEquals("ok", call(api::getAllOpCode).text);
        assertEquals(0, ProjectManager.getInstance().getProjectList().size());
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 s, then asserts once more so a timeout fails the
     * test.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A room with a light, a rule and its link, loaded into the SDK's lists. */
    static void seed() throws InterruptedException {
        Room hall = room("R1", "Hall", 3);
        // The MAC is stored in lower case; after a round trip through the cloud it comes back
        // upper case.
        BaseControlDevice light = new BaseControlDevice();
        light.setMac("a1b2c3d4e5f6");
        light.setProductClass((short) 0x11);
        light.setProductSku((short) 0x508);
        light.setShortID((short) 5);
        light.setRoom(hall);
        DataBaseUtil.saveBleDevice(light, true, null);
        rule(77, 3);
        // Links short id 5 to group 3 and rule 77 with the rule's sensor group 500.
        DeviceIfttt link = new DeviceIfttt();
        link.setDeviceShortId((short) 5);
        link.setGpNo(3);
        link.setRuleInstID(77);
        link.setSensorGpNo(500);
        DataBaseUtil.saveBaseControlDeviceIfttt(link, true, null);
        // The lists are loaded after these calls return, so seed polls until both are filled
        // before going on.
        AreaManager.getInstance().init(null);
        DeviceManager.getInstance().initBleList(null);
        await(() -> AreaManager.getInstance().getAreaList().size() == 1 && DeviceManager.getInstance().getBleList(true).size() > 0);
    }

    @Test
    public void projectDataUpAndDownAndBasicData() throws Exception {
        logIn("ann@example.com");
        project("Office").CHOOSE();
        seed();
        // Uploads everything seeded; the deletes below then act as a second phone of the same
        // user.
        assertEquals("ok", call(BusinessManager.getInstance()::updateAllDatas).text);
        // another phone of the same user: nothing stored, no versions
        DataBaseUtil.deleteAllRooms();
        DataBaseUtil.deleteAllDevices(true);
        DataBaseUtil.deleteAllIfttts();
        DataBaseUtil.deleteAllBaseControlDeviceIfttts();
        // Resets the stored versions, so the download below does not skip data it thinks is
        // already held.
        VersionManager.getInstance().init();
        assertEquals("ok", call(cb -> BusinessManager.getInstance().downLoadProjectData(false, cb)).text);
        assertEquals("Hall", DataBaseUtil.getRoomList().get(0).getAreaName());
        BaseControlDevice light = DeviceManager.getInstance().getBleList(false).get(0);
        // Same device, MAC now upper case.
        assertEquals("A1B2C3D4E5F6", light.getMac());
        assertEquals("R1", light.getRoom().getRoomId());
        assertEquals(77, DataBaseUtil.getIftttList().get(0).getRuleInstID());
        assertEquals(5, DataBaseUtil.getBaseControlDeviceIftttList().get(0).getDeviceShortId());
        // up to date now: a check finds nothing to download
        assertEquals("fail -1 null", call(cb -> BusinessManager.getInstance().downLoadProjectData(true, cb)).text);

        // Fills the sku triggers and sku info that the two lookups below read.
        assertEquals("ok", call(BusinessManager.getInstance()::downLoadBasicData).text);
        BaseControlDevice panel = new BaseControlDevice();
        panel.setProductClass((short) 0x200);
        panel.setProductSku((short) 0x306);
        assertNotNull(DataBaseUtil.getSkuTrigger(panel));
        assertFalse(SKUUtil.getSkuInfo((short) 0x100, (short) 0x101, 0).isEmpty());
    }

    @Test
    public void firmwareVersionsAndFiles() throws Exception {
        cloud.minAppVersion = "1.0";
        cloud.latestAppVersion = "2.1.0";
        // Version 1.2 is above the minimum 1.0, so no update is forced and the call succeeds.
        assertEquals("ok", call(cb -> api.checkAppMustUpdate("1.2", cb)).text);
        // The success message is the JSON of an UpdateInfo, parsed below.
        Reply update = call(cb -> api.checkAppCanUpdate("1.2", cb));
        assertEquals("2.1.0", new Gson().fromJson(update.msg, UpdateInfo.class).getLatestVersion());

        byte[] firmware = "downlight firmware 0x0102".getBytes();
        cloud.publishFirmware(0x100, 0x101, 0, 0x0102, firmware);
        // Each list entry is a pair of shorts matching the first two arguments to publishFirmware.
        assertEquals("ok", call(cb -> api.downloadVersionsBySkuList(Collections.singletonList(new Short[]{0x100, 0x101}), cb)).text);
        OTAMaganer ota = OTAMaganer.getInstance();
        assertEquals(0x0102, ota.getSkuCloudVersion((short) 0x100, (short) 0x101, 0));
        String url = ota.getSkuFirmAddress((short) 0x100, (short) 0x101, 0);
        // The folder name 100101 and index 0 decide the saved path, and msg returns that path.
        Reply file = call(cb -> api.downloadOtaFirm(url, "100101", (short) 0, cb));
        assertEquals(ota.getOtaPath() + "/100101/bridge-0.bin", file.msg);
        assertArrayEquals(firmware, Files.readAllBytes(new File(file.msg).toPath()));

        // a file the cloud does not have is a failure, not a firmware of its error page
        assertEquals("fail 914 文件下载失败", call(cb -> api.downloadOtaFirm(url + "-gone", "100101", (short) 1, cb)).text);
    }

    /** The phone's Wi-Fi: enabling a saved network joins it at once and gets an address. */
    @Implements(WifiManager.class)
    public static class JoiningWifiManager extends ShadowWifiManager {
        /**
         * Sets the connection to the network's SSID with its quotes stripped and a loopback
         * address, so the SDK sees itself on the bridge's access point at once and its upload
         * reaches the local server.
         */
        @Implementation
        @Override
        protected boolean enableNetwork(int netId, boolean attemptConnect) {
            WifiInfo joined = ShadowWifiInfo.newInstance();
            // Android keeps configured SSIDs in double quotes, while the scan result's SSID has
            // none.
            shadowOf(joined).setSSID(getWifiConfiguration(netId).SSID.replace("\"", ""));
            shadowOf(joined).setInetAddress(InetAddress.getLoopbackAddress());
            setConnectionInfo(joined);
            // Still calls the shadow's own enableNetwork so its bookkeeping runs as usual.
            return super.enableNetwork(netId, attemptConnect);
        }
    }

    @Test
    @Config(shadows = JoiningWifiManager.class)
    public void firmwareUploadToTheDevicesAccessPoint() throws Exception {
        assertEquals("ok", call(api::downloadSkuInfo).text); // the Wi-Fi bridge upgrades over its access point
        byte[] firmware = "bridge firmware 0x0200".getBytes();
        // Placed at the path downloadOtaFirm would use for folder 500101 and index 0, so the
        // upload finds a file without a download.
        File file = new File(OTAMaganer.getInstance().getOtaPath() + "/500101/bridge-0.bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), firmware);
        BridgeDevice bridge = new BridgeDevice();
        bridge.setCls((short) 0x500);
        bridge.setSku((short) 0x101);
        bridge.setMac("A1B2C3D4E5F6");
        ScanResult ap = new ScanResult();
        // The scan must list the name getAPName derives from this bridge for the SDK to find the
        // access point.
        ap.SSID = DeviceManager.getInstance().getAPName(bridge);
        WifiManager wifi = (WifiManager) BLEApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(ap));

        bridge.otaSingleDevice((short) 0x500, (short) 0x101, (short) 0, null);
        // Runs the main looper so the pending scan results are delivered.
        shadowOf(Looper.getMainLooper()).idle(); // the scan's results
        // the app waits 15 s on the joined access point, then uploads
        for (int i = 0; i < 250 && cloud.apUploads.isEmpty(); i++) {
            // Up to 250 waits of 100 ms, about 25 s, which covers the 15 s pause before the
            // upload.
            Thread.sleep(100);
        }
        assertArrayEquals(firmware, cloud.apUploads.get(0));
    }

    @Test
    public void envelopeFaultsAndErrorBranches() throws Exception {
        // a listed failure code is passed on as it is, any other as 12 with the server's message
        assertEquals("fail 127 null", call(cb -> api.sendEmailLogin("ann@example.com", "123456", cb)).text);
        // The failed login above used a made-up code; the successful login here is needed for the
        // requests that follow.
        logIn("ann@example.com");
        // An op code the server does not know: its error comes back as 12 with the server's text,
        // and no project info is kept.
        SPUtils.put("opcode", "NO-SUCH");
        assertEquals("fail 12 no such project", call(api::getProjectInfo).text);
        assertNull(ProjectManager.getInstance().getProjectInfo());
        cloud.minAppVersion = "1.0";
        // 0.9 is below the minimum 1.0, giving 918; 9.0 is above the latest version, giving 920.
        // Both carry the message "success".
        assertEquals("fail 918 success", call(cb -> api.checkAppMustUpdate("0.9", cb)).text);
        assertEquals("fail 920 success", call(cb -> api.checkAppCanUpdate("9.0", cb)).text);

        // 303 carries the server's reason: the cloud has newer data than this phone's
        project("Office").CHOOSE();
        seed();
        assertEquals("ok", call(BusinessManager.getInstance()::updateAllDatas).text);
        int version = VersionManager.getInstance().getServerDeviceDbVersion();
        // Pretends this phone is one version behind, so the next upload is refused.
        VersionManager.getInstance().setClientDeviceDbVersion(version - 1);
        assertEquals("fail 303 the cloud holds version " + version, call(BusinessManager.getInstance()::updateAllDatas).text);

        // 104: the token is no longer good, the user is logged out
        SPUtils.put("token", "stale");
        // The logout runs after the callback, so the oppid check below polls rather than reading
        // once.
        assertEquals("fail 104 null", call(api::checkToken).text);
        await(() -> "".equals(SPUtils.get("oppid", "")));
        // no answer at all: 11
        cloud.stop();
        // With the server stopped no answer arrives, reported as 11 with a null message.
        assertEquals("fail 11 null", call(api::checkToken).text);
    }
}
