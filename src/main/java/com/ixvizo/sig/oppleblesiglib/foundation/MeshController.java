/*
 * Drives one BLE mesh session. A single GattConnection carries either proxy or provisioning
 * traffic, and callbacks from any connection other than the current one are ignored. A direct
 * connect, or auto-connect from scanned adverts, is followed by proxy login, which finishes when
 * the expected number of Filter Status replies arrive. Only after login can sendMeshMessage send;
 * reliable messages wait in a pending list and are resent on the main-thread handler until enough
 * replies are counted. Incoming access messages first settle pending entries, then drive binding
 * and PB-Remote state through handleInternal, and otherwise become events. Provisioning and AppKey
 * binding each hold one target at a time, cleared at its end or by a timeout, after which late
 * callbacks change nothing.
 */
package com.ixvizo.sig.oppleblesiglib.foundation;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ixvizo.sig.oppleblesiglib.OPSigService;
import com.ixvizo.sig.oppleblesiglib.IxvizoConnectCallback;
import com.ixvizo.sig.oppleblesiglib.core.MeshUtils;
import com.ixvizo.sig.oppleblesiglib.core.message.MeshMessage;
import com.ixvizo.sig.oppleblesiglib.core.message.NotificationMessage;
import com.ixvizo.sig.oppleblesiglib.core.message.StatusMessage;
import com.ixvizo.sig.oppleblesiglib.core.networking.AccessType;
import com.ixvizo.sig.oppleblesiglib.core.networking.ExtendBearerMode;
import com.ixvizo.sig.oppleblesiglib.core.networking.NetworkingController;
import com.ixvizo.sig.oppleblesiglib.core.provisioning.ProvisioningController;
import com.ixvizo.sig.oppleblesiglib.entity.AdvertisingDevice;
import com.ixvizo.sig.oppleblesiglib.entity.BindingDevice;
import com.ixvizo.sig.oppleblesiglib.entity.ProvisioningDevice;
import com.ixvizo.sig.oppleblesiglib.entity.RemoteProvisioningDevice;
import com.ixvizo.sig.oppleblesiglib.foundation.bluestate.BluetoothChangeListener;
import com.ixvizo.sig.oppleblesiglib.foundation.event.AutoConnectEvent;
import com.ixvizo.sig.oppleblesiglib.foundation.event.BindingEvent;
import com.ixvizo.sig.oppleblesiglib.foundation.event.MeshEvent;
import com.ixvizo.sig.oppleblesiglib.foundation.event.NetworkInfoUpdateEvent;
import com.ixvizo.sig.oppleblesiglib.foundation.event.OnlineStatusEvent;
import com.ixvizo.sig.oppleblesiglib.foundation.event.ProvisioningEvent;
import com.ixvizo.sig.oppleblesiglib.foundation.event.RemoteProvisioningEvent;
import com.ixvizo.sig.oppleblesiglib.foundation.event.ScanEvent;
import com.ixvizo.sig.oppleblesiglib.foundation.event.StatusNotificationEvent;
import com.ixvizo.sig.oppleblesiglib.foundation.parameter.AutoConnectParameters;
import com.ixvizo.sig.oppleblesiglib.foundation.parameter.ScanParameters;
import com.ixvizo.sig.oppleblesiglib.util.ByteUtil;
import com.ixvizo.sig.oppleblesiglib.util.MeshLogger;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Joins the layers: the GATT bearer (proxy or PB-GATT), scanning and auto-connect, proxy login,
 * sending access messages (with resends until the responses are in), provisioning (PB-GATT and
 * PB-Remote), app-key binding, and turning received messages into events. Works on the main
 * thread; events are posted there.
 */
