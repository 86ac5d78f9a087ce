/*
 * Acts as a singleton front end over MeshService for scanning, provisioning, binding and
 * connecting mesh devices. init registers one event handler that routes each MeshService event to
 * a private handler by type. Scanning is either a local BLE scan or a remote scan through the
 * connected node, and results collect in scanDevices. provisioningDevice starts a ProvisionTask
 * that provisions the queued devices one at a time, moving to the next through OnProvisionBridge
 * callbacks. The next unicast address is shared state: it moves forward on each outcome and is
 * saved through CommonUtil. changeProject or setupMeshNetwork must set the configuration before
 * events arrive or provisioning starts, because the handlers dereference it.
 */
package com.ixvizo.sig.oppleblesiglib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sig.oppleblesiglib.core.MeshUtils;
import com.ixvizo.sig.oppleblesiglib.core.access.BindingBearer;
import com.ixvizo.sig.oppleblesiglib.core.message.MeshMessage;
import com.ixvizo.sig.oppleblesiglib.core.message.NotificationMessage;
import com.ixvizo.sig.oppleblesiglib.core.message.NotifySwitchMessage;
import com.ixvizo.sig.oppleblesiglib.core.message.OPStartScanMessage;
import com.ixvizo.sig.oppleblesiglib.core.message.config.HeartbeatPublicationSetMessage;
import com.ixvizo.sig.oppleblesiglib.core.message.config.ModelSubscriptionSetMessage;
import com.ixvizo.sig.oppleblesiglib.core.message.rp.ScanReportStatusMessage;
import com.ixvizo.sig.oppleblesiglib.core.networking.ExtendBearerMode;
import com.ixvizo.sig.oppleblesiglib.entity.AdvertisingDevice;
import com.ixvizo.sig.oppleblesiglib.entity.BindingDevice;
import com.ixvizo.sig.oppleblesiglib.entity.ProvisioningDevice;
import com.ixvizo.sig.oppleblesiglib.entity.RemoteProvisioningDevice;
import com.ixvizo.sig.oppleblesiglib.foundation.Event;
import com.ixvizo.sig.oppleblesiglib.foundation.EventHandler;
import com.ixvizo.sig.oppleblesiglib.foundation.HandReceiveMessageListener;
import com.ixvizo.sig.oppleblesiglib.foundation.MeshConfiguration;
import com.ixvizo.sig.oppleblesiglib.foundation.MeshService;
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
import com.ixvizo.sig.oppleblesiglib.foundation.parameter.BindingParameters;
import com.ixvizo.sig.oppleblesiglib.foundation.parameter.ProvisioningParameters;
import com.ixvizo.sig.oppleblesiglib.foundation.parameter.ScanParameters;
import com.ixvizo.sig.oppleblesiglib.opplebean.BridgeDevice;
import com.ixvizo.sig.oppleblesiglib.opplebean.ScanDevice;
import com.ixvizo.sig.oppleblesiglib.util.ByteUtil;
import com.ixvizo.sig.oppleblesiglib.util.CommonUtil;
import com.ixvizo.sig.oppleblesiglib.util.DeviceUtil;
import com.ixvizo.sig.oppleblesiglib.util.MeshLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 开放服务接口实现
 */
public class OPSigService {
    /**
     * Status codes stored with BridgeDevice.setProvisionStatus. PROVISION_BEGIN is also set after
     * provisioning a device that is not fast-capable, while its app-key binding is still pending.
     */
    public static final  int  PROVISION_BEGIN =1;
    public static final  int  PROVISION_SUCCESS =2;
    public static final int PROVISION_FAILED =3;
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static OPSigService opSigService;
    /**
     * On each provisioning failure unicastAddress moves forward by this many addresses. For
     * example, if the failed device was given 0x0005, the next device is offered 0x0019.
     */
    private static final int FAIL_ADD = 20;//配网失败地址自增数
    /**
     * Together with lastConnectTime, this throttles autoConnect. While a connection attempt is in
     * progress, repeated calls within 20 seconds are ignored. The flag is cleared by an
     * AutoConnectEvent or by disConnect.
     */
    private boolean autoConnecting = false;
    private long lastConnectTime = System.currentTimeMillis();
    public static IxvizoConnectCallback onIxvizoConnectCallback;
    public Context context;
    /**
     * The last directly provisioned device that had a timeout armed. provisionFailedTask reports
     * this device when the timeout fires.
     */
    private ProvisioningDevice provisioningDeviceCurrent;
    /**
     * Devices already provisioned in the current network. autoConnect uses it for target MACs,
     * checkHasMac and removeDevice(ScanDevice) search it, and getUnicastAddress derives the next
     * address from it. The list is replaced by changeProject, setDevices and
     * setProvisionedBridgeDevices, and grows in handProvisionSuccessDevice.
     */
    private volatile List<BridgeDevice> provisionedBridgeDevices;//已配网设备
    /**
     * The caller's provisioning callback. The reConnect and unReConnect helpers report outcomes
     * through it, so the caller sees results only after the internal bridge has processed them.
     */
    private OnProvisionDeviceCallback onProvisionDeviceCallback;//配网结果回调
    /**
     * Null until a ProvisionTask installs it. Until then, provisioning and binding events mark
     * devices but do not advance any queue or report to the caller.
     */
    private OnProvisionBridge onProvisionBridge;
    public UpdateMeshInfoCallBack updateMeshInfoCallBack;
    /**
     * The caller's own list object, walked by ProvisionTask.index. The getProvisionedDevice
     * overloads match events to entries here and write results into those entries.
     */
    private List<BridgeDevice> willProvisionDevices; // 将要配网列表
    /**
     * onNetConnectCallback, autoConnectInterface and sendMessConnectCallback are all notified,
     * when non-null, each time an AutoConnectEvent arrives.
     */
    private ConnectCallback onNetConnectCallback;
    private AutoConnectInterface autoConnectInterface;
    private ConnectCallback sendMessConnectCallback;
    /**
     * Cleared at the start of every scanDevice call and filled through
     * DeviceUtil.addDeviceToScanDeviceList. normalProvision and remoteProvision read the scan data
     * from here, so a device can only be provisioned if the latest scan found it.
     */
    public List<ScanDevice> scanDevices;
    final byte SCAN_LIMIT = 50;
    /**
     * Given in seconds. nearScan multiplies it by 1000, which gives a 15000 ms timeout.
     */
    final byte SCAN_TIMEOUT = 15; //扫描超时时长
    /**
     * The app key index sent with the remote scan start message.
     */
    final int DEFAULT_APP_KEY_INDEX = 0;//Default appkey index
    /**
     * True while the connected node's notifications are believed on. The provisioning loop sends
     * OFF before the first remote provisioning and clears this flag. turnOnNotify sets it back.
     */
    private boolean notifySwitch = true; //配网结束后-网络开/关指令发送标识
    /**
     * The address offered to the next device. It starts from the saved value, and every change is
     * saved back through CommonUtil.saveUnicastAddress.
     */
    private int unicastAddress = CommonUtil.getUnicastAddress();//下一个配网的单播地址
    /**
     * Set to the address used by the last device provisioned directly. remoteProvision uses it as
     * the relay node when a scan entry carries no usable server address.
     */
    private int serverAddress =0;
    /**
     * Checked only when the loop is about to post the next step. A provisioning that has already
     * started still runs to its end.
     */
    private boolean stopProvision = false;
    private MeshConfiguration configuration;
    /**
     * Chooses how onScanHand converts advertisements. It is true after a local scan and false
     * after a remote scan.
     */
    private boolean scanUnprovisioned = true;
    private boolean needReConnect = true;
    /**
     * Both handlers post to the main looper, so queued steps, the notify resends, the delayed
     * reconnects and the timeouts all run on the main thread. The timeout task lives on its own
     * handler.
     */
    private Handler mProvisionHandler = new Handler(Looper.getMainLooper());
    private Handler mProvisionTimeOutHandler = new Handler(Looper.getMainLooper());


    /**
     * The lazy creation is not synchronized. Calls are expected from one thread.
     */
    public static OPSigService getInstance() {
        if (opSigService == null) {
            opSigService = new OPSigService();
        }
        return opSigService;
    }

    /**
     * Makes sure scanDevices is never null before the first scan.
     */
    private OPSigService() {
        if (scanDevices == null) {
            scanDevices = new ArrayList<>();
        }
    }

