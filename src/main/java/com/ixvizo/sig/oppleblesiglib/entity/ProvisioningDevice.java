/*
 * Records one device's provisioning. The Bluetooth device, UUID and unicast address come from the
 * constructor. autoUseNoOOB is an option read by ProvisioningController. The controller writes
 * results back: capabilities when they arrive, then the auth value, device key, key index, IV
 * index and flags through setProvisioned. Arrays are stored and returned by reference, without
 * copies.
 */
package com.ixvizo.sig.oppleblesiglib.entity;

import android.bluetooth.BluetoothDevice;

import com.ixvizo.sig.oppleblesiglib.core.provisioning.ProvisioningCapabilityPDU;
import com.ixvizo.sig.oppleblesiglib.util.ByteUtil;

/**
 * A device being provisioned over PB-GATT and what provisioning gave it: address, keys, IV index
 * and flags, capabilities.
 */
public class ProvisioningDevice {
    protected BluetoothDevice bluetoothDevice;
    protected byte[] deviceUUID;
    /**
     * The controller reads this when it builds the provisioning data and writes its low 16 bits
     * big-endian. A change must therefore come before the device's random arrives.
     */
    protected int unicastAddress;
    protected String mac;
    /**
     * When true, a device with static OOB is accepted and provisioned without it. The default
     * false makes that capability fail the run.
     */
    protected boolean autoUseNoOOB;
    protected byte supportFast;
    /**
     * authValue and deviceKey stay null until setProvisioned is called.
     */
    protected byte[] authValue;
    protected byte[] deviceKey;
    protected byte[] rootCert;
    protected int ivIndex;
    /**
     * Each flag is 0 or 1, taken by the controller from flag bits 1 and 0.
     */
    protected byte ivUpdateFlag;
    protected byte keyRefreshFlag;
    protected int networkKeyIndex;
    protected byte version;
    protected int isLowPower;
    protected ProvisioningCapabilityPDU deviceCapability;

    /**
     * Leaves every field at its default, for subclasses that set the fields themselves.
     */
    protected ProvisioningDevice() {
    }

    public ProvisioningDevice(BluetoothDevice bluetoothDevice, byte[] deviceUUID, int unicastAddress) {
        this.bluetoothDevice = bluetoothDevice;
        this.deviceUUID = deviceUUID;
        this.unicastAddress = unicastAddress;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public byte[] getDeviceUUID() {
        return deviceUUID;
    }

    public int getUnicastAddress() {
        return unicastAddress;
    }

    public void setUnicastAddress(int unicastAddress) {
        this.unicastAddress = unicastAddress;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public boolean isAutoUseNoOOB() {
        return autoUseNoOOB;
    }

    public void setAutoUseNoOOB(boolean autoUseNoOOB) {
        this.autoUseNoOOB = autoUseNoOOB;
    }

    public byte getSupportFast() {
        return supportFast;
    }

    public void setSupportFast(byte supportFast) {
        this.supportFast = supportFast;
    }

    public byte[] getAuthValue() {
        return authValue;
    }

    public byte[] getDeviceKey() {
        return deviceKey;
    }

    public byte[] getRootCert() {
        return rootCert;
    }

    public int getIvIndex() {
        return ivIndex;
    }

    public byte getIvUpdateFlag() {
        return ivUpdateFlag;
    }

    public byte getKeyRefreshFlag() {
        return keyRefreshFlag;
    }

    public int getNetworkKeyIndex() {
        return networkKeyIndex;
    }

    public byte getVersion() {
        return version;
    }

    public int getIsLowPower() {
        return isLowPower;
    }

    public ProvisioningCapabilityPDU getDeviceCapability() {
        return deviceCapability;
    }

    /** Filled by provisioning once the data has been sent. */
    public void setProvisioned(byte[] authValue, byte[] deviceKey, int networkKeyIndex, int ivIndex,
                               byte ivUpdateFlag, byte keyRefreshFlag) {
        this.authValue = authValue;
        this.deviceKey = deviceKey;
        this.networkKeyIndex = networkKeyIndex;
        this.ivIndex = ivIndex;
        this.ivUpdateFlag = ivUpdateFlag;
        this.keyRefreshFlag = keyRefreshFlag;
    }

    public void setDeviceCapability(ProvisioningCapabilityPDU deviceCapability) {
        this.deviceCapability = deviceCapability;
    }

    @Override
    public String toString() {
        // Shows identity and IV index but no key material.
        return getClass().getSimpleName() + "{mac=" + mac + ", uuid=" + ByteUtil.byteToHexTowStringNoBlank(deviceUUID)
                + ", address=" + unicastAddress + ", ivIndex=" + ivIndex + ", supportFast=" + supportFast + "}";
    }
}
