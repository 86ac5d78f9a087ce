package com.ixvizo.sig.oppleblesiglib.core;

import com.ixvizo.sig.oppleblesiglib.util.ByteUtil;

import java.util.Arrays;

/**
 * Mesh constants and advertising-data helpers.
 */
public final class MeshUtils {
    /** Mesh Provisioning Service (unprovisioned devices) and Mesh Proxy Service (nodes). */
    public static final int UUID_PROVISIONING_SERVICE = 0x1827;
    public static final int UUID_PROXY_SERVICE = 0x1828;
    private static final int AD_TYPE_SERVICE_DATA = 0x16;

    /** The maker's company id 0x0539 as the last two bytes of a vendor opcode (39 05). */
    public static final int VENDOR_ID_LE = 0x3905;

    public static final int ADDRESS_UNASSIGNED = 0x0000;
    public static final int ADDRESS_ALL_NODES = 0xFFFF;

    private MeshUtils() {
    }

    public static String byte16ArrayToString(byte[] data) {
        return ByteUtil.byteToHexTowStringNoBlank(data);
    }

    /**
     * The Service Data of the provisioning (true: Device UUID and OOB information) or proxy (false:
     * identification type and Network ID or hash) service, after its 16-bit UUID; null if absent.
     */
    public static byte[] getMeshServiceData(byte[] scanRecord, boolean provisioningService) {
        int uuid = provisioningService ? UUID_PROVISIONING_SERVICE : UUID_PROXY_SERVICE;
        int pos = 0;
        while (scanRecord != null && pos + 1 < scanRecord.length) {
            int len = scanRecord[pos] & 0xFF;
            if (len == 0 || pos + len >= scanRecord.length) break;
            int type = scanRecord[pos + 1] & 0xFF;
            if (type == AD_TYPE_SERVICE_DATA && len >= 3
                    && ((scanRecord[pos + 2] & 0xFF) | (scanRecord[pos + 3] & 0xFF) << 8) == uuid) {
                return Arrays.copyOfRange(scanRecord, pos + 4, pos + 1 + len);
            }
            pos += len + 1;
        }
        return null;
    }

    public static boolean isUnicastAddress(int address) {
        return address > 0 && address < 0x8000;
    }
}