    /**
     * Registers a single EventHandler with MeshService. Each event is routed by its runtime type,
     * and only the first instanceof branch that matches runs. The handlers reach configuration and
     * the callbacks, so changeProject or setupMeshNetwork should follow before traffic starts.
     */
    public void init(Context context, HandReceiveMessageListener listener,BluetoothChangeListener bluetoothChangeListener) {
        this.context = context;
        MeshService.getInstance().init(context, new EventHandler() {
            @Override
            public void onEventHandle(Event<String> event) {
                Log.d("onEventHandle-------",event.getType());

                Log.d("evetgetType----",(event instanceof StatusNotificationEvent)+"---"+event.getType()+"---"+ScanReportStatusMessage.class.getName());

                if (event instanceof ScanEvent) {
                    Log.d("onEventHandle-------",event.getType());
                    onScanHand((ScanEvent) event);

                } else if (event instanceof ProvisioningEvent) {
                    onProvisionHand((ProvisioningEvent) event);

                } else if (event instanceof RemoteProvisioningEvent) {
                    onRemoteProvisionHand((RemoteProvisioningEvent) event);
                } else if (event instanceof BindingEvent) {
                    //绑定回调
                    onBindingHand((BindingEvent) event);
                } else if (event instanceof StatusNotificationEvent) {
                    Log.d("evetgetType----",event.getType()+"---"+ScanReportStatusMessage.class.getName());
                    // Of all status notifications, only scan reports are handled. The
                    // notification's source address is passed on as the node that saw the device.
                    if (event.getType().equals(ScanReportStatusMessage.class.getName())) {
                        NotificationMessage notificationMessage = ((StatusNotificationEvent) event).getNotificationMessage();
                        ScanReportStatusMessage scanReportStatusMessage = (ScanReportStatusMessage) notificationMessage.getStatusMessage();
                        onRemoteDeviceScanned(notificationMessage.getSrc(),scanReportStatusMessage);
                    }
                } else if (event instanceof NetworkInfoUpdateEvent) {
                    onNetworkInfoUpdate((NetworkInfoUpdateEvent) event);
                } else if (event instanceof MeshEvent) {
                    //MeshEvent 不处理
                } else if (event instanceof OnlineStatusEvent) {
                    OnlineStatusEvent onlineStatusEvent = (OnlineStatusEvent) event;
                    Log.d("receiveMessage-----jdoe--ontifyMessage-OPSigService---",onlineStatusEvent.getOnlineStatusInfo());
                    // The raw online-status data goes to the app listener first;
                    // onOnlineStatusEvent only logs it.
                    listener.ontifyMessage(onlineStatusEvent.getOnlineStatusInfo());
                    onOnlineStatusEvent(onlineStatusEvent);
                } else if (event instanceof AutoConnectEvent) {
                    // Clearing autoConnecting lets the next autoConnect run right away. Notify is
                    // then switched back on, because provisioning may have turned it off.
                    autoConnecting = false;
                    Log.e("ONLINE----","onEventHandle: "+MeshService.getInstance().getOnlineStatus());
                    stopScan();
                    //Turn on notify in order to get the online status data
                    turnOnNotify();
                    onConnectionHand((AutoConnectEvent) event);
                }
            }
        }, listener,bluetoothChangeListener);
    }

    /**
     * Each registered observer is called on every connection, not only the first one, because none
     * of them is cleared after use.
     */
    private void onConnectionHand(AutoConnectEvent event) {
        if (onNetConnectCallback != null)
        onNetConnectCallback.onConnectSuccess();

        if (autoConnectInterface != null)
            autoConnectInterface.connect(true);

        if (sendMessConnectCallback != null){
            sendMessConnectCallback.onConnectSuccess();
        }
    }

    private void onOnlineStatusEvent(OnlineStatusEvent event) {
        Log.e("decrypted data", " => " + event.getOnlineStatusInfo());
    }

    /**
     * Picks the largest of three values: the caller's address, the saved base, and the value
     * computed from the provisioned list. For example, with base 0x10 and address 0x08, the
     * address is raised to 0x10. If the highest device sits at 0x20 with 2 elements, the computed
     * value is 0x22, so the next address becomes 0x22 and is saved.
     */
    public void setNextAddress(int address) {
        int base = CommonUtil.getUnicastAddress();
        if (address < base) {
            address = base;
        }
        int computedAddress = getUnicastAddress(provisionedBridgeDevices);
        if (computedAddress < address) {
            unicastAddress = address;
        } else {
            unicastAddress = computedAddress;
        }
        //设置下一个配网的地址
        CommonUtil.saveUnicastAddress(unicastAddress);
    }


    /**
     * Keeps configuration current with the mesh IV index and sequence number, then passes both to
     * the app so it can store them. configuration must already be set.
     */
    private void onNetworkInfoUpdate(NetworkInfoUpdateEvent event) {
        if (event != null) {
            Log.d("onNetworkInfoUpdate--", event.getIvIndex() + "--" + event.getSequenceNumber());
            configuration.ivIndex = event.getIvIndex();
            configuration.sequenceNumber = event.getSequenceNumber();
            if (updateMeshInfoCallBack != null) {
                Log.d("onNetworkInfoUpdate--1111----", event.getIvIndex() + "--" + event.getSequenceNumber());
                updateMeshInfoCallBack.onChangeMeshInfo(event.getSequenceNumber(), event.getIvIndex());
            }
        }
    }

    /**
     * 远程设备被扫描到
     */
    private void onRemoteDeviceScanned(int address,ScanReportStatusMessage scanReportStatusMessage) {
        // Handles a scan report from a remote node. uuid bytes 0 and 1, taken in reverse order,
        // must match DeviceUtil's company constant; any other report is ignored.
        byte rssi = scanReportStatusMessage.getRssi();
        byte[] uuid = scanReportStatusMessage.getUuid();
        String companyId = ByteUtil.byteToHexTowStringNoBlank(ByteUtil.swap(Arrays.copyOfRange(uuid, 0, 2)));
        Log.d("onRemoteDeviceScanned---isIxvizo--",address+"");
        if (companyId.equalsIgnoreCase(DeviceUtil.CODE_COMPANY_IDENTIFIER_IXVIZO_TEMP)) {
            Log.d("onRemoteDeviceScanned---uuid--",Arrays.toString(uuid));
            //获取mac
            String mac = ByteUtil.byteToHexTowStringNoBlank(
                    ByteUtil.swap(Arrays.copyOfRange(uuid, 7, 13))).toUpperCase();
            Log.d("onRemoteDeviceScanned---mac--",mac);
            //获取classsku：前两
            byte[] byte01 = ByteUtil.swap(Arrays.copyOfRange(uuid, 5, 7));
            //获取classsku：后两
            byte[] byte23 = ByteUtil.swap(Arrays.copyOfRange(uuid, 3, 5));

            //拼接classsku
            String classSku = ByteUtil.byteToHexTowStringNoBlank(byte01) + ByteUtil.byteToHexTowStringNoBlank(byte23);
            Log.d("onRemoteDeviceScanned---classsku--",ByteUtil.byteToShort(byte01, 0)+"---"+ByteUtil.byteToShort(byte23, 0)+"--"+classSku);
            ScanDevice scanDevice = new ScanDevice();
            scanDevice.setMac(mac);
            // Only the low bit of uuid byte 14 is kept as the fast-provisioning flag, so the value
            // is 0 or 1.
            byte supportFast = (byte) (uuid[14] & 1);
            Log.d("onRemoteDeviceScanned---ScanDevice-supportFast-",supportFast+"");
            scanDevice.setSupportFast(supportFast);
            scanDevice.setClassSku("0x"+classSku.toUpperCase());
            scanDevice.setRssi(rssi);
            if (uuid != null && uuid.length != 0) {
                scanDevice.setDeviceUUID(ByteUtil.byteToHexTowStringNoBlank(uuid));
            }
            // The source of the report becomes the server address. remoteProvision later sends
            // provisioning through this node.
            scanDevice.setServerAddress(address);
            Log.d("onRemoteDeviceScanned---ScanDevice--",scanDevice.toString());
            // DeviceUtil removes duplicates. The caller hears about a device only the first time
            // it is added, and only if the converted device has both a mesh MAC and a class SKU.
            boolean added = DeviceUtil.addDeviceToScanDeviceList(scanDevices, scanDevice);
            if (added) {
                BridgeDevice bridgeDevice = DeviceUtil.getBridgeDevice(scanDevice);
                if (onScanDeviceCallback != null && bridgeDevice !=null && bridgeDevice.getMeshMac()!=null && bridgeDevice.getClassSku()!=null) {
                    Log.d("onRemoteDeviceScanned---getDevice--",bridgeDevice.toString());
                    onScanDeviceCallback.onFoundDevice(bridgeDevice);
                }
            }

        }
    }

