/*
 * Describes a device reached through another node's remote provisioning server. It keeps the RSSI
 * and server address fixed at construction and stores the UUID in the inherited field, which
 * getUuid returns.
 */
package com.ixvizo.sig.oppleblesiglib.entity;

/**
 * A device provisioned through a node's Remote Provisioning Server (PB-Remote) at serverAddress.
 */
public class RemoteProvisioningDevice extends ProvisioningDevice {
    private final byte rssi;
    private final int serverAddress;
    private byte isRemoterProvision;

    /**
     * Uses the protected no-arg super constructor, so the Bluetooth device stays null and the
     * unicast address stays 0.
     */
    public RemoteProvisioningDevice(byte rssi, byte[] uuid, int serverAddress) {
        this.rssi = rssi;
        this.deviceUUID = uuid;
        this.serverAddress = serverAddress;
    }

    public byte[] getUuid() {
        return deviceUUID;
    }

    public byte getRssi() {
        return rssi;
    }

    public int getServerAddress() {
        return serverAddress;
    }

    public void setIsRemoterProvision(byte isRemoterProvision) {
        this.isRemoterProvision = isRemoterProvision;
    }
}