public class MeshController implements NetworkingController.Callback, ProvisioningController.Callback,
        GattConnection.Listener {
    /**
     * Opcodes compared with MeshMessage opcodes and with received opcodes. handleInternal treats
     * the whole range from RP_LINK_OPEN to RP_PDU_REPORT as remote-provisioning traffic from the
     * server.
     */
    static final int OPCODE_APP_KEY_ADD = 0x00;
    static final int OPCODE_APP_KEY_STATUS = 0x8003;
    static final int OPCODE_NODE_RESET = 0x8049;
    static final int OPCODE_NODE_RESET_STATUS = 0x804A;
    static final int OPCODE_RP_LINK_OPEN = 0x8059;
    static final int OPCODE_RP_LINK_CLOSE = 0x805A;
    static final int OPCODE_RP_LINK_STATUS = 0x805B;
    static final int OPCODE_RP_LINK_REPORT = 0x805C;
    static final int OPCODE_RP_PDU_SEND = 0x805D;
    static final int OPCODE_RP_PDU_REPORT = 0x805F;
    static final int OPCODE_ONLINE_STATUS_GET = 0xC3;
    /**
     * Link state in a Link Status or Link Report that means the remote link is open. The other
     * constant is the AppKey Status code that binding still counts as success.
     */
    private static final int RP_STATE_LINK_ACTIVE = 0x02;
    private static final int STATUS_KEY_INDEX_ALREADY_STORED = 0x06;
    /**
     * Timeouts in milliseconds for handler.postDelayed. CONNECT covers GATT setup, LOGIN the wait
     * for Filter Status, PROVISION a whole provisioning run, and BIND the time from start until
     * the AppKey Status arrives.
     */
    private static final long CONNECT_TIMEOUT = 20 * 1000;
    private static final long LOGIN_TIMEOUT = 5 * 1000;
    private static final long PROVISION_TIMEOUT = 60 * 1000;
    private static final long BIND_TIMEOUT = 30 * 1000;

    /**
     * Holds keys, IV index and sequence number for both sending and receiving; its callbacks reach
     * this object only after init.
     */
    public final NetworkingController mNetworkingController = new NetworkingController();
    private final ProvisioningController provisioningController = new ProvisioningController(this);
    /**
     * Timeouts, retries, scan results and event delivery are all posted to this main-looper
     * handler, so these runnables run one at a time on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private EventHandler eventHandler;
    private BluetoothChangeListener bluetoothChangeListener;
    private ExtendBearerMode bearerMode = ExtendBearerMode.GATT;
    private MeshService.ProxyPduListener proxyPduListener;

    /**
     * The open bearer, or null. directAddress is only reported while proxyLogin is true, and both
     * are reset when the connection closes.
     */
    private volatile GattConnection connection;
    private volatile int directAddress;
    private volatile boolean proxyLogin;
    /**
     * Filter Status replies still awaited before login. It is set to the number of proxy
     * configuration messages sent in onGattReady.
     */
    private int filterStatusExpected;

    private ScanCallback scanCallback;
    private ScanParameters scanParameters;
    /**
     * Upper-cased MACs that a user scan is limited to; an empty set means any device.
     */
    private Set<String> scanMacs;
    private boolean autoConnecting;
    /**
     * True only while dropConnection's close() call runs, so a close the app asks for itself is
     * not reported as a connect failure.
     */
    private boolean closingByUser;
    /**
     * autoConnectMacs comes from autoConnect and filterMacs from setFilterMacs. If either is
     * non-empty, it replaces the Network ID match in isAutoConnectTarget.
     */
    private final Set<String> autoConnectMacs = new HashSet<>();
    private final Set<String> filterMacs = new HashSet<>();

    private ProvisioningDevice provisioningTarget;
    /**
     * Outbound PDU number for PB-Remote. It is reset to 0 for each run and pre-incremented, so the
     * first PDU carries 1.
     */
    private int rpOutboundNumber;
    private boolean rpLinkActive;
    private BindingDevice bindingDevice;
    /**
     * Reliable messages still waiting for replies. Guarded by its own monitor, since retry runs,
     * sends, replies and connection close all walk it.
     */
    private final List<Pending> pending = new ArrayList<>();

    private final Runnable scanTimeoutTask = this::onScanTimeout;
    private final Runnable autoConnectRoundTask = this::onAutoConnectRound;
    /**
     * Fires once after the auto-connect scan timeout. It reports only if auto-connect is still on
     * and no connection was opened in the meantime.
     */
    private final Runnable autoConnectTimeoutTask = () -> {
        if (autoConnecting && connection == null) reportConnectFail(OPSigService.BluetoothError.IxvizoErrorCodeNoUserDeviceError);
    };
    /**
     * Both timeouts go through failConnect, which leaves a provisioning connection open.
     */
    private final Runnable connectTimeoutTask = () -> failConnect(OPSigService.BluetoothError.IxvizoErrorCodeConnectTimeOutError);
    private final Runnable loginTimeoutTask = () -> failConnect(OPSigService.BluetoothError.IxvizoErrorCodeDeviceLoginError);
    private final Runnable provisionTimeoutTask = () -> failProvisioning("provisioning timeout");
    private final Runnable bindTimeoutTask = () -> finishBinding(false, "binding timeout");

    /** A reliable message waiting for its responses. */
    private class Pending implements Runnable {
        final MeshMessage message;
        final byte[] access;
        /**
         * retriesLeft starts at getRetryCnt and counts resends only. responses counts the matching
         * replies seen by onAccessMessage.
         */
        int retriesLeft;
        int responses;

        Pending(MeshMessage message, byte[] access) {
            this.message = message;
            this.access = access;
            this.retriesLeft = message.getRetryCnt();
        }

        @Override
        public void run() {
            // Each run means one retry interval passed without enough replies. With a retry count
            // of 2, the first run resends (1 left), the second resends (0 left), and the third
            // removes the entry and logs, so the message goes out three times in all. A failed
            // resend also ends the wait at once. The contains check drops a run that fires after a
            // reply or a closed connection already removed the entry.
            synchronized (pending) {
                if (!pending.contains(this)) return;
                if (retriesLeft-- > 0 && sendPdus(message, access)) {
                    handler.postDelayed(this, message.getRetryInterval());
                    return;
                }
                pending.remove(this);
            }
            MeshLogger.log("no response to opcode " + Integer.toHexString(message.getOpcode()));
        }
    }

    void init(Context context, EventHandler eventHandler, BluetoothChangeListener bluetoothChangeListener) {
        // Keeps the application context, not the caller's. init must run before scanning or
        // connecting, since those calls use this context and rely on the networking callback set
        // here.
        this.context = context.getApplicationContext();
        this.eventHandler = eventHandler;
        this.bluetoothChangeListener = bluetoothChangeListener;
        mNetworkingController.setCallback(this);
    }

    void post(Event<String> event) {
        // Delivery is deferred to the main thread, and eventHandler is read only then, so an event
        // posted before init is dropped.
        handler.post(() -> {
            if (eventHandler != null) eventHandler.onEventHandle(event);
        });
    }

    BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    @SuppressWarnings({"deprecation", "MissingPermission"})
    void enableBluetooth() {
        BluetoothAdapter adapter = adapter();
        if (adapter == null || adapter.isEnabled()) return;
        // If enable() returns false, the system's enable request is shown instead. NEW_TASK is
        // needed because the activity is started from the application context.
        if (!adapter.enable() && context != null) {
            context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** With Bluetooth off, the connection is dropped and a waiting connect fails with 7001. */
    void checkBluetoothState() {
        if (!isBluetoothEnabled()) {
            // idle(true) closes through dropConnection, which reports nothing itself, so the
            // power-off code below is the only failure the caller sees.
            idle(true);
            reportConnectFail(OPSigService.BluetoothError.IxvizoErrorCodeBlePowerStateOff);
        }
    }

    void setBearerMode(ExtendBearerMode mode) {
        bearerMode = mode;
    }

    // ---- network state ----

    void setupMeshNetwork(MeshConfiguration cfg) {
        // The old key is read before setup so that a change of network key can be detected. The
        // open connection was logged in with the old key, so it is dropped. A first setup, with no
        // old key, keeps any connection.
        byte[] oldKey = mNetworkingController.getNetKey();
        mNetworkingController.setup(cfg.networkKey, cfg.networkKeyStr, cfg.netKeyIndex, cfg.appKeyMap, cfg.deviceKeyMap,
                cfg.ivIndex, cfg.sequenceNumber, cfg.localAddress);
        if (oldKey != null && !Arrays.equals(oldKey, mNetworkingController.getNetKey())) idle(true);
        onNetworkInfoUpdate(mNetworkingController.getIvIndex(), mNetworkingController.getSequenceNumber().get());
    }

    @Override
    public void onNetworkInfoUpdate(int ivIndex, int sequenceNumber) {
        post(new NetworkInfoUpdateEvent(ivIndex, sequenceNumber));
    }

    // ---- connection state ----

    String getCurDeviceMac() {
        // Both getters report nothing (null or 0) until proxy login finishes, even while a GATT
        // link is already open.
        return proxyLogin && connection != null ? connection.getMac() : null;
    }

    int getDirectConnectedNodeAddress() {
        return proxyLogin ? directAddress : 0;
    }

    boolean isProxyLogin() {
        return proxyLogin;
    }

    /** Stops scanning and auto-connect; with disconnect also drops the connection. */
    void idle(boolean disconnect) {
        // Auto-connect is switched off before stopScan, because stopScan leaves the radio scan
        // running while autoConnecting is true.
        autoConnecting = false;
        handler.removeCallbacks(autoConnectRoundTask);
        handler.removeCallbacks(autoConnectTimeoutTask);
        stopScan();
        if (disconnect) dropConnection();
    }

    /** Closes the connection on the app's own account: no connect failure is reported. */
    private void dropConnection() {
        // Timeouts are cancelled first, so a pending connect or login timeout cannot report after
        // the app closed the link itself.
        handler.removeCallbacks(connectTimeoutTask);
        handler.removeCallbacks(loginTimeoutTask);
        GattConnection c = connection;
        if (c == null) return;
        closingByUser = true;
        c.close();
        closingByUser = false;
    }

    void connectRemoteAddress(String mac) {
        BluetoothDevice device;
        try {
            // getRemoteDevice throws for a malformed address, and a null MAC throws at
            // toUpperCase; both are reported as no device. Upper case matches the form Android's
            // address check expects.
            device = adapter().getRemoteDevice(mac.toUpperCase());
        } catch (RuntimeException e) {
            reportConnectFail(OPSigService.BluetoothError.IxvizoErrorCodeNoUserDeviceError);
            return;
        }
        connectBluetoothDevice(device);
    }

    void connectBluetoothDevice(BluetoothDevice device) {
        if (!isBluetoothEnabled()) {
            reportConnectFail(OPSigService.BluetoothError.IxvizoErrorCodeBlePowerStateOff);
            return;
        }
        // A running user scan keeps going. Otherwise stopScan stops the radio scan before
        // connecting, unless auto-connect still needs it.
        if (scanParameters == null) stopScan();
        openConnection(device, false);
        // Cancelled in onGattReady, where the login timeout takes over.
        handler.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT);
    }

    private void openConnection(BluetoothDevice device, boolean provisioning) {
        // Only one connection exists at a time, so any current one is closed quietly first.
        dropConnection();
        // The device is looked up again through the adapter by its address.
        connection = new GattConnection(adapter().getRemoteDevice(device.getAddress()), provisioning, handler, this);
        connection.connect(context);
    }

    private void failConnect(int code) {
        // A provisioning connection is left alone here; only a proxy connection is dropped before
        // the failure is reported.
        if (connection != null && !connection.provisioning) dropConnection();
        reportConnectFail(code);
    }

    private void reportConnectFail(int code) {
        // Any failure ends both timeouts, so the same attempt is not reported again later by a
        // timeout.
        handler.removeCallbacks(connectTimeoutTask);
        handler.removeCallbacks(loginTimeoutTask);
        IxvizoConnectCallback callback = OPSigService.onIxvizoConnectCallback;
        if (callback != null) callback.onConnectFail(code);
    }

    @Override
    public void onGattReady(GattConnection c) {
        // Ignored for a connection that has been replaced or closed.
        if (c != connection) return;
        if (c.provisioning) {
            ProvisioningDevice device = provisioningTarget;
            if (device == null) return;
            NetworkingController net = mNetworkingController;
            // PB-GATT: the provisioning controller writes its PDUs straight to this connection.
            // The flags byte is 0x02 (IV Update) while the network is in IV update, and 0
            // otherwise.
            provisioningController.start(device, pdu -> c.send(GattConnection.PDU_PROVISIONING, pdu), net.getNetKey(),
                    net.getNetKeyIndex(), net.getIvIndex(), (byte) (net.isIvUpdating() ? 0x02 : 0));
            return;
        }
        // Proxy login: set the proxy filter, the node's Filter Status gives its address.
        handler.removeCallbacks(connectTimeoutTask);
        // The connect timeout is swapped for the login timeout. A login that does not finish
        // within 5 s fails through failConnect.
        handler.postDelayed(loginTimeoutTask, LOGIN_TIMEOUT);
        List<byte[]> config = new ArrayList<>();
        // Proxy Configuration messages. GATT_ADV mode sends one Set Filter Type to a reject list
        // with no addresses, so the proxy forwards everything. Otherwise it sets an accept list,
        // then adds the app's own address and 0xFFFF (all nodes), each big-endian.
        if (bearerMode == ExtendBearerMode.GATT_ADV) {
            config.add(new byte[]{0x00, 0x01});
        } else {
            int local = mNetworkingController.localAddress;
            config.add(new byte[]{0x00, 0x00});
            config.add(new byte[]{0x01, (byte) (local >> 8), (byte) local, (byte) 0xFF, (byte) 0xFF});
        }
        // Each message is answered by one Filter Status, so login waits for 2 statuses in the
        // accept-list case and 1 in GATT_ADV mode.
        filterStatusExpected = config.size();
        for (byte[] message : config) {
            c.send(GattConnection.PDU_PROXY_CONFIGURATION, mNetworkingController.createProxyConfigurationPdu(message));
        }
    }

    void setProxyPduListener(MeshService.ProxyPduListener listener) {
        proxyPduListener = listener;
    }

    @Override
    public void onProxyPduSent(GattConnection c, int type, byte[] payload) {
        MeshService.ProxyPduListener listener = proxyPduListener;
        // Every outgoing Proxy PDU is mirrored to an optional listener, rebuilt as a type byte
        // followed by the payload.
        if (listener != null) listener.onProxyPdu(c.getMac(), concat((byte) type, payload));
    }

    /** A complete Proxy PDU (type byte, payload) from the connected node. */
    void onProxyPduReceived(byte[] proxyPdu) {
        // Handling is posted to the main thread, and the connection is read when it runs, so a PDU
        // that arrives after close is dropped.
        handler.post(() -> {
            GattConnection c = connection;
            // Only the low six bits of the header are the PDU type; the top two are the SAR bits,
            // so a header with SAR bits set still routes by type.
            if (c != null && proxyPdu.length > 0) onProxyPdu(c, proxyPdu[0] & 0x3F, Arrays.copyOfRange(proxyPdu, 1, proxyPdu.length));
        });
    }

    @Override
    public void onProxyPdu(GattConnection c, int type, byte[] payload) {
        if (c != connection) return;
        switch (type) {
            case GattConnection.PDU_NETWORK:
                mNetworkingController.onNetworkPdu(payload);
                break;
            case GattConnection.PDU_BEACON:
                mNetworkingController.onSecureNetworkBeacon(payload);
                break;
            case GattConnection.PDU_PROXY_CONFIGURATION:
                // Transport byte 0x03 is Filter Status. Its source is the node's own address,
                // which becomes directAddress. Statuses that arrive after login are not counted.
                NetworkingController.NetworkPdu pdu = mNetworkingController.decodeNetworkPdu(payload, true);
                if (pdu != null && pdu.transportPdu[0] == 0x03 && !proxyLogin && --filterStatusExpected <= 0) {
                    onLogin(c, pdu.src);
                }
                break;
            case GattConnection.PDU_PROVISIONING:
                // Provisioning PDUs that arrive on a proxy connection are ignored.
                if (c.provisioning) provisioningController.onPdu(payload);
                break;
            default:
                break;
        }
    }

    private void onLogin(GattConnection c, int nodeAddress) {
        // The login state is set before the listener and callbacks run, so they already see
        // isProxyLogin true. Binding is sent last, because sendMeshMessage needs proxyLogin.
        handler.removeCallbacks(loginTimeoutTask);
        directAddress = nodeAddress;
        proxyLogin = true;
        autoConnecting = false;
        handler.removeCallbacks(autoConnectTimeoutTask);
        MeshLogger.log("proxy login " + c.getMac() + " node 0x" + Integer.toHexString(nodeAddress));
        if (bluetoothChangeListener != null) bluetoothChangeListener.onBluetoothChange(BluetoothChangeListener.CONNECTED);
        post(new AutoConnectEvent());
        IxvizoConnectCallback callback = OPSigService.onIxvizoConnectCallback;
        if (callback != null) callback.onConnectSuccess();
        if (bindingDevice != null) sendAppKeyAdd();
    }

    @Override
    public void onGattClosed(GattConnection c, boolean wasReady) {
        if (c != connection) return;
        // Cleared before anything else, so sendMeshMessage returns false from here on, including
        // for any Link Close sent while ending a remote run.
        connection = null;
        boolean wasLogin = proxyLogin;
        proxyLogin = false;
        directAddress = 0;
        synchronized (pending) {
            // Pending resends are cancelled, since their replies can no longer arrive.
            for (Pending p : pending) handler.removeCallbacks(p);
            pending.clear();
        }
        // A PB-Remote run depends on the proxy link, so it also fails when a proxy connection
        // closes.
        if (c.provisioning) {
            failProvisioning("connection closed");
        } else if (provisioningTarget instanceof RemoteProvisioningDevice) {
            failProvisioning("proxy connection closed");
        }
        // Binding fails here only if it was waiting on a logged-in link. A binding that is still
        // connecting keeps waiting for its own timeout.
        if (bindingDevice != null && wasLogin) finishBinding(false, "connection closed");
        // After a login, the disconnect is signalled, plus a failure code unless the app closed
        // the link itself. A proxy link that never logged in reports DeviceError, also unless
        // closed by the app. A provisioning connection reports no connect result.
        if (wasLogin) {
            if (bluetoothChangeListener != null) bluetoothChangeListener.onBluetoothChange(BluetoothChangeListener.DISCONNECTED);
            post(new MeshEvent(MeshEvent.EVENT_TYPE_DISCONNECTED));
            if (!closingByUser) reportConnectFail(OPSigService.BluetoothError.IxvizoErrorCodeBleDisconnect);
        } else if (!c.provisioning && !closingByUser) {
            reportConnectFail(OPSigService.BluetoothError.IxvizoErrorCodeDeviceError);
        }
        // While auto-connect is on, the next scan round starts 1 s after a proxy connection drops.
        if (autoConnecting && !c.provisioning) handler.postDelayed(autoConnectRoundTask, 1000);
    }

    // ---- scanning and auto-connect ----

    void startScan(ScanParameters parameters, String[] macs) {
        // A new scan replaces the previous parameters and MAC list and restarts the timeout.
        scanParameters = parameters;
        scanMacs = upper(macs);
        handler.removeCallbacks(scanTimeoutTask);
        handler.postDelayed(scanTimeoutTask, parameters.getScanTimeout());
        // Below API 31, BLE scans need location services on. Only a warning is posted, and
        // scanning still starts.
        if (Build.VERSION.SDK_INT < 31 && !locationEnabled()) {
            post(new ScanEvent(ScanEvent.EVENT_TYPE_SCAN_LOCATION_WARNING, null));
        }
        // Fails with SCAN_FAIL when Bluetooth is off or no scanner is available.
        if (!startLeScan()) {
            scanParameters = null;
            handler.removeCallbacks(scanTimeoutTask);
            post(new ScanEvent(ScanEvent.EVENT_TYPE_SCAN_FAIL, null));
        }
    }

    void stopScan() {
        scanParameters = null;
        handler.removeCallbacks(scanTimeoutTask);
        if (!autoConnecting) stopLeScan();
    }

    private boolean locationEnabled() {
        // With no context or LocationManager this counts as enabled, so no warning is raised.
        LocationManager lm = context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm == null || lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @SuppressWarnings("MissingPermission")
    private boolean startLeScan() {
        // One radio scan serves both user scans and auto-connect; a second start reuses it.
        if (scanCallback != null) return true;
        BluetoothLeScanner scanner = isBluetoothEnabled() ? adapter().getBluetoothLeScanner() : null;
        if (scanner == null) return false;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // The callback only copies the record and RSSI and posts them; all filtering
                // happens on the main thread in onAdvertisement.
                byte[] record = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
                BluetoothDevice device = result.getDevice();
                int rssi = result.getRssi();
                handler.post(() -> onAdvertisement(device, rssi, record));
            }

            @Override
            public void onScanFailed(int errorCode) {
                handler.post(() -> {
                    // On scan failure the callback is cleared, so the next startLeScan can try
                    // again. A fail event is posted only if a user scan was active.
                    scanCallback = null;
                    if (scanParameters != null) {
                        scanParameters = null;
                        post(new ScanEvent(ScanEvent.EVENT_TYPE_SCAN_FAIL, null));
                    }
                });
            }
        };
        // No filter is set, so every advert reaches onAdvertisement.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(null, settings, scanCallback);
        return true;
    }

    @SuppressWarnings("MissingPermission")
    private void stopLeScan() {
        if (scanCallback == null) return;
        // If Bluetooth is already off, the scanner is not asked to stop, but the callback is still
        // cleared so a later start creates a fresh scan.
        BluetoothLeScanner scanner = isBluetoothEnabled() ? adapter().getBluetoothLeScanner() : null;
        if (scanner != null) scanner.stopScan(scanCallback);
        scanCallback = null;
    }

    private void onAdvertisement(BluetoothDevice device, int rssi, byte[] record) {
        if (record == null) return;
        String mac = device.getAddress().toUpperCase();
        // Proxy service data (provisioned nodes) and provisioning service data (unprovisioned
        // devices) are looked up separately, so one advert can match either.
        byte[] proxyData = MeshUtils.getMeshServiceData(record, false);
        boolean unprovisioned = MeshUtils.getMeshServiceData(record, true) != null;
        // The auto-connect check runs before the user-scan filter, so a matching proxy advert
        // connects even when no user scan is active. The radio scan stops then, unless a user scan
        // still needs it.
        if (autoConnecting && proxyData != null && connection == null && isAutoConnectTarget(mac, proxyData)) {
            handler.removeCallbacks(autoConnectRoundTask);
            if (scanParameters == null) stopLeScan();
            openConnection(device, false);
            handler.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT);
        }
        ScanParameters p = scanParameters;
        // Reported only for the kind the scan asked for: unprovisioned adverts when
        // isUnprovisioned, and proxy adverts when isProvisioned.
        if (p == null || !(p.isUnprovisioned() && unprovisioned || p.isProvisioned() && proxyData != null)) return;
        if (!scanMacs.isEmpty() && !scanMacs.contains(mac)) return;
        // A single-device scan stops at the first match, and that match is still reported.
        if (p.isSingle()) stopScan();
        post(new ScanEvent(ScanEvent.EVENT_TYPE_DEVICE_FOUND, new AdvertisingDevice(device, rssi, record)));
    }

    /** A proxy advert of one of the given MACs, or, when none is given, of this network (Network ID). */
    private boolean isAutoConnectTarget(String mac, byte[] proxyData) {
        // Explicit MACs take priority: once any are given, a Network ID match alone does not
        // connect.
        if (!autoConnectMacs.isEmpty() || !filterMacs.isEmpty()) {
            return autoConnectMacs.contains(mac) || filterMacs.contains(mac);
        }
        byte[] networkId = mNetworkingController.getNetworkId();
        // Proxy service data of type 0x00 carries an 8-byte Network ID after the type byte. Bytes
        // 1 to 8 of an advert of at least 9 bytes must equal the current network's ID.
        return proxyData.length >= 9 && proxyData[0] == 0x00 && networkId != null
                && Arrays.equals(networkId, Arrays.copyOfRange(proxyData, 1, 9));
    }

    private void onScanTimeout() {
        // A timeout that fires after stopScan already ran is ignored.
        if (scanParameters == null) return;
        stopScan();
        post(new ScanEvent(ScanEvent.EVENT_TYPE_SCAN_TIMEOUT, null));
    }

    void autoConnect(AutoConnectParameters parameters, String[] macs) {
        // The MAC list is replaced even when already connected, so it applies to the next
        // auto-connect.
        autoConnectMacs.clear();
        autoConnectMacs.addAll(upper(macs));
        // Nothing to start while logged in or while a proxy connection is being set up; a
        // provisioning connection does not count.
        if (proxyLogin || (connection != null && !connection.provisioning)) return;
        autoConnecting = true;
        handler.removeCallbacks(autoConnectTimeoutTask);
        handler.postDelayed(autoConnectTimeoutTask, parameters.getScanTimeout());
        onAutoConnectRound();
    }

    /** Scans for a proxy node until one is connected; a wait longer than the scan timeout fails with 902. */
    private void onAutoConnectRound() {
        // A round that runs after a connection opened, or after auto-connect stopped, does
        // nothing. If the scan cannot start, auto-connect ends with the power-off code.
        if (!autoConnecting || connection != null) return;
        if (!startLeScan()) {
            autoConnecting = false;
            reportConnectFail(OPSigService.BluetoothError.IxvizoErrorCodeBlePowerStateOff);
        }
    }

    void setFilterMacs(String[] macs) {
        filterMacs.clear();
        filterMacs.addAll(upper(macs));
    }

    /**
     * Nulls and empty strings are skipped, and case is normalised to match the upper-cased
     * addresses in onAdvertisement; for example, "aa:bb:cc:dd:ee:ff" becomes "AA:BB:CC:DD:EE:FF".
     */
    private static Set<String> upper(String[] macs) {
        Set<String> set = new HashSet<>();
        if (macs != null) {
            for (String mac : macs) {
                if (mac != null && !mac.isEmpty()) set.add(mac.toUpperCase());
            }
        }
        return set;
    }

    // ---- sending ----

    /** Queues an access message to the connected proxy; reliable messages are resent until answered. */
    boolean sendMeshMessage(MeshMessage message) {
        // Returns false when not logged in. It also returns false when any PDU fails to go out,
        // and then no retry is scheduled.
        if (!proxyLogin || connection == null) return false;
        byte[] access = mNetworkingController.createAccessPayload(message);
        if (!sendPdus(message, access)) return false;
        // The sequence number advanced while the PDUs were built, so the new value is posted.
        onNetworkInfoUpdate(mNetworkingController.getIvIndex(), mNetworkingController.getSequenceNumber().get());
        // The access payload is built once and reused, so a resend only calls createAccessPdus
        // again.
        if (message.isReliable()) {
            Pending p = new Pending(message, access);
            synchronized (pending) {
                pending.add(p);
            }
            handler.postDelayed(p, message.getRetryInterval());
        }
        return true;
    }

    private boolean sendPdus(MeshMessage message, byte[] access) {
        List<byte[]> pdus = mNetworkingController.createAccessPdus(message, access);
        if (pdus == null || connection == null) return false;
        // Stops at the first PDU the connection refuses; segments sent before it stay sent, and
        // false is returned.
        for (byte[] pdu : pdus) {
            if (!connection.send(GattConnection.PDU_NETWORK, pdu)) return false;
        }
        return true;
    }

    @Override
    public void onNetworkPduOut(byte[] networkPdu) {
        // PDUs the networking layer sends on its own go out directly, outside the pending and
        // retry handling.
        if (connection != null) connection.send(GattConnection.PDU_NETWORK, networkPdu);
    }

    boolean getOnlineStatus() {
        MeshMessage message = new MeshMessage();
        message.setOpcode(OPCODE_ONLINE_STATUS_GET);
        message.setDestinationAddress(MeshUtils.ADDRESS_ALL_NODES);
        return sendMeshMessage(message);
    }

    /** Config Node Reset to the node, then its device key is forgotten. */
    void removeDevice(int address) {
        // A reset is sent only if a device key is held. The key is removed right after queueing,
        // whatever the reply, so a second removeDevice for the same address sends nothing.
        if (mNetworkingController.hasDeviceKey(address)) {
            sendMeshMessage(MeshMessage.deviceMessage(address, OPCODE_NODE_RESET, null, OPCODE_NODE_RESET_STATUS));
        }
        mNetworkingController.removeDeviceKey(address);
    }

    // ---- receiving ----

    @Override
    public void onAccessMessage(int src, int dst, int opcode, byte[] params, AccessType accessType) {
        // Each reply is checked against pending messages first. It matches when its opcode is the
        // awaited response and the message went to a non-unicast address or to exactly this src.
        // For example, a group message with responseMax 3 keeps resending until the third matching
        // reply, and one reply can settle several entries.
        synchronized (pending) {
            for (Iterator<Pending> it = pending.iterator(); it.hasNext(); ) {
                Pending p = it.next();
                MeshMessage m = p.message;
                if (m.getResponseOpcode() == opcode && (!MeshUtils.isUnicastAddress(m.getDestinationAddress())
                        || m.getDestinationAddress() == src) && ++p.responses >= m.getResponseMax()) {
                    handler.removeCallbacks(p);
                    it.remove();
                }
            }
        }
        // Replies the stack waits for itself end here and never become events.
        if (handleInternal(src, opcode, params)) return;
        StatusMessage status = null;
        // A parse error is logged, and the message falls through to the raw JSON event.
        try {
            status = StatusMessage.create(opcode, params);
        } catch (RuntimeException e) {
            MeshLogger.log("bad status " + Integer.toHexString(opcode) + ": " + e);
        }
        if (status != null) {
            post(new StatusNotificationEvent(status.getClass().getName(), new NotificationMessage(src, status)));
        } else {
            // Undecoded messages are posted as JSON with src, dst, opcode and hex params, as an
            // online-status event.
            JSONObject json = new JSONObject();
            json.put("src", src);
            json.put("dst", dst);
            json.put("opcode", opcode);
            json.put("params", ByteUtil.byteToHexTowStringNoBlank(params));
            post(new OnlineStatusEvent(OnlineStatusEvent.EVENT_TYPE_ONLINE_STATUS, json.toJSONString()));
        }
    }

    /** Replies the stack itself waits for: app key status, remote provisioning link and PDUs. */
    private boolean handleInternal(int src, int opcode, byte[] params) {
        // params[0] is the AppKey Status code; an empty reply counts as -1, which is a failure.
        // Only replies from the node being bound are counted.
        if (opcode == OPCODE_APP_KEY_STATUS && bindingDevice != null && src == bindingDevice.getUnicastAddress()) {
            int status = params.length > 0 ? params[0] & 0xFF : -1;
            finishBinding(status == 0 || status == STATUS_KEY_INDEX_ALREADY_STORED, "app key status " + status);
            return true;
        }
        // Remote-provisioning opcodes are consumed only from the server of the current PB-Remote
        // run; from any other node they fall through to events.
        if (!(provisioningTarget instanceof RemoteProvisioningDevice)
                || src != ((RemoteProvisioningDevice) provisioningTarget).getServerAddress()) {
            return false;
        }
        switch (opcode) {
            case OPCODE_RP_LINK_STATUS:
            case OPCODE_RP_LINK_REPORT:
                // params[0] is the status and params[1] the link state. Status 0 with an active
                // link starts provisioning; startRemoteLink ignores repeats. A non-zero status
                // fails the run, and any other state is absorbed.
                if (params.length >= 2 && params[0] == 0 && params[1] == RP_STATE_LINK_ACTIVE) {
                    startRemoteLink();
                } else if (params.length > 0 && params[0] != 0) {
                    failProvisioning("remote link status " + params[0]);
                }
                return true;
            case OPCODE_RP_PDU_REPORT:
                // The first byte is the inbound PDU number; the rest is the provisioning PDU.
                if (params.length > 1) provisioningController.onPdu(Arrays.copyOfRange(params, 1, params.length));
                return true;
            default:
                // Other opcodes in the remote-provisioning range from the server are absorbed.
                return opcode >= OPCODE_RP_LINK_OPEN && opcode <= OPCODE_RP_PDU_REPORT;
        }
    }

    // ---- provisioning ----

    void startProvisioning(ProvisioningDevice device) {
        // Stops scanning and auto-connect but keeps any proxy connection until openConnection
        // replaces it.
        idle(false);
        if (!mNetworkingController.isSetUp() || device.getBluetoothDevice() == null || !isBluetoothEnabled()) {
            post(new ProvisioningEvent(ProvisioningEvent.EVENT_TYPE_PROVISION_FAIL, device));
            return;
        }
        provisioningTarget = device;
        // Posted before opening, so a connection that never becomes ready still fails after 60 s;
        // endProvisioning cancels it.
        handler.postDelayed(provisionTimeoutTask, PROVISION_TIMEOUT);
        openConnection(device.getBluetoothDevice(), true);
    }

    /** PB-Remote: opens a link through the server node, which then carries the provisioning PDUs. */
    void startRemoteProvisioning(RemoteProvisioningDevice device) {
        int server = device.getServerAddress();
        // The server must be reachable through a logged-in proxy and its device key must be known,
        // since Link Open is a device-key message.
        if (!proxyLogin || !mNetworkingController.hasDeviceKey(server)) {
            post(new RemoteProvisioningEvent(RemoteProvisioningEvent.EVENT_TYPE_REMOTE_PROVISIONING_FAIL, device));
            return;
        }
        provisioningTarget = device;
        rpOutboundNumber = 0;
        rpLinkActive = false;
        handler.postDelayed(provisionTimeoutTask, PROVISION_TIMEOUT);
        // Link Open carries the device UUID. The provisioning exchange starts only when a Link
        // Status or Link Report says the link is active.
        sendMeshMessage(MeshMessage.deviceMessage(server, OPCODE_RP_LINK_OPEN, device.getUuid(), OPCODE_RP_LINK_STATUS));
    }

    private void startRemoteLink() {
        if (rpLinkActive) return;
        rpLinkActive = true;
        RemoteProvisioningDevice device = (RemoteProvisioningDevice) provisioningTarget;
        NetworkingController net = mNetworkingController;
        // Each provisioning PDU goes out as a PDU Send, the outbound number followed by the PDU,
        // with no response awaited.
        provisioningController.start(device, pdu -> sendMeshMessage(MeshMessage.deviceMessage(device.getServerAddress(),
                        OPCODE_RP_PDU_SEND, concat((byte) ++rpOutboundNumber, pdu), MeshMessage.OPCODE_INVALID)),
                net.getNetKey(), net.getNetKeyIndex(), net.getIvIndex(), (byte) (net.isIvUpdating() ? 0x02 : 0));
    }

    /**
     * For example, first 0x05 with rest {0xAA, 0xBB} gives {0x05, 0xAA, 0xBB}; an empty rest gives
     * just {0x05}.
     */
    private static byte[] concat(byte first, byte[] rest) {
        byte[] out = new byte[rest.length + 1];
        out[0] = first;
        System.arraycopy(rest, 0, out, 1, rest.length);
        return out;
    }

    void onProvisionFailed(ProvisioningDevice device, String desc) {
        // A failure for a device that is not the current target is ignored.
        if (device != null && device == provisioningTarget) failProvisioning(desc);
    }

    private void failProvisioning(String desc) {
        if (provisioningTarget == null) return;
        // While the controller is running, it is asked to fail; otherwise the failure is reported
        // directly here.
        if (provisioningController.isActive()) {
            provisioningController.fail(desc);
        } else {
            onProvisioningFailed(provisioningTarget, desc);
        }
    }

    @Override
    public void onProvisioningCapabilities(ProvisioningDevice device) {
        // The capabilities event is posted only for PB-GATT runs.
        if (!(device instanceof RemoteProvisioningDevice)) {
            post(new ProvisioningEvent(ProvisioningEvent.EVENT_TYPE_PROVISION_GET_REVISION, device));
        }
    }

    @Override
    public void onProvisioningComplete(ProvisioningDevice device) {
        // endProvisioning runs first and clears the target. The PB-GATT close it triggers then
        // finds no target and is not turned into a failure. The device key is stored afterwards
        // for the new node.
        endProvisioning(device, true);
        mNetworkingController.putDeviceKey(device.getUnicastAddress(), device.getDeviceKey());
        if (device instanceof RemoteProvisioningDevice) {
            RemoteProvisioningDevice remote = (RemoteProvisioningDevice) device;
            post(new RemoteProvisioningEvent(RemoteProvisioningEvent.EVENT_TYPE_REMOTE_PROVISIONING_SUCCESS, remote));
        } else {
            post(new ProvisioningEvent(ProvisioningEvent.EVENT_TYPE_PROVISION_SUCCESS, device));
        }
    }

    @Override
    public void onProvisioningFailed(ProvisioningDevice device, String desc) {
        MeshLogger.log("provisioning failed: " + desc + " " + device);
        endProvisioning(device, false);
        if (device instanceof RemoteProvisioningDevice) {
            post(new RemoteProvisioningEvent(RemoteProvisioningEvent.EVENT_TYPE_REMOTE_PROVISIONING_FAIL, (RemoteProvisioningDevice) device));
        } else {
            post(new ProvisioningEvent(ProvisioningEvent.EVENT_TYPE_PROVISION_FAIL, device));
        }
    }

    private void endProvisioning(ProvisioningDevice device, boolean success) {
        // Only the current target ends a run; a late callback for an older device changes nothing.
        if (device != provisioningTarget) return;
        provisioningTarget = null;
        handler.removeCallbacks(provisionTimeoutTask);
        if (device instanceof RemoteProvisioningDevice) {
            int server = ((RemoteProvisioningDevice) device).getServerAddress();
            // Link Close reason 0x00 on success and 0x02 on failure, sent without awaiting a
            // reply.
            sendMeshMessage(MeshMessage.deviceMessage(server, OPCODE_RP_LINK_CLOSE, new byte[]{(byte) (success ? 0x00 : 0x02)},
                    MeshMessage.OPCODE_INVALID));
        } else if (connection != null && connection.provisioning) {
            connection.close();
        }
    }

    // ---- binding ----

    /** Config AppKey Add with the application key of the device's index; the node binds its models itself. */
    void startBinding(BindingDevice device) {
        // The net key index always comes from the current network, overriding any value the device
        // had.
        device.setNetKeyIndex(mNetworkingController.getNetKeyIndex());
        bindingDevice = device;
        // This timeout covers every branch, including the wait for connection and login;
        // finishBinding cancels it.
        handler.postDelayed(bindTimeoutTask, BIND_TIMEOUT);
        if (!device.isDefaultBound()) {
            finishBinding(false, "the node must bind its models itself");
        } else if (proxyLogin) {
            sendAppKeyAdd();
        } else if (device.getMac() != null) {
            // Connects to the node itself by MAC. onLogin then sends AppKey Add, because
            // bindingDevice is set.
            idle(false);
            openConnection(adapter().getRemoteDevice(device.getMac().toUpperCase()), false);
        } else {
            finishBinding(false, "no connection");
        }
    }

    private void sendAppKeyAdd() {
        BindingDevice device = bindingDevice;
        byte[] appKey = mNetworkingController.getAppKey(device.getAppKeyIndex());
        // AppKey Add packs both 12-bit indexes into 3 little-endian bytes, followed by the 16-byte
        // key. For example, net index 0 and app index 1 give packed 0x001000, so the bytes are
        // 0x00 0x10 0x00.
        int netIndex = device.getNetKeyIndex() & 0xFFF;
        int appIndex = device.getAppKeyIndex() & 0xFFF;
        int packed = netIndex | appIndex << 12;
        byte[] params = new byte[19];
        params[0] = (byte) packed;
        params[1] = (byte) (packed >> 8);
        params[2] = (byte) (packed >> 16);
        if (appKey != null) System.arraycopy(appKey, 0, params, 3, 16);
        // A missing key or a failed send ends binding at once.
        if (appKey == null || !sendMeshMessage(MeshMessage.deviceMessage(device.getUnicastAddress(), OPCODE_APP_KEY_ADD,
                params, OPCODE_APP_KEY_STATUS))) {
            finishBinding(false, "app key add not sent");
        }
    }

    private void finishBinding(boolean success, String desc) {
        // Only the first finish counts. A status reply, the timeout and a connection close can all
        // call this, and later calls find bindingDevice null.
        BindingDevice device = bindingDevice;
        if (device == null) return;
        bindingDevice = null;
        handler.removeCallbacks(bindTimeoutTask);
        post(new BindingEvent(success ? BindingEvent.EVENT_TYPE_BIND_SUCCESS : BindingEvent.EVENT_TYPE_BIND_FAIL, device, desc));
    }
}
