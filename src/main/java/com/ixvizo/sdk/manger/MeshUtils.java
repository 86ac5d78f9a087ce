package com.ixvizo.sdk.manger;

/**
 * Reads the mesh service data of an advertisement.
 */
public class MeshUtils {
    private static final int TYPE_SERVICE_DATA_16 = 0x16;
    private static final int UUID_MESH_PROVISIONING = 0x1827;
    private static final int UUID_MESH_PROXY = 0x1828;

    /**
     * The Service Data payload after the 16-bit UUID of the mesh provisioning service (true: device
     * UUID and OOB info) or proxy service (false), or null when the record has none.
     */
    public static byte[] getMeshServiceData(byte[] scanRecord, boolean provisioningService) {
        int wanted = provisioningService ? UUID_MESH_PROVISIONING : UUID_MESH_PROXY;
        int i = 0;
        while (scanRecord != null && i < scanRecord.length) {
            int len = scanRecord[i] & 0xFF;
            if (len == 0 || i + 1 + len > scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            if (type == TYPE_SERVICE_DATA_16 && len >= 3) {
                int uuid = (scanRecord[i + 2] & 0xFF) | ((scanRecord[i + 3] & 0xFF) << 8);
                if (uuid == wanted) {
                    byte[] data = new byte[len - 3];
                    System.arraycopy(scanRecord, i + 4, data, 0, data.length);
                    return data;
                }
            }
            i += len + 1;
        }
        return null;
    }
}
