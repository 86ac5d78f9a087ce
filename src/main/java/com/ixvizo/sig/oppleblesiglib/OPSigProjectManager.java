/*
 * A single shared facade that forwards scanning, provisioning, messaging, grouping, Bluetooth and
 * connection calls to the OPSigService singleton. Its own logic lies in changeProject and
 * covertMeshConfiguration. changeProject parses project and device JSON, builds a
 * MeshConfiguration that merges stored IV index and sequence number with the incoming values, and
 * hands it to OPSigService with two callbacks. Those callbacks persist network state and report
 * JSON messages to a ChangeNetWorkListener. The last project JSON that was applied is kept in
 * netWorkInfo so the one-argument changeProject can apply it again with a new device list.
 */
package com.ixvizo.sig.oppleblesiglib;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixvizo.sig.oppleblesiglib.core.message.MeshMessage;
import com.ixvizo.sig.oppleblesiglib.foundation.HandReceiveMessageListener;
import com.ixvizo.sig.oppleblesiglib.foundation.MeshConfiguration;
import com.ixvizo.sig.oppleblesiglib.foundation.MeshService;
import com.ixvizo.sig.oppleblesiglib.foundation.bluestate.BluetoothChangeListener;
import com.ixvizo.sig.oppleblesiglib.opplebean.BridgeDevice;
import com.ixvizo.sig.oppleblesiglib.opplebean.ProjectInfo;
import com.ixvizo.sig.oppleblesiglib.util.ByteUtil;
import com.ixvizo.sig.oppleblesiglib.util.CommonUtil;
import com.ixvizo.sig.oppleblesiglib.util.JsonUtils;
import com.ixvizo.sig.oppleblesiglib.util.MeshLogger;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class OPSigProjectManager {

    /**
     * The proinfo JSON from the last three-argument changeProject call whose parse and
     * OPSigService hand-off finished without throwing. It stays null until then, and
     * changeProject(String) depends on it.
     */
    private String netWorkInfo = null;
    /**
     * Overwritten as soon as a project parses, even when a later step throws before the project is
     * applied.
     */
    private int projectCode = 0;

    /**
     * Private so that the eagerly created instance returned by getInstance is the only one.
     */
    private OPSigProjectManager(){

    }

    public void updateFilterMacs(){
    }

    /**
     * 设置下一个单播地址
     * @param nextAddress
     */
    public void setNextUnicastAddress(int nextAddress){
        OPSigService.getInstance().setNextAddress(nextAddress);
    }

    /**
     * 初始化
     * @param context
     */
    public void init(Context context, HandReceiveMessageListener messageListener, BluetoothChangeListener changeListener){
        OPSigService.getInstance().init(context,messageListener,changeListener);
    }

    /**
     * 扫描设备
     * @param callback
     */
    public void scanDevice(OnScanDeviceCallback callback){
        OPSigService.getInstance().scanDevice(callback);
    }


    /**
     * 提供设备入网
     * @param deviceList
     * @param proCallback
     * @throws Exception
     */
    public void provisioningDevice(List<BridgeDevice> deviceList, OnProvisionDeviceCallback proCallback) throws Exception {
        OPSigService.getInstance().provisioningDevice(deviceList, proCallback);
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        OPSigService.getInstance().stopScan();
    }

    /**
     * 切换当前网络
     *
     * @param meshConfiguration
     * @param updateMeshInfoCallBack
     */
    public void changeProject(MeshConfiguration meshConfiguration, UpdateMeshInfoCallBack updateMeshInfoCallBack) {
        // Passes a null device list and a null connect callback, so only the mesh-info callback is
        // wired for this path.
        OPSigService.getInstance().changeProject(meshConfiguration, null, updateMeshInfoCallBack, null);
    }

    /**
     * 切换当前网络
     */
    public void changeProject(String deviceList){
        // Replays the stored project JSON with the new device list but no listener, so results of
        // this call surface only through persisted state and logs.
        if(netWorkInfo!=null) {
            changeProject(netWorkInfo,deviceList,null);
        }else{
            MeshLogger.log("数据同步，信息异常");
        }
    }


    /**
     * A device-list parse failure is swallowed and leaves bridgeDevices null, so the project is
     * still applied, just without device keys. Any exception from the project parse through the
     * OPSigService call reaches the catch below and is reported as changeNetWork(false, message).
     */
    public void changeProject(String proinfo ,String deviceList, ChangeNetWorkListener changeListener){
        final ProjectInfo projectInfo;
        List<BridgeDevice> bridgeDevices=null;
        try {
            if(!TextUtils.isEmpty(deviceList)) {
                bridgeDevices = JSON.parseArray(deviceList, BridgeDevice.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
       try {
           projectInfo = JSON.parseObject(proinfo, ProjectInfo.class);
           // A null parse result makes this line throw a NullPointerException, which the catch
           // below turns into a failure report.
           projectCode = projectInfo.getProjectCode();

           // Can return null when the project has no network key, and that null is handed to
           // OPSigService unchanged.
           MeshConfiguration meshConfiguration = covertMeshConfiguration(projectInfo,bridgeDevices);


           OPSigService.getInstance().changeProject(meshConfiguration, bridgeDevices, new UpdateMeshInfoCallBack() {
               @Override
               public void onChangeMeshInfo(int sno, int ivIndex) {
                   Log.d("netlog-ble-onChangeMeshInfo","sno = "+sno +",ivIndex = "+ivIndex);
                   CommonUtil.saveCurrentNetWorkKey(projectInfo.getNetWorkKey());
                   CommonUtil.saveSequenceNumber(projectInfo.getNetWorkKey() + projectInfo.getLocalAddress(), sno);
                   CommonUtil.saveLocalAddress(projectInfo.getNetWorkKey() , projectInfo.getLocalAddress());
                   CommonUtil.saveIvIndex(projectInfo.getNetWorkKey() + projectInfo.getLocalAddress(), ivIndex);

                   JSONObject messageBody = new JSONObject();
                   messageBody.put("sno", sno);
                   messageBody.put("ivIndex", ivIndex);
                   messageBody.put("netWorkKey",projectInfo.getNetWorkKey());
                   messageBody.put("localAddress",projectInfo.getLocalAddress());
                   JSONObject jsobj = new JSONObject();
                   jsobj.put("MessageType", SET_NETWORK_MESH_SUCCESS);
                   // MessageBody is a JSON string nested inside the outer object rather than an
                   // object, so receivers must parse it a second time.
                   jsobj.put("MessageBody", JsonUtils.EntityToJsonByGson(messageBody));
                   MeshLogger.log("changeProject---11111-222222-",  sno +"---"+ivIndex +"111---"+proinfo );


                   if (changeListener != null) {
                       changeListener.changeNetWork(true, jsobj.toString());
                   }


               }
           }, new ConnectCallback() {
               @Override
               public void onConnectSuccess() {
                   CommonUtil.saveLocalAddress(projectInfo.getNetWorkKey() , projectInfo.getLocalAddress());
                   JSONObject messageBody = new JSONObject();
                   messageBody.put("netWorkKey",projectInfo.getNetWorkKey());
                   JSONObject jsobj = new JSONObject();
                   jsobj.put("MessageType", CONNECTED_NETWORK_SUCCESS);
                   jsobj.put("MessageBody", JsonUtils.EntityToJsonByGson(messageBody));
                   if (changeListener != null) {
                       changeListener.updateNetInfo(jsobj.toString());
                   }
               }
               @Override
               public void onConnectFail() {
               }

           });
           // Reached only when the hand-off did not throw, so a failed switch leaves the previous
           // project JSON in place.
           netWorkInfo = proinfo;
       } catch (Exception e) {
        e.printStackTrace();
       // e.getMessage() may be null, for example for a bare NullPointerException.
       if (changeListener != null) {
           changeListener.changeNetWork(false, e.getMessage());
       }

       }
    }





    /**
     * Value of MessageType sent through updateNetInfo after a connection succeeds.
     */
    private static final String CONNECTED_NETWORK_SUCCESS = "com.ixvizo.sig.connect.network.success";//连接网络成功
    /**
     * Value of MessageType sent through changeNetWork(true, ...) when OPSigService reports new
     * sequence and IV values.
     */
    private static final String SET_NETWORK_MESH_SUCCESS = "com.ixvizo.sig.set.network.success";// 切换网络成功

    /**
     * Despite its name, the String argument carries the whole JSON message on success, or the
     * exception message on failure.
     */
    public interface ChangeNetWorkListener {
        void changeNetWork(boolean isSuccess, String netWorkKey);

        void updateNetInfo(String netWorkKey);
    }




    /**
     * Mutates the given ProjectInfo when it lacks an app key. Returns null when the project or its
     * network key is null.
     */
    public MeshConfiguration covertMeshConfiguration(ProjectInfo projectInfo, List<BridgeDevice> deviceList) {
        if (projectInfo == null || projectInfo.getNetWorkKey() == null) return null;

        // Without an app key, the index fields are zeroed, the local address is forced to 1 and
        // the sequence number to 0, and the network key string is reused as the app key. Any
        // incoming values for these fields are discarded.
        if (projectInfo.getAppKey() == null) {
            // 兼容之前没设置appKey的情况
            projectInfo.setNetWorkIndex(0);//旧应用 Index = 0
            projectInfo.setAppKeyIndex(0);//旧应用 appKeyIndex = 0
            projectInfo.setIvIndex(0);//旧应用 ivIndex = 0
            projectInfo.setLocalAddress(0x01);
            projectInfo.setSno(0);
            projectInfo.setAppKey(projectInfo.getNetWorkKey());
        }

        MeshConfiguration meshConfiguration = new MeshConfiguration();
        meshConfiguration.networkKeyStr = projectInfo.getNetWorkKey();

        meshConfiguration.deviceKeyMap = new SparseArray<>();

        // Device keys are indexed by unicast address, and entries with a null or empty key are
        // skipped. SparseArray.put replaces earlier entries, so if two devices share an address
        // the later one wins.
        if(deviceList!=null&&deviceList.size()!=0) {
            for (BridgeDevice bridgeDevice : deviceList) {
                if (bridgeDevice == null || TextUtils.isEmpty(bridgeDevice.getDeviceKey())) {
                    continue;
                }
                byte[] deviceKey = ByteUtil.hexStringTo16Byte(bridgeDevice.getDeviceKey());
                meshConfiguration.deviceKeyMap.put(bridgeDevice.getUnicastAddress(), deviceKey);
            }
        }
        // Copies into a fixed 16-byte buffer: a shorter parse leaves zero bytes at the end and a
        // longer one is cut to 16.
        byte[] netWorkKey = new byte[16];
        byte[] parsedNetWorkKey = ByteUtil.hexStringTo16Byte(projectInfo.getNetWorkKey());
        System.arraycopy(parsedNetWorkKey, 0, netWorkKey, 0, parsedNetWorkKey.length > 16 ? 16 : parsedNetWorkKey.length);
        meshConfiguration.networkKeySource = netWorkKey;
        byte[] flag = new byte[4];
        System.arraycopy(netWorkKey, 0, flag, 0, flag.length);
        meshConfiguration.networkKey = netWorkKey;
        Log.d("network--1111-",ByteUtil.byteToHexTowStringNoBlank(meshConfiguration.networkKey));
        meshConfiguration.netKeyIndex = projectInfo.getNetWorkIndex();

        meshConfiguration.appKeyMap = new SparseArray<>();
        byte[] appKey = ByteUtil.hexStringTo16Byte(projectInfo.getAppKey());
        meshConfiguration.appKeyMap.put(projectInfo.getAppKeyIndex(), appKey);
        meshConfiguration.ivIndex = projectInfo.getIvIndex();
        // Keeps the larger of the stored and incoming IV index, persisting the incoming one only
        // when it is larger. For example, stored 3 and incoming 5 saves and uses 5, while stored 7
        // and incoming 5 uses 7.
        if (CommonUtil.getIvIndex(projectInfo.getNetWorkKey() + projectInfo.getLocalAddress()) < projectInfo.getIvIndex()) {
            CommonUtil.saveIvIndex(projectInfo.getNetWorkKey() + projectInfo.getLocalAddress(), projectInfo.getIvIndex());//若app的ivIndex大于本地，则更新本地
            meshConfiguration.ivIndex = projectInfo.getIvIndex();
        } else {
            meshConfiguration.ivIndex = CommonUtil.getIvIndex(projectInfo.getNetWorkKey() + projectInfo.getLocalAddress());//若app的ivIndex小于本地，则使用本地
        }
        meshConfiguration.localAddress = projectInfo.getLocalAddress();
        // Same rule as the IV index: stored 100 and incoming 40 configures 100, so the sequence
        // number never goes below what was stored for this key and address.
        if (CommonUtil.getSequenceNumber(projectInfo.getNetWorkKey() + projectInfo.getLocalAddress()) < projectInfo.getSno()) {
            CommonUtil.saveSequenceNumber(projectInfo.getNetWorkKey() + projectInfo.getLocalAddress(), projectInfo.getSno());//若app的Sno大于本地，则更新本地
            meshConfiguration.sequenceNumber = projectInfo.getSno();
        } else {//若app的Sno小于本地，则使用本地
            meshConfiguration.sequenceNumber = CommonUtil.getSequenceNumber(projectInfo.getNetWorkKey() + projectInfo.getLocalAddress());

        }
        Log.d("netlog-ble-","init sequenceNumber:"+meshConfiguration.sequenceNumber+",ivIndex:"+meshConfiguration.ivIndex);
        meshConfiguration.NextAddress = projectInfo.getNextAddress();

        return meshConfiguration;
    }




    /**
     * 设置分组
     * @param address
     * @param companyId
     * @param elementAddress
     * @param groupAddress
     */
    public void setGroup(int address, int companyId, int elementAddress, int groupAddress){
            // Forwards the target address, companyId, element address and group address unchanged
            // to OPSigService.
            OPSigService.getInstance().setGroup(address,companyId, elementAddress,groupAddress);
    }

    /**
     * 判断蓝牙是否打开
     * @return
     */
    public boolean bluetoothEnabled(){
        return OPSigService.getInstance().bluetoothEnabled();
    }

    /**
     * 打开蓝牙
     */
    public void  enEnableDBluetooth(){
        OPSigService.getInstance().enableBluetooth();
    }

    /**
     * 停止配网
     */
    public void stopProvision(){
        OPSigService.getInstance().stopProvision();
    }

    /**
     * 发送指令
     */
    public void sendMessage(MeshMessage meshMessage, SendMessageCallback messageCallback){
      OPSigService.getInstance().sendMessage(meshMessage,messageCallback);
    }

    /**
     * 获取当前连接的BridgeDevice
     * @return
     */
    public BridgeDevice getCurrentConnectBridge(){
        return OPSigService.getInstance().getCurrentConnectDevice();
    }


    /**
     * 断开连接
     */
    public void disConnect(){
        OPSigService.getInstance().disConnect();
    }

    /**
     * 获取sequenceNumber
     * @return
     */
    public AtomicInteger getSequenceNumber(){
        return OPSigService.getInstance().getSequenceNumber();
    }


    /**
     * 由网络密钥派生应用密钥：前8字节异或(i+0x55)，后8字节异或(i+0xCC)
     */
    public byte[] getAppkeyByNetWorkKey(byte[] netWorkKey){
        // The input must have at least 16 bytes, or the loops throw
        // ArrayIndexOutOfBoundsException. The mask grows with the index: byte 0 is XORed with
        // 0x55, and byte 8 with 8+0xCC = 0xD4. An all-0x00 input therefore yields 0x55 at index 0.
        byte[] appKeyBytes = new byte[16];
        for(int i =0;i<8;i++){
            appKeyBytes[i]=(byte)(netWorkKey[i]^(i+0x55));
        }
        for(int i =8;i<16;i++){
            appKeyBytes[i]=(byte)(netWorkKey[i]^(i+0xCC));
        }
        return appKeyBytes;
    }


    /**
     * 断开连接，更新设备列表并自动重连
     */
    public void setBridgeDevices(List<BridgeDevice> provisionedDevices){
        // Order matters: the link is dropped before the device list is replaced, and autoConnect
        // then runs against the new list.
        OPSigService.getInstance().disConnect();
        OPSigService.getInstance().setDevices(provisionedDevices);
        OPSigService.getInstance().autoConnect();

    }

    public void setProvisionedBridgeDevices(List<BridgeDevice> provisionedDevices){
        OPSigService.getInstance().setProvisionedBridgeDevices(provisionedDevices);
    }

    public void getOnlineStatus(){
        // Goes to MeshService rather than OPSigService, unlike the other forwarding methods here.
        MeshService.getInstance().getOnlineStatus();
    }

    public void onAutoConnect(){
    }

    /**
     * Turns a 12-character MAC into colon-separated pairs, e.g. "A1B2C3D4E5F6" becomes
     * "A1:B2:C3:D4:E5:F6". Any other length returns an empty string, and a null argument throws.
     */
    private String getMeshMac(String mac) {
        StringBuffer targetMac = new StringBuffer();
        if (mac.length() == 12) {
            targetMac.append(mac.substring(0, 2)).append(":")
                    .append(mac.substring(2, 4)).append(":")
                    .append(mac.substring(4, 6)).append(":")
                    .append(mac.substring(6, 8)).append(":")
                    .append(mac.substring(8, 10)).append(":")
                    .append(mac.substring(10, 12));
        }
        return targetMac.toString();
    }

    /**
     * Created when the class loads, so getInstance needs no locking and always returns this
     * object.
     */
    private static OPSigProjectManager instance = new OPSigProjectManager();


    public static OPSigProjectManager getInstance() {
        return instance;
    }
}