    //配网设备扫描回调
    private void onScanHand(ScanEvent event) {
        // Event types are matched as exact strings. A type not listed here is ignored.
        switch (event.getType()) {
            case "com.ixvizo.sig.oppleblesiglib.EVENT_TYPE_DEVICE_FOUND":
                AdvertisingDevice advertisingDevice = event.getAdvertisingDevice();
                ScanDevice device;
                LogUtils.d("onScanHand-----", "EVENT_TYPE_DEVICE_FOUND-----"+scanUnprovisioned);
                // Local scans convert advertisements as unprovisioned devices, and remote-mode
                // scans as provisioned ones. The converter returns null for advertisements it does
                // not accept.
                if (scanUnprovisioned) {
                    //未配网
                    device = DeviceUtil.covertUnprovisionedDevice(advertisingDevice.device,
                            advertisingDevice.rssi, advertisingDevice.scanRecord, null, null);
                } else {
                    device = DeviceUtil.covertProvisionedDevice(advertisingDevice.device,
                            advertisingDevice.rssi, advertisingDevice.scanRecord, null, null);
                }

                if (device != null) {
                    // The MAC becomes the Bluetooth address with the colons removed, so
                    // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
                    device.setMac(device.getBluetoothDevice().getAddress().replace(":",""));
                    Log.d("onScanHand-----", "EVENT_TYPE_DEVICE_FOUND---23232--" + device.toString());
                }

                // A device without a class SKU or MAC, or found while no scan callback is set, is
                // dropped without notice.
                if (device != null && !TextUtils.isEmpty(device.getClassSku())
                        && !TextUtils.isEmpty(device.getMac())
                        && onScanDeviceCallback != null) {
                    // A device that reports isPair false but is still in the provisioned list is
                    // removed from that list. A mesh removal is then sent for its old unicast
                    // address.
                    if(!device.isPair()){
                        //从已配网列表移除该设备，并获取其地址
                        int unicastAddress = removeDevice(device);
                        if (unicastAddress != -1){
                            //删除已配网中的设备
                          removeDevice(unicastAddress);
                        }
                    }else{
                        Log.d("onScanHand----isPair-", "EVENT_TYPE_DEVICE_FOUND---23232--" + device);
                    }
                    Log.d("add Scan device result---",scanDevices+"==="+device);
                    boolean added = DeviceUtil.addDeviceToScanDeviceList(scanDevices, device);
                    MeshLogger.log("add Scan device result "+device.getMac() + added);
                    if (added) {
                        BridgeDevice bridgeDevice = DeviceUtil.getBridgeDevice(device);
                        onScanDeviceCallback.onFoundDevice(bridgeDevice);
                        Log.d("OnEventHandle-----2222", bridgeDevice.getMac( ) + "----" + device.getBluetoothDevice().getAddress());
                    }
                }
                break;
            // A scan failure and a location warning both reach the caller as onScanFail.
            case "com.ixvizo.sig.oppleblesiglib.EVENT_TYPE_SCAN_FAIL":
               Log.d("onScanHand-----", "EVENT_TYPE_SCAN_FAIL");
                if (onScanDeviceCallback != null) {
                    onScanDeviceCallback.onScanFail();
                }
                break;
            case "com.ixvizo.sig.oppleblesiglib.EVENT_TYPE_SCAN_TIMEOUT":
                Log.d("onScanHand-----", "EVENT_TYPE_SCAN_TIMEOUT");
                if (onScanDeviceCallback != null) {
                    onScanDeviceCallback.onScanTimeout();
                }
                break;

            case "com.ixvizo.sig.oppleblesiglib.EVENT_TYPE_SCAN_LOCATION_WARNING":
                Log.d("onScanHand-----", "EVENT_TYPE_SCAN_LOCATION_WARNING");
                if (onScanDeviceCallback != null) {
                    onScanDeviceCallback.onScanFail();
                }
                break;
        }
    }
    /**
     * Searches for the first provisioned device whose mesh MAC matches, ignoring case. It removes
     * that device and returns its unicast address. It returns -1 when the list is null or empty or
     * nothing matches. Returning right after the removal means the loop never continues over the
     * changed list.
     */
    public int removeDevice(ScanDevice device){
        if (provisionedBridgeDevices == null || provisionedBridgeDevices.size() == 0)
            return -1;
        for (BridgeDevice bridgeDevice:provisionedBridgeDevices){
            if (bridgeDevice.getMeshMac().equalsIgnoreCase(device.getMeshMac())){
                provisionedBridgeDevices.remove(bridgeDevice);
                return bridgeDevice.getUnicastAddress();
            }
        }
        return -1;
    }
    //配网回调
    private void onProvisionHand(ProvisioningEvent event) {
        ProvisioningDevice provisioningDevice = event.getProvisioningDevice();

        switch (event.getType()) {
            // The revision event needs no action.
            case "com.ixvizo.sig.oppleblesiglib.EVENT_TYPE_PROVISION_GET_REVISION":

                break;
            case "com.ixvizo.sig.oppleblesiglib.EVENT_TYPE_PROVISION_FAIL":
                // Marks the matching queue entry as failed. The address moves forward by FAIL_ADD
                // even when no entry matches, but the queue only advances through the bridge when
                // one does.
                BridgeDevice failedDevice = getProvisionedDevice(provisioningDevice, PROVISION_FAILED);
                if (failedDevice != null) {
                    MeshLogger.log("设备配网失败-直连----" + failedDevice.getMac()+" address:"+failedDevice.getUnicastAddress());
                }
                unicastAddress += FAIL_ADD;
                CommonUtil.saveUnicastAddress(unicastAddress);
                if (failedDevice != null) {
                    if (onProvisionBridge != null) {
                        Log.d("provision---11--","provisionfail" );
                        onProvisionBridge.onProvisionDeviceFailed(failedDevice);
                    }
                }
                break;
            case "com.ixvizo.sig.oppleblesiglib.EVENT_TYPE_PROVISION_SUCCESS":
                // serverAddress records the address this device was just given, before it moves
                // forward. The next address then skips all of the device's elements: 0x0010 with 3
                // elements gives 0x0013.
                serverAddress = unicastAddress;
                ProvisioningDevice device = event.getProvisioningDevice();
                byte eleNum= device.getDeviceCapability().eleNum;
                unicastAddress = unicastAddress + eleNum;
                CommonUtil.saveUnicastAddress(unicastAddress);
                MeshLogger.log("设备配网成功-----" + device.getMac()+" address:"+device.getUnicastAddress());
                Log.d("jdoe--provision---before--",device.toString());
                // A fast-capable device (supportFast 1) is finished as soon as provisioning
                // succeeds. Any other device is marked PROVISION_BEGIN and goes on to binding,
                // which ends in onBindingHand. Binding starts only when a queue entry matched and
                // a ProvisionTask is active.
                int supportFast = provisioningDevice.getSupportFast();
                if(supportFast==1){
                    BridgeDevice provisionedDevice = getProvisionedDevice(provisioningDevice, PROVISION_SUCCESS);
                    Log.d("jdoe--provision---end--",String.valueOf(provisionedDevice));
                    handProvisionSuccessDevice(provisionedDevice);
                }else{
                    BridgeDevice provisionedDevice = getProvisionedDevice(provisioningDevice, PROVISION_BEGIN);
                    Log.d("jdoe--provision---end--",String.valueOf(provisionedDevice));
                    if (provisionedDevice != null) {
                        if(onProvisionBridge != null){
                            startBind(provisioningDevice);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Finds the queue entry whose uuid text equals the remote device's uuid and copies the
     * provisioning results into it. It also updates configuration: the IV index, the net key
     * index, and a copy of the device key stored under the unicast address. It returns the first
     * match, or null.
     */
    private BridgeDevice getProvisionedDevice(RemoteProvisioningDevice device, final int result) {
        byte[] uuid = device.getUuid();
        byte[] deviceKey = device.getDeviceKey();
        byte[] rootCert = device.getRootCert();
        BridgeDevice provisionDevice = null;
        if (willProvisionDevices == null || willProvisionDevices.size() == 0)
            return null;
        for (BridgeDevice bridgeDevice : willProvisionDevices) {
            // Entries without a uuid can never match here and are skipped.
            String currentUUid = bridgeDevice.getDeviceUUID();
            if (TextUtils.isEmpty(currentUUid))
                continue;
            if (uuid != null && uuid.length != 0) {
                if (currentUUid.equals(ByteUtil.byteToHexTowStringNoBlank(uuid))) {
                    provisionDevice = bridgeDevice;
                    //element count
                    try {
                        provisionDevice.setElementCount(device.getDeviceCapability().eleNum);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //address
                    provisionDevice.setUnicastAddress(device.getUnicastAddress());
                    //ivIndex
                    int ivIndex = device.getIvIndex();
                    provisionDevice.setIvIndex(ivIndex);
                    configuration.ivIndex = ivIndex;

                    //ivUpdate
                    byte ivUpdateFlag = device.getIvUpdateFlag();
                    provisionDevice.setIvUpdateFlag(ivUpdateFlag);
                    //update key
                    byte keyRefreshFlag = device.getKeyRefreshFlag();
                    provisionDevice.setKeyRefreshFlag(keyRefreshFlag);
                    //NET KEY INDEX
                    provisionDevice.setNetWorkKeyIndex(device.getNetworkKeyIndex());

                    //firmware version
                    byte version = device.getVersion();
                    provisionDevice.setFirmVersion(version);
                    configuration.netKeyIndex =  device.getNetworkKeyIndex();
                    //th device Key
                    if (deviceKey != null && deviceKey.length != 0) {
                        provisionDevice.setDeviceKey(ByteUtil.byteToHexTowStringNoBlank(deviceKey));
                        byte[] key = Arrays.copyOf(deviceKey, deviceKey.length);
                        configuration.deviceKeyMap.append(device.getUnicastAddress(), key);
                    }

                    //rootCert
                    if (rootCert != null && rootCert.length != 0) {
                        String rootCertStr = MeshUtils.byte16ArrayToString(rootCert);
                        provisionDevice.setRootCert(rootCertStr);
                    }
                    provisionDevice.setProvisionStatus(result);
                    //lowpower--1:is lowpower
                    provisionDevice.setIsLowPower(device.getIsLowPower());
                    break;
                }
            }
        }
        return provisionDevice;
    }

    /**
     * Matches a queue entry by comparing its mesh MAC with the Bluetooth address using exact,
     * case-sensitive equality. Beyond what the remote version copies, it also stores the auth
     * value, the device uuid and the fast flag, so later binding-by-uuid and remote lookups can
     * find the entry.
     */
    private BridgeDevice getProvisionedDevice(ProvisioningDevice device, final int result) {
        byte[] authValue = device.getAuthValue();
        byte[] deviceKey = device.getDeviceKey();
        byte[] deviceUUID = device.getDeviceUUID();
        byte[] rootCert = device.getRootCert();
        BridgeDevice provisionDevice = null;
        if (willProvisionDevices == null || willProvisionDevices.size() == 0)
            return null;
        for (BridgeDevice bridgeDevice : willProvisionDevices) {
            // Queue entries are skipped while the event has no Bluetooth address to compare
            // against.
            BluetoothDevice bluetoothDevice = device.getBluetoothDevice();
            if (bluetoothDevice == null || bluetoothDevice.getAddress() == null)
                continue;
            if (bridgeDevice.getMeshMac().equals(device.getBluetoothDevice().getAddress())) {
                provisionDevice = bridgeDevice;

                //AUTHVALUE
                if (authValue != null && authValue.length != 0) {
                    String authStr = MeshUtils.byte16ArrayToString(authValue);
                    provisionDevice.setAuthValue(authStr);
                }

                Log.d("getProvisionedDevice--------", Arrays.toString(device.getDeviceUUID()));
                //device UUID
                if (deviceUUID != null && deviceUUID.length != 0) {
                    provisionDevice.setDeviceUUID(ByteUtil.byteToHexTowStringNoBlank(deviceUUID));
                }
                //element count
                try {
                    provisionDevice.setElementCount(device.getDeviceCapability().eleNum);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //address
                provisionDevice.setUnicastAddress(device.getUnicastAddress());
                //ivIndex
                int ivIndex = device.getIvIndex();
                provisionDevice.setIvIndex(ivIndex);
                configuration.ivIndex = ivIndex;
                //ivUpdate
                byte ivUpdateFlag = device.getIvUpdateFlag();
                provisionDevice.setIvUpdateFlag(ivUpdateFlag);
                //update key
                byte keyRefreshFlag = device.getKeyRefreshFlag();
                provisionDevice.setKeyRefreshFlag(keyRefreshFlag);
                //NET KEY INDEX
                provisionDevice.setNetWorkKeyIndex(device.getNetworkKeyIndex());
                configuration.netKeyIndex =  device.getNetworkKeyIndex();
                //支持快连
                provisionDevice.setSupportFast(device.getSupportFast());
                //firmware version
                byte version = device.getVersion();
                provisionDevice.setFirmVersion(version);
                //th device Key
                if (deviceKey != null && deviceKey.length != 0) {
                    provisionDevice.setDeviceKey(ByteUtil.byteToHexTowStringNoBlank(deviceKey));
                    byte[] key = Arrays.copyOf(deviceKey, deviceKey.length);
                    configuration.deviceKeyMap.append(device.getUnicastAddress(), key);
                }

                //rootCert
                if (rootCert != null && rootCert.length != 0) {
                    String rootCertStr = MeshUtils.byte16ArrayToString(rootCert);
                    provisionDevice.setRootCert(rootCertStr);
                }
                provisionDevice.setProvisionStatus(result);

                //lowpower--1:is lowpower
                provisionDevice.setIsLowPower(device.getIsLowPower());
                break;
            }
        }
        return provisionDevice;
    }

    /**
     * Without proxy login, the entry is matched by MAC. With proxy login, it is matched by uuid
     * text. Only the net key index, the app key index and the status are written. The matched
     * entry is returned at once, or null if none matches.
     */
    private BridgeDevice getProvisionedDevice(BindingDevice device,final int result) {
        String mac = device.getMac();
        byte[] deviceUUID = device.getDeviceUUID();
        BridgeDevice provisionDevice = null;
        if (willProvisionDevices == null || willProvisionDevices.size() == 0)
            return null;
        for (BridgeDevice bridgeDevice : willProvisionDevices) {
            String currentMac = bridgeDevice.getMeshMac();
            String currentUUid = bridgeDevice.getDeviceUUID();
            if ((!MeshService.getInstance().isProxyLogin() && !TextUtils.isEmpty(mac)
                    && !TextUtils.isEmpty(currentMac) && currentMac.equals(mac))
                    || (MeshService.getInstance().isProxyLogin() && deviceUUID != null
                    && deviceUUID.length != 0 && currentUUid.equals(ByteUtil.byteToHexTowStringNoBlank(deviceUUID)))) {
                //NET KEY INDEX
                bridgeDevice.setNetWorkKeyIndex(device.getNetKeyIndex());
                //app key index
                bridgeDevice.setAppKeyIndex(device.getAppKeyIndex());
                bridgeDevice.setProvisionStatus(result);
                return bridgeDevice;
            }
        }
        return provisionDevice;
    }

    //远程配网回调
    private void onRemoteProvisionHand(RemoteProvisioningEvent event) {
        // Remote event types use their own type strings and must match exactly.
        RemoteProvisioningDevice remoteProvisioningDevice = event.getRemoteProvisioningDevice();
       Log.d("RemoteProvisioningDevice---111",event.getType()+"----"+ByteUtil.byteToHexTowStringNoBlank(remoteProvisioningDevice.getUuid()));
        switch (event.getType()) {
            case "com.IXVIZO.sig.mesh.EVENT_TYPE_REMOTE_PROVISIONING_SUCCESS":
                // Unlike the direct path, this does not update serverAddress. Later remote
                // provisioning keeps relaying through the node set earlier.
                byte eleNum= remoteProvisioningDevice.getDeviceCapability().eleNum;
                unicastAddress = unicastAddress + eleNum;
                CommonUtil.saveUnicastAddress(unicastAddress);
                MeshLogger.log("设备配网成功-----" + remoteProvisioningDevice.getMac()+" address:"+remoteProvisioningDevice.getUnicastAddress());
                int supportFast = remoteProvisioningDevice.getSupportFast();
                if(supportFast==1){
                    BridgeDevice provisionedDevice = getProvisionedDevice(remoteProvisioningDevice, PROVISION_SUCCESS);
                    Log.d("RemoteProvisionController----jdoe--provision--re-end--",String.valueOf(provisionedDevice));
                    handProvisionSuccessDevice(provisionedDevice);
                }else{
                    // Called only to mark the queue entry as PROVISION_BEGIN. Binding starts
                    // whether or not an entry matched.
                    getProvisionedDevice(remoteProvisioningDevice, PROVISION_BEGIN);
                    startBind(remoteProvisioningDevice);
                }
                break;
            case "com.IXVIZO.sig.mesh.EVENT_TYPE_REMOTE_PROVISIONING_FAIL":
                // The address moves forward by FAIL_ADD whatever the match result. Only a matched
                // entry advances the queue.
                BridgeDevice failedDevice = getProvisionedDevice(remoteProvisioningDevice, PROVISION_FAILED);
                unicastAddress += FAIL_ADD;
                CommonUtil.saveUnicastAddress(unicastAddress);
                if (failedDevice != null) {
                    MeshLogger.log("设备配网失败-remote----"+failedDevice.getMac()+" address:"+failedDevice.getUnicastAddress());
                }
                if (failedDevice != null) {
                    if(onProvisionBridge!=null){
                        onProvisionBridge.onProvisionDeviceFailed(failedDevice);
                    }
                }
                break;
        }
    }

    /**
     * 绑定回调
     *
     * @param event
     */
    private void onBindingHand(BindingEvent event) {
        // After a successful binding, a heartbeat publication is sent to the device. The device
        // counts as provisioned only if that send returns true; otherwise it is reported as
        // failed. Either outcome advances the queue through the bridge.
        final BindingDevice bindingDevice = event.getBindingDevice();
        switch (event.getType()) {
            case "com.ixvizo.sig.oppleblesiglib.EVENT_TYPE_BIND_SUCCESS":
                BridgeDevice bridgeDevice = getProvisionedDevice(bindingDevice, PROVISION_SUCCESS);
                if (bridgeDevice != null && setHeartBeatPub(bridgeDevice.getUnicastAddress())) {
                    handProvisionSuccessDevice(bridgeDevice);
                }else{
                    if(bridgeDevice!=null){
                        if (onProvisionBridge != null) {
                            Log.d("provision---11--","bindfail=="+event.getDesc());
                            onProvisionBridge.onProvisionDeviceFailed(bridgeDevice);
                        }
                    }
                }
                break;
            case "com.ixvizo.sig.oppleblesiglib.EVENT_TYPE_BIND_FAIL":
                BridgeDevice failedDevice = getProvisionedDevice(bindingDevice, PROVISION_FAILED);
                if (failedDevice != null) {
                    if (onProvisionBridge != null) {
                        Log.d("provision---11--","bindfail=="+event.getDesc());
                        onProvisionBridge.onProvisionDeviceFailed(failedDevice);
                    }
                }

                break;
        }
    }

    /**
     * Adding the device to the provisioned list, and creating the list if needed, lets autoConnect
     * target it and checkHasMac recognise it. The bridge call that follows also advances the
     * provisioning queue.
     */
    private void handProvisionSuccessDevice(BridgeDevice provisionedDevice) {
        if (provisionedDevice != null) {
            if (provisionedBridgeDevices == null) {
                provisionedBridgeDevices = new ArrayList<>();
            }
            provisionedBridgeDevices.add(provisionedDevice);
            if (onProvisionBridge != null) {

                onProvisionBridge.onProvisionDeviceSuccess(provisionedDevice);
            } else {
                LogUtils.d("OPSigService ha-ndProvisionDevices :", "onProvisionBridge 异常");
            }
        } else {
            LogUtils.d("OPSigService handProvisionDevices :", "配网数据异常");
        }
    }

    /**
     * Returns whatever sendMeshMessage returns. onBindingHand uses this to decide between success
     * and failure.
     */
    public boolean setHeartBeatPub(int address) {
        //设置心跳发布
        HeartbeatPublicationSetMessage heartbeatPublicationSetMessage = HeartbeatPublicationSetMessage.getSimple(
                address,
                1);
       return MeshService.getInstance().sendMeshMessage(heartbeatPublicationSetMessage);
    }
    /**
     * Every scan start replaces this callback, so results always go to the most recent caller.
     */
    private OnScanDeviceCallback onScanDeviceCallback;

    /**
     * scan devices nearby, or remotely through the connected node
     *
     * @param onScanDeviceCallback
     */
    public void scanDevice(OnScanDeviceCallback onScanDeviceCallback) {
        if (scanDevices == null) {
            scanDevices = new ArrayList<>();
        }
        scanDevices.clear();
        String currMac = MeshService.getInstance().getCurDeviceMac();
        MeshService.getInstance().getDirectConnectedNodeAddress();
        Log.d("getCurrentConnectDevice----scanDevice:","currMac--"+currMac+",currAddress--"+MeshService.getInstance().getDirectConnectedNodeAddress());
        if (MeshService.getInstance().getDirectConnectedNodeAddress()==0){
            MeshService.getInstance().stopScan();
            scanUnprovisioned = true;
            needReConnect = true;
            // nearScan receives !scanUnprovisioned, which is false here.
            nearScan(!scanUnprovisioned,onScanDeviceCallback);
        }else{
            scanUnprovisioned = false;
            needReConnect = false;
            remoteScan(onScanDeviceCallback);
        }

    }
    /**
     * Always runs a local scan filtered by the given MACs with a 60-minute timeout, even when a
     * node is connected.
     */
    public void scanDevice(String [] macs,OnScanDeviceCallback onScanDeviceCallback) {
        if (scanDevices == null) {
            scanDevices = new ArrayList<>();
        }
        scanDevices.clear();
        String currMac = MeshService.getInstance().getCurDeviceMac();
        MeshService.getInstance().getDirectConnectedNodeAddress();
        LogUtils.d("getCurrentConnectDevice----scanDevice:","currMac--"+currMac+",currAddress--"+MeshService.getInstance().getDirectConnectedNodeAddress());
        MeshService.getInstance().stopScan();
        scanUnprovisioned = true;
        needReConnect = true;
        newNearScan(!scanUnprovisioned,macs,onScanDeviceCallback);

    }
    /**
     * Passes the call on to MeshService and leaves the stored scan callback in place.
     */
    public void stopScan() {
        MeshService.getInstance().stopScan();
    }

    public void connectRemoteAddress(String address){
        MeshService.getInstance().connectRemoteAddress(address);
    }

    public void connectBluetoothDevice(BluetoothDevice device){
        MeshService.getInstance().connectBluetoothDevice(device);
    }

    /**
     * Puts MeshService into idle before scanning, then starts a scan that times out after 15000
     * ms.
     */
    public void nearScan(boolean isProvision, OnScanDeviceCallback onScanDeviceCallback) {
        LogUtils.d("startscan---","nearScan");
        Log.d("startscan---","nearScan");
        MeshService.getInstance().stopScan();
        MeshService.getInstance().idle(true);
        ScanParameters scanParameters = ScanParameters.getDefault(isProvision, false);
        scanParameters.setScanTimeout(SCAN_TIMEOUT * 1000);//15s扫描超时时长
        MeshService.getInstance().startScan(scanParameters);
        this.onScanDeviceCallback = onScanDeviceCallback;
    }
    /**
     * The timeout 1000*60*60 equals 3,600,000 ms, which is one hour. Only advertisers whose
     * addresses are in the MAC filter are scanned for.
     */
    public void nearScan(boolean isProvision,String [] macs, OnScanDeviceCallback onScanDeviceCallback) {
        LogUtils.d("startscan---","nearScan");
        MeshService.getInstance().stopScan();
        MeshService.getInstance().idle(true);
        ScanParameters scanParameters = ScanParameters.getDefault(isProvision, false);
        scanParameters.setScanTimeout(1000*60*60);//60分钟扫描超时时长
        MeshService.getInstance().startScan(scanParameters,macs);
        this.onScanDeviceCallback = onScanDeviceCallback;
    }
    /**
     * Same as the filtered nearScan, except the parameters come from ScanParameters.getNewDefault.
     */
    public void newNearScan(boolean isProvision,String [] macs, OnScanDeviceCallback onScanDeviceCallback) {
        LogUtils.d("startscan---","nearScan");
        MeshService.getInstance().stopScan();
        MeshService.getInstance().idle(true);
        ScanParameters scanParameters = ScanParameters.getNewDefault(isProvision, false);
        scanParameters.setScanTimeout(1000*60*60);//60分钟扫描超时时长
        MeshService.getInstance().startScan(scanParameters,macs);
        this.onScanDeviceCallback = onScanDeviceCallback;
    }

    /**
     * The callback is stored before the message goes out, so reports that come back right away
     * reach it. Results arrive through onRemoteDeviceScanned, not onScanHand.
     */
    public void remoteScan(OnScanDeviceCallback onScanDeviceCallback) {
        LogUtils.d("startscan---","remoteScan");
        Log.d("jdoe---scanDevice---","remoteScan");
        this.onScanDeviceCallback = onScanDeviceCallback;
        OPStartScanMessage opStartScanMessage = OPStartScanMessage.getSimple(0xF000,DEFAULT_APP_KEY_INDEX);
        MeshService.getInstance().sendMeshMessage(opStartScanMessage);
    }

    /**
     * start provisioning devices
     *
     * @param devices                needs provisioned devices
     * @param onProvisionDeviceCallback callback
     */
    public void provisioningDevice(List<BridgeDevice> devices, OnProvisionDeviceCallback onProvisionDeviceCallback) throws Exception {

        stopProvision = false;
        this.onProvisionDeviceCallback = onProvisionDeviceCallback;
        if (devices == null || devices.size() == 0) {
            throw new Exception("No devices will be provisioning");
        }
        this.willProvisionDevices = devices;
        if (configuration == null || configuration.networkKey == null || configuration.networkKey.length == 0){
            throw new Exception("NetKey must be need");
        }

        IxvizoDevicesManager.getInstance().getProvisionedDevices().clear();
        MeshService.getInstance().stopScan();
        autoConnect();
        // The task thread only installs the bridge and posts the first step. Each provisioning
        // step then runs on the main thread.
        ProvisionTask provisionTask = new ProvisionTask();
        provisionTask.start();
    }
    /**
     * Binds using the device's unicast address and uuid. The MAC is the colon-separated Bluetooth
     * address, the same form the MAC match in getProvisionedDevice(BindingDevice) compares
     * against.
     */
    public  void startBind(ProvisioningDevice device){
        if(device != null){
            BindingDevice bindingDevice = new BindingDevice(device.getUnicastAddress(),
                    device.getDeviceUUID(),0);
            bindingDevice.setDefaultBound(true);
            bindingDevice.setMac(device.getBluetoothDevice().getAddress());
            bindingDevice.setBearer(BindingBearer.Any);
            MeshService.getInstance().startBinding(new BindingParameters(bindingDevice));
        }else{
            LogUtils.d("OPService startBind:","provisionDevice 异常");
        }
    }
    /**
     * The remote variant sets the uuid rather than a MAC on the binding device.
     */
    public void startBind(RemoteProvisioningDevice remoteProvisioningDevice){
        BindingDevice bindingDevice = new BindingDevice(remoteProvisioningDevice.getUnicastAddress(),
                remoteProvisioningDevice.getUuid(),0);
        bindingDevice.setDefaultBound(true);
        bindingDevice.setDeviceUUID(remoteProvisioningDevice.getUuid());
        bindingDevice.setBearer(BindingBearer.Any);
        MeshService.getInstance().startBinding(new BindingParameters(bindingDevice));
    }
    /**
     * Used after the last queued device. At 5 s it drops the link and reconnects, so the
     * AutoConnectEvent turns notify back on. At 10 s it reports the result to the caller.
     */
    private void reConnectHandSuccess(final BridgeDevice bridgeDevice){
        mProvisionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disConnect();
                autoConnect();
            }
        },5000);

        mProvisionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onProvisionDeviceCallback!=null && bridgeDevice!=null)
                    onProvisionDeviceCallback.onProvisionDeviceSuccess(bridgeDevice);
            }
        },10000);

    }

