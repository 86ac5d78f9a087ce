package com.ixvizo.sig.oppleblesiglib.foundation;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.ixvizo.sig.oppleblesiglib.core.message.MeshMessage;
import com.ixvizo.sig.oppleblesiglib.core.networking.ExtendBearerMode;
import com.ixvizo.sig.oppleblesiglib.entity.ProvisioningDevice;
import com.ixvizo.sig.oppleblesiglib.entity.RemoteProvisioningDevice;
import com.ixvizo.sig.oppleblesiglib.foundation.bluestate.BluetoothChangeListener;
import com.ixvizo.sig.oppleblesiglib.foundation.parameter.AutoConnectParameters;
import com.ixvizo.sig.oppleblesiglib.foundation.parameter.BindingParameters;
import com.ixvizo.sig.oppleblesiglib.foundation.parameter.ProvisioningParameters;
import com.ixvizo.sig.oppleblesiglib.foundation.parameter.ScanParameters;
import com.ixvizo.sig.oppleblesiglib.util.CommonUtil;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Entry point of the mesh stack. Results come back as events to the handler given at init.
 */
public class MeshService {
    /** Bearer hook: each Proxy PDU (type byte, payload) written to a node, before it is split for GATT. */
    public interface ProxyPduListener {
        void onProxyPdu(String mac, byte[] proxyPdu);
    }

    private static final MeshService INSTANCE = new MeshService();
    public final MeshController mController = new MeshController();

    public static MeshService getInstance() {
        return INSTANCE;
    }

    /** The message listener is served through OnlineStatusEvent by the event handler. */
    public void init(Context context, EventHandler eventHandler, HandReceiveMessageListener listener,
                     BluetoothChangeListener bluetoothChangeListener) {
        CommonUtil.init(context);
        mController.init(context, eventHandler, bluetoothChangeListener);
    }

    public void setupMeshNetwork(MeshConfiguration configuration) {
        mController.setupMeshNetwork(configuration);
    }

    public void checkBluetoothState() {
        mController.checkBluetoothState();
    }

    public void resetExtendBearerMode(ExtendBearerMode mode) {
        mController.setBearerMode(mode);
    }

    public void startScan(ScanParameters parameters) {
        mController.startScan(parameters, null);
    }

    /** Only the devices of these (colon) MACs are reported. */
    public void startScan(ScanParameters parameters, String[] macs) {
        mController.startScan(parameters, macs);
    }

    public void stopScan() {
        mController.stopScan();
    }

    public void idle(boolean disconnect) {
        mController.idle(disconnect);
    }

    public boolean sendMeshMessage(MeshMessage message) {
        return mController.sendMeshMessage(message);
    }

    /** The connected proxy's MAC (colon form), null when not logged in. */
    public String getCurDeviceMac() {
        return mController.getCurDeviceMac();
    }

    /** The connected proxy node's unicast address, 0 when not logged in. */
    public int getDirectConnectedNodeAddress() {
        return mController.getDirectConnectedNodeAddress();
    }

    public boolean isProxyLogin() {
        return mController.isProxyLogin();
    }

    public void connectRemoteAddress(String mac) {
        mController.connectRemoteAddress(mac);
    }

    public void connectBluetoothDevice(BluetoothDevice device) {
        mController.connectBluetoothDevice(device);
    }

    /** Connects to a node of these MACs (null entries skipped), or of this network when none is given. */
    public void autoConnect(AutoConnectParameters parameters, String[] macs) {
        mController.autoConnect(parameters, macs);
    }

    public void startProvisioning(ProvisioningParameters parameters) {
        mController.startProvisioning(parameters.getProvisioningDevice());
    }

    public void onProvisionFailed(ProvisioningDevice device, String desc) {
        mController.onProvisionFailed(device, desc);
    }

    public void startRemoteProvisioning(RemoteProvisioningDevice device) {
        mController.startRemoteProvisioning(device);
    }

    public void onRemoteProvisioningFailed(RemoteProvisioningDevice device) {
        mController.onProvisionFailed(device, "remote provisioning timeout");
    }

    public void startBinding(BindingParameters parameters) {
        mController.startBinding(parameters.getBindingDevice());
    }

    public void removeDevice(int unicastAddress) {
        mController.removeDevice(unicastAddress);
    }

    public boolean isBluetoothEnabled() {
        return mController.isBluetoothEnabled();
    }

    public void enableBluetooth() {
        mController.enableBluetooth();
    }

    /** Asks all nodes for their status; the reports come as OnlineStatusEvents. */
    public boolean getOnlineStatus() {
        return mController.getOnlineStatus();
    }

    public AtomicInteger getSequenceNumber() {
        return mController.mNetworkingController.getSequenceNumber();
    }

    public void setProxyPduListener(ProxyPduListener listener) {
        mController.setProxyPduListener(listener);
    }

    /** Bearer hook: a complete Proxy PDU (type byte, payload) from the connected node, as if notified over GATT. */
    public void onProxyPduReceived(byte[] proxyPdu) {
        mController.onProxyPduReceived(proxyPdu);
    }

    /** MACs auto-connect may also pick. */
    public void setFilterMacs(String[] macs) {
        mController.setFilterMacs(macs);
    }
}
