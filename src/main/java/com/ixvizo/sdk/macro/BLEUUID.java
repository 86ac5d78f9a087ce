package com.ixvizo.sdk.macro;

import java.util.UUID;

/**
 * GATT services and characteristics of a mesh bridge. The mesh, brief-scan, demo and OTA ones are
 * this SDK's own (base a9e5xxxx-…, after the mesh node type A9E5); device information and firmware
 * revision are the Bluetooth SIG ones. The BLE device stand-in serves the same values.
 */
public class BLEUUID {
    public static final UUID MESH_SERVICE_UUID = UUID.fromString("a9e50001-4d45-5348-8000-00805f9b34fb");
    public static final UUID SEND_DATA_UUID = UUID.fromString("a9e50002-4d45-5348-8000-00805f9b34fb");
    public static final UUID NOTIFY_DATA_UUID = UUID.fromString("a9e50003-4d45-5348-8000-00805f9b34fb");
    public static final UUID BRIEF_SERVICE_UUID = UUID.fromString("a9e50010-4d45-5348-8000-00805f9b34fb");
    public static final UUID BRIEF_SCAN_UUID = UUID.fromString("a9e50011-4d45-5348-8000-00805f9b34fb");
    public static final UUID LIGHT_DEMO_SERVICE_UUID = UUID.fromString("a9e50020-4d45-5348-8000-00805f9b34fb");
    public static final UUID LIGHT_DEMO_CHARA_UUID = UUID.fromString("a9e50021-4d45-5348-8000-00805f9b34fb");
    public static final UUID OTA_SERVICE_UUID = UUID.fromString("a9e50030-4d45-5348-8000-00805f9b34fb");
    public static final UUID OTA_DATA_UUID = UUID.fromString("a9e50031-4d45-5348-8000-00805f9b34fb");
    public static final UUID DEVICE_INFO_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
}