    /**
     * Used for every device except the last: the result is reported at once, with no reconnect.
     */
    private void unReConnectHandSuccess(BridgeDevice bridgeDevice){
        if (onProvisionDeviceCallback!=null && bridgeDevice!=null)
            onProvisionDeviceCallback.onProvisionDeviceSuccess(bridgeDevice);
    }

    /**
     * The failure counterpart of reConnectHandSuccess, with the same 5 s reconnect and 10 s
     * report.
     */
    private void reConnectHandFailed(final BridgeDevice bridgeDevice){
        mProvisionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disConnect();
                autoConnect();
            }
        },5000);

        mProvisionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onProvisionDeviceCallback!=null && bridgeDevice!=null)
                    onProvisionDeviceCallback.onProvisionDeviceFailed(bridgeDevice);
            }
        },10000);

    }

    private void unReConnectHandFailed(BridgeDevice bridgeDevice){
        if (onProvisionDeviceCallback!=null && bridgeDevice!=null)
            onProvisionDeviceCallback.onProvisionDeviceFailed(bridgeDevice);
    }

    /***
     * 打开通知使能，发送三次，间隔1秒
     */
    private void turnOnNotify(){
        final NotifySwitchMessage notifySwitchMessage = NotifySwitchMessage.getSimple(NotifySwitchMessage.ON);
        for (int i =0;i<3;i++){
            mProvisionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean sent = MeshService.getInstance().sendMeshMessage(notifySwitchMessage);
                    MeshLogger.log("配网结束流程， 打开使能禁能");
                    Log.d("send switch message--",sent+"");
                    notifySwitch = true;
                }
            },i*1000);

        }
    }

    /**
     * 远程配网
     *
     * @param device
     */
    private void remoteProvision(BridgeDevice device) {
        // Builds the remote request from the scan entry's rssi, uuid and server address. A server
        // address of 0 or -1 is replaced by serverAddress. The device is offered the current
        // unicastAddress, which only moves forward when the result event arrives. If no scan entry
        // exists, the failure goes through the bridge and the address does not move.
        Log.d("provision--1234-remote-",device.getDeviceUUID()+"----"+unicastAddress);
        ScanDevice scanDevice = DeviceUtil.getScanDeviceByBridgeDevice(scanDevices, device);
        if (scanDevice != null) {
            byte rssi = (byte) scanDevice.getRssi();
            byte[] uuid = ByteUtil.hexStringTo16Byte(scanDevice.getDeviceUUID());
            int scanServerAddres = scanDevice.getServerAddress();
            Log.d("remoteProvision-----serverAddress--",scanServerAddres+"");
            if (scanServerAddres==0 || scanServerAddres==-1){
                scanServerAddres = serverAddress;
            }
            RemoteProvisioningDevice remoteProvisioningDevice = new RemoteProvisioningDevice(rssi, uuid,
                    scanServerAddres);
            remoteProvisioningDevice.setUnicastAddress(unicastAddress);
            remoteProvisioningDevice.setMac(scanDevice.getMeshMac());
            remoteProvisioningDevice.setAutoUseNoOOB(true);
            remoteProvisioningDevice.setIsRemoterProvision((byte) 1);
            remoteProvisioningDevice.setSupportFast(scanDevice.getSupportFast());

            MeshService.getInstance().startRemoteProvisioning(remoteProvisioningDevice);
        } else {
            MeshLogger.log("设备配网失败， 没有找到设备");
            if (onProvisionBridge != null) {
                onProvisionBridge.onProvisionDeviceFailed(device);
            }
        }
    }

    /**
     * 直连配网
     *
     * @param device
     */
    private void normalProvision(BridgeDevice device) {

        // The uuid comes from the queue entry rather than the scan entry, and the device is
        // offered the current unicastAddress. A 50-second (50000 ms) timeout is armed after
        // provisioning starts.
        ScanDevice scanDevice = DeviceUtil.getScanDeviceByBridgeDevice(scanDevices, device);
        Log.d("provision--1234-normalProvision-",unicastAddress+"");
        if (scanDevice != null) {
            ProvisioningDevice pDevice = new ProvisioningDevice(scanDevice.getBluetoothDevice(),
                    ByteUtil.hexStringTo16Byte(device.getDeviceUUID()),
                    unicastAddress);

            pDevice.setMac(device.getMeshMac());
            pDevice.setAutoUseNoOOB(true);
            pDevice.setSupportFast(device.getSupportFast());
            MeshLogger.log("开始配网-normal--mac:"+device.getMeshMac()+" address:"+pDevice.getUnicastAddress()+" supportFast:"+pDevice.getSupportFast()+" ivIndex:"+pDevice.getIvIndex());
            ProvisioningParameters provisioningParameters = new ProvisioningParameters(pDevice);
            MeshService.getInstance().startProvisioning(provisioningParameters);
            provisionTimeOut(pDevice, 50*1000);
        } else {
            MeshLogger.log("设备数据异常");
            if (onProvisionBridge != null) {
                onProvisionBridge.onProvisionDeviceFailed(device);
            }
        }
    }


    /**
     * When the timeout fires, the current device is handed to MeshService.onProvisionFailed with a
     * fixed message.
     */
    Runnable provisionFailedTask = new Runnable() {
        @Override
        public void run() {
            // Failure is reported on timeout only when a device is being provisioned.
            if (provisioningDeviceCurrent != null){
                MeshLogger.log("设备配网超时异常："+provisioningDeviceCurrent.getMac()+" 单播地址:"+provisioningDeviceCurrent.getUnicastAddress());
                MeshService.getInstance().onProvisionFailed(provisioningDeviceCurrent,"provision failed");
            }
        }
    };

    /**
     * Removing any pending timeout before posting keeps at most one provisionFailedTask waiting.
     * The bridge cancels it when an outcome arrives.
     */
    private void provisionTimeOut(ProvisioningDevice provisioningDevice,long timeout) {
        provisioningDeviceCurrent = provisioningDevice;
        mProvisionTimeOutHandler.removeCallbacks(provisionFailedTask);
        mProvisionTimeOutHandler.postDelayed(provisionFailedTask,timeout);
    }

    /**
     * The runnable here is anonymous, so clearProvisionTimeOut cannot remove it.
     */
    private void remoteProvisionTimeOut(final RemoteProvisioningDevice remoteProvisioningDevice ,long timeout) {
        mProvisionTimeOutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MeshLogger.log("设备配网超时异常："+remoteProvisioningDevice.getMac()+" 单播地址:"+remoteProvisioningDevice.getUnicastAddress());
                MeshService.getInstance().onRemoteProvisioningFailed(remoteProvisioningDevice);
            }
        },timeout);
    }

    /**
     * Removes only provisionFailedTask.
     */
    private void clearProvisionTimeOut() {
        mProvisionTimeOutHandler.removeCallbacks(provisionFailedTask);
    }

    /**
     * Sets the entry to PROVISION_BEGIN and forwards it to the caller through the bridge. Nothing
     * happens when no ProvisionTask has installed the bridge.
     */
    public void setDeviceBeginProvision(BridgeDevice bridgeDevice){

        if(bridgeDevice != null && onProvisionBridge != null){
            bridgeDevice.setProvisionStatus(PROVISION_BEGIN);
            onProvisionBridge.onBeginProvisionDevice(bridgeDevice);
        }
    }
    /**
     * Sorts the given list in place by rssi, strongest first, and returns the head. For example,
     * -40, -70 and -55 sort to -40, -55, -70, and the -40 entry is returned. An empty list throws
     * from get(0).
     */
    public BridgeDevice getBestRssiDeviceFromProvisionedDevices(List<BridgeDevice> scanDevices){
        Collections.sort(scanDevices, new Comparator<BridgeDevice>() {
            @Override
            public int compare(BridgeDevice scanDevice, BridgeDevice other) {
                if (scanDevice.getRssi() > other.getRssi())
                    return -1;
                if (scanDevice.getRssi() < other.getRssi())
                    return 1;
                return 0;
            }
        });
        return scanDevices.get(0);
    }

    /**
     * Returns entries from devices whose mesh MAC also appears in scanDevices, in the order of
     * devices. An entry is added once for each matching scan entry, so duplicate scan MACs give
     * duplicate results.
     */
    public List<BridgeDevice> getOnLineAndProvisionedDevices(List<BridgeDevice> scanDevices,List<BridgeDevice> devices) {
        List<BridgeDevice> bridgeDevices = new ArrayList<>();
        for (BridgeDevice inDevice:devices){
            for (BridgeDevice device:scanDevices){
                String mac = device.getMeshMac();
                String currentMac = inDevice.getMeshMac();
                if (!TextUtils.isEmpty(mac) && !TextUtils.isEmpty(currentMac) && mac.equals(currentMac)){
                    bridgeDevices.add(inDevice);
                }
            }
        }
        return bridgeDevices;
    }

    /**
     * Shorthand that passes no provisioned list and no connect callback. With a null list, the
     * computed address is simply the current unicastAddress.
     */
    public void changeProject(MeshConfiguration configuration,UpdateMeshInfoCallBack updateMeshInfoCallBack){
        changeProject(configuration,null,updateMeshInfoCallBack,null);
    }

    /**
     * Replaces the configuration, the callbacks and the provisioned list. The next address is the
     * larger of configuration.NextAddress and the computed value: with NextAddress 0x30 and a
     * computed 0x22, it is 0x30. The address is saved before the mesh network is set up and the
     * bearer mode is reset to GATT_ADV.
     */
    public void changeProject(MeshConfiguration configuration,List<BridgeDevice> provisionedBridgeDevices,UpdateMeshInfoCallBack updateMeshInfoCallBack,ConnectCallback onNetConnectCallback) {

        this.updateMeshInfoCallBack = updateMeshInfoCallBack;
        this.onNetConnectCallback = onNetConnectCallback;
        this.configuration = configuration;
        this.provisionedBridgeDevices = provisionedBridgeDevices;
        int computedAddress = getUnicastAddress(provisionedBridgeDevices);
        if (configuration.NextAddress > computedAddress) {
            unicastAddress = configuration.NextAddress;
        } else {
            unicastAddress = computedAddress;
        }
        //设置下一个配网的地址
        CommonUtil.saveUnicastAddress(unicastAddress);
        MeshService.getInstance().setupMeshNetwork(configuration);
        MeshService.getInstance().checkBluetoothState();
        MeshService.getInstance().resetExtendBearerMode(ExtendBearerMode.GATT_ADV);

    }
    /**
     * Takes NextAddress as it is, without comparing it to provisioned devices, so the address can
     * move backwards.
     */
    public void setupMeshNetwork(MeshConfiguration meshConfiguration){
        configuration = meshConfiguration;
        unicastAddress = configuration.NextAddress;
        CommonUtil.saveUnicastAddress(unicastAddress);
        MeshService.getInstance().setupMeshNetwork(meshConfiguration);
        MeshService.getInstance().checkBluetoothState();
        MeshService.getInstance().resetExtendBearerMode(ExtendBearerMode.GATT_ADV);
    }

    /**
     * get the next address to provision
     *
     * @param provisionedBridgeDevices
     */
    public int getUnicastAddress(List<BridgeDevice> provisionedBridgeDevices) {
        if (provisionedBridgeDevices == null || provisionedBridgeDevices.size() == 0)
            return unicastAddress;
        BridgeDevice topBridgeDevice = null;
        int ava = 0;
        for (BridgeDevice bridgeDevice : provisionedBridgeDevices) {
            int currentAva = bridgeDevice.getUnicastAddress();
            if (currentAva >= ava) {
                ava = currentAva;
                topBridgeDevice = bridgeDevice;
            }
        }
        if (topBridgeDevice != null) {
            ava = ava + topBridgeDevice.getElementCount();
        }
        int nextSetAddress = CommonUtil.getUnicastAddress();
        if (nextSetAddress > ava) {
            ava = nextSetAddress;
        } else {
            CommonUtil.saveUnicastAddress(ava);
        }
        return ava;
    }


    /**
     * Builds a model subscription message from the given values and sends it. The send result is
     * not returned.
     */
    public void setGroup(int address, int companyId, int elementAddress, int group) {
        ModelSubscriptionSetMessage modelSubscriptionSetMessage = ModelSubscriptionSetMessage.getSimple(address,
                companyId, elementAddress, group, 4096, true);
        MeshService.getInstance().sendMeshMessage(modelSubscriptionSetMessage);
    }

    //删除设备
    public void removeDevice(int address) {
        MeshService.getInstance().removeDevice(address);
    }

    //判断蓝牙状态是否打开
    public boolean bluetoothEnabled() {
        return MeshService.getInstance().isBluetoothEnabled();
    }

    //打开蓝牙
    public void enableBluetooth() {
        MeshService.getInstance().enableBluetooth();
    }

    /**
     * Builds a new BridgeDevice instead of looking one up. Its address is 0 when no node is
     * directly connected, and the MAC has its colons removed.
     */
    public BridgeDevice getCurrentConnectDevice() {
        int unicast = MeshService.getInstance().getDirectConnectedNodeAddress();
        String mac = MeshService.getInstance().getCurDeviceMac();
        Log.d("getCurrentConnectDevice--",mac+"------"+unicast);
        BridgeDevice device = new BridgeDevice();
        device.setUnicastAddress(unicast);
        if (!TextUtils.isEmpty(mac)) {
            device.setMac(mac.replaceAll(":",""));
        }

        return device;
    }

    //发送消息到远程设备上
    public void sendMessage(MeshMessage meshMessage,SendMessageCallback sendMessageCallback){
        int address = MeshService.getInstance().getDirectConnectedNodeAddress();
        String mac = MeshService.getInstance().getCurDeviceMac();
        Log.d("sendMessage------", "sendMessage: "+address);
        boolean success = false;
        if (address == 0 || TextUtils.isEmpty(mac)){
            autoConnect();
            if (sendMessageCallback != null) {
                sendMessageCallback.sendSuccess(success);
            }
        }else if(checkHasMac(mac)){
            success  = MeshService.getInstance().sendMeshMessage(meshMessage);
            if (sendMessageCallback != null) {
                sendMessageCallback.sendSuccess(success);
            }
        }else{
            disConnect();
            autoConnect();
            if (sendMessageCallback != null) {
                sendMessageCallback.sendSuccess(success);
            }
        }

    }

    /**
     * Compares without regard to case, so a colon-free MAC from MeshService matches a stored mesh
     * MAC. A null list or an empty MAC gives false.
     */
    private boolean checkHasMac(String mac) {

        if (provisionedBridgeDevices == null) {
            return false;
        }
        for (BridgeDevice device:provisionedBridgeDevices){
            if (TextUtils.isEmpty(mac)){
                return false;
            }else if(device!=null && !TextUtils.isEmpty(device.getMeshMac()) && device.getMeshMac().equalsIgnoreCase(mac)){

                return true;
            }
        }
        return false;
    }


    /**
     * Clearing autoConnecting means the next autoConnect is not throttled.
     */
    public void disConnect() {
        autoConnecting = false;
        MeshService.getInstance().idle(true);
    }

    public void autoConnect() {
        autoConnect(null);
    }

    /**
     * The interface is replaced only when a non-null one is passed. Calls made while a connect is
     * in progress are ignored for 20 s: a call at t=0 proceeds, one at t=5 s returns, one at t=25
     * s proceeds. The flag is set only when there are provisioned devices. Low-power devices
     * (isLowPower 1) leave a null slot in macs, so three devices with a low-power middle one give
     * [mac0, null, mac2].
     */
    public void autoConnect(AutoConnectInterface autoConnectInterface) {
        if (autoConnectInterface != null)
            this.autoConnectInterface = autoConnectInterface;

        if (autoConnecting){
            if (System.currentTimeMillis() - lastConnectTime < 20000L){
                return;
            }
        }
        lastConnectTime = System.currentTimeMillis();
        String[] macs;
        if (provisionedBridgeDevices != null && provisionedBridgeDevices.size() > 0) {
            autoConnecting = true;
            macs = new String[provisionedBridgeDevices.size()];
            for (int i = 0; i < provisionedBridgeDevices.size(); i++) {
                BridgeDevice device = provisionedBridgeDevices.get(i);
                if (device.getIsLowPower() != 1)
                    macs[i] = device.getMeshMac();
            }
        } else {
            macs = new String[0];
        }
        AutoConnectParameters autoConnectParameters = new AutoConnectParameters();
        MeshService.getInstance().autoConnect(autoConnectParameters, macs);
    }

    /**
     * Returns the object MeshService holds, not a copy.
     */
    public AtomicInteger getSequenceNumber(){
        return MeshService.getInstance().getSequenceNumber();
    }
    public void setFilterMacs(String[] macs){
        MeshService.getInstance().setFilterMacs(macs);
    }


    /**
     * Runs the queue one device at a time. index counts finished devices, and each bridge outcome
     * increments it and calls loop. The last device's result goes through the delayed reconnect
     * helpers; earlier results are reported at once. The bridge stays installed after the queue
     * ends, until a new task replaces it.
     */
    class ProvisionTask extends Thread {
        private int index = 0;

        @Override
        public void run() {
            // Installing the bridge replaces any earlier task's bridge. From then on, every
            // provisioning outcome advances this task's index.
            onProvisionBridge = new OnProvisionBridge() {
                @Override
                public void onBeginProvisionDevice(BridgeDevice bridgeDevice) {
                    if (onProvisionDeviceCallback != null) {
                        onProvisionDeviceCallback.onBeginProvisionDevice(bridgeDevice);
                    }
                }

                @Override
                public void onProvisionDeviceSuccess(BridgeDevice bridgeDevice) {
                    clearProvisionTimeOut();
                    // Decides whether this is the last device. With 3 devices, the third outcome
                    // finds index 2 >= 2 and takes the reconnect path.
                    if (willProvisionDevices == null || willProvisionDevices.size() == 0 || index >= willProvisionDevices.size() - 1) {
                        //配网结束后关闭使能，开启一个延时后，进行重连，使通知正常打开
                       reConnectHandSuccess(bridgeDevice);
                    }else{
                        unReConnectHandSuccess(bridgeDevice);
                    }
                    Log.d("provision-----","onProvisionDeviceSuccess");
                    index += 1;
                    loop();
                }

                @Override
                public void onProvisionDeviceFailed(BridgeDevice bridgeDevice) {
                    clearProvisionTimeOut();
                    if (willProvisionDevices == null || willProvisionDevices.size() == 0 || index >= willProvisionDevices.size() - 1) {
                        //配网结束后关闭使能，开启一个延时后，进行重连，使通知正常打开
                        reConnectHandFailed(bridgeDevice);
                    }else{
                        unReConnectHandFailed(bridgeDevice);
                    }
                    Log.d("provision-----","onProvisionDeviceFailed");
                    index += 1;
                    loop();
                }

                // These two methods advance the queue but neither report to the caller nor cancel
                // the timeout.
                @Override
                public void onRemoteProvisionDeviceSuccess() {
                    Log.d("provision-----","onRemoteProvisionDeviceSuccess");
                    index += 1;
                    loop();
                }

                @Override
                public void onRemoteProvisionDeviceFailed(ProvisioningEvent event) {
                    Log.d("provision-----","onRemoteProvisionDeviceFailed");
                    index += 1;
                    loop();
                }
            };
            loop();
        }

        /**
         * Stops when provisioning was stopped or the queue is used up. Otherwise it posts the next
         * step after 500 ms on the main thread, and index is read only when that step runs.
         */
        private void loop() {
            if (stopProvision){
                return;
            }
            if (willProvisionDevices == null || willProvisionDevices.size() == 0 || index >= willProvisionDevices.size()) {
                return;
            }
            mProvisionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("provision---11-",willProvisionDevices.size()+"");
                    BridgeDevice bridgeDevice = willProvisionDevices.get(index);
                    setDeviceBeginProvision(bridgeDevice);
                    Log.d("curDeviceMac---",MeshService.getInstance().getCurDeviceMac()+"====="+MeshService.getInstance().getDirectConnectedNodeAddress());
                    // The mode is chosen when each step runs. If a node is directly connected,
                    // provisioning goes remote through it; otherwise it is direct. Notify is
                    // switched off at most once until turnOnNotify sets the flag again.
                    if (MeshService.getInstance().getCurDeviceMac() != null && MeshService.getInstance().getDirectConnectedNodeAddress() != 0){
                        Log.d("provision--1234-11remoter-",bridgeDevice.toString());
                        if (notifySwitch){
                            MeshLogger.log("配网----1");
                            NotifySwitchMessage notifySwitchMessage = NotifySwitchMessage.getSimple(NotifySwitchMessage.OFF);
                            MeshLogger.log("配网----2");
                            MeshService.getInstance().sendMeshMessage(notifySwitchMessage);
                            notifySwitch = false;
                        }
                        remoteProvision(bridgeDevice);

                    }else {
                        Log.d("provision--1234-11-",bridgeDevice.toString());
                        normalProvision(bridgeDevice);
                    }

                }
            },500);



        }
    }

    /**
     * Replaces the provisioned list, just as setProvisionedBridgeDevices does. autoConnect and
     * checkHasMac read the new list from then on.
     */
    public void setDevices(List<BridgeDevice> devices) {
        provisionedBridgeDevices = devices;
    }

    public void setProvisionedBridgeDevices(List<BridgeDevice> provisionedBridgeDevices) {
        this.provisionedBridgeDevices = provisionedBridgeDevices;
    }

    /**
     * Only stops the next step from being posted. provisioningDevice clears the flag when a new
     * run starts.
     */
    public void stopProvision() {
        stopProvision = true;
    }

    /**
     * The internal contract between the event handlers and the running ProvisionTask. Every method
     * except onBeginProvisionDevice advances the queue.
     */
    interface OnProvisionBridge {
        void onBeginProvisionDevice(BridgeDevice bridgeDevice);

        void onProvisionDeviceSuccess(BridgeDevice bridgeDevice);

        void onProvisionDeviceFailed(BridgeDevice bridgeDevice);

        void onRemoteProvisionDeviceSuccess();
        void onRemoteProvisionDeviceFailed(ProvisioningEvent event);
    }

    /**
     * connect(true) is called each time an AutoConnectEvent arrives.
     */
    public interface AutoConnectInterface {
        void connect(boolean status);
    }
    private void fastProvision(BridgeDevice bridgeDevice) {

    }
    public static class BluetoothError {
        public static final int IxvizoErrorCodeDeviceError = 901;
        public static final int IxvizoErrorCodeNoUserDeviceError = 902;
        public static final int IxvizoErrorCodeConnectTimeOutError = 903;
        public static final int IxvizoErrorCodeDeviceLoginError = 907;
        public static final int IxvizoErrorCodeBlePowerStateOff = 7001;
        public static final int IxvizoErrorCodeDeviceOverTime = 7002;
        public static final int IxvizoErrorCodeBleDisconnect = 1000;
    }

}
