/*
 * Turns raw BLE advertising records into ScanDevice objects, copies a ScanDevice into a
 * BridgeDevice, and finds devices by MAC or mesh MAC. The two converters read a few type bytes,
 * work out where each field sits, and keep only records whose company identifier matches, whose
 * RSSI is above -85 and, if filter arrays are given, whose class/sku pair is listed. The field
 * offsets and meshData are static fields that each converter overwrites on every call, so calls
 * made from different threads share and overwrite them. getNetworkId and getScanDeviceByMac tie a
 * provisioned device's stored net key text to a network key through Encipher.k3.
 */
package com.ixvizo.sig.oppleblesiglib.util;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.util.Log;

import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sig.oppleblesiglib.core.Encipher;
import com.ixvizo.sig.oppleblesiglib.core.MeshUtils;
import com.ixvizo.sig.oppleblesiglib.opplebean.BridgeDevice;
import com.ixvizo.sig.oppleblesiglib.opplebean.ScanDevice;

import java.util.List;

public class DeviceUtil {

    /**
     * The log tag is BridgeDevice's simple name, not this class's, so logs from here appear under
     * that name.
     */
    public static final String TAG = BridgeDevice.class.getSimpleName();

    /**
     * Compared case-insensitively with the hex text of the company identifier; "0539" and "3905"
     * hold the same two bytes in opposite order, so either byte order in the record passes.
     */
    public static final String CODE_COMPANY_IDENTIFIER_IXVIZO_TEMP = "0539";
    public static final String CODE_COMPANY_IDENTIFIER_IXVIZO = "FEDC";
    public static final String CODE_COMPANY_IDENTIFIER_IXVIZO_NEW = "3905";
    public final static String NODE_MESH_IXVIZO = "A9E5";

    public static final String CODE_COMPANY_IDENTIFIER_IXVIZO_SIG_PROVISIONED = "2818";
    public static final String NODE_SIG_MESH_IXVIZO = "A9E2";

    public static final String CODE_COMPANY_IDENTIFIER_IXVIZO_SIG_UPROVISIONG = "2718";

    private int pairTimes;

    public static ScanDevice covertUnprovisionedDevice(BluetoothDevice device, int rssi, byte[] scanRecord, short[] productClasses, short[] productSkus) {
        ScanDevice scanDevice = null;
        if (scanRecord != null && scanRecord.length > 0) {
            LogUtils.d(TAG, "coverDevice, 设备地址：" + device.getAddress() + "; 设备广播包：" + ByteUtil.byteToHexTowStringNoBlank(scanRecord));

            if (device.getAddress().equalsIgnoreCase("FF:7B:02:F8:F3:D9")) {
                Log.d("covertDevice--scanRecord-", device.getAddress() + "--" + ByteUtil.byteToHexStringNoBlank(scanRecord));
            }

            Log.d("covertDevice--scanRecord-", device.getAddress() + "--" + ByteUtil.byteToHexStringNoBlank(scanRecord));
            // With a leading Flags structure (length, type, value), byte 2 is the flags value;
            // only 0x05 or 0x06 goes on to parsing.
            int adType = ByteUtil.byteToInt(scanRecord[2]);
            if (adType == 0x06 || adType == 0x05) {
                int whiteAddressPos = 3;
                posMeshType = whiteAddressPos + 1;

                // Byte 4 picks the layout, and byte 3 gives a length that shifts every later
                // field.
                int meshType = ByteUtil.byteToInt(scanRecord[4]);
                int externMacLen = ByteUtil.byteToInt(scanRecord[whiteAddressPos]);

                // Defaults: a one-byte unicast address, and class five bytes after the pair status
                // byte; the SIG branch below changes both.
                int meshLen = 1;
                int shortLen = 2;

                boolean matched = false;
                int macOffset = 5;
                try {
                    boolean isPair = false;
                    meshData = 0;
                    // Other layouts hold the company identifier at externMacLen + 6, as the BLE scan
                    // reads mesh type 9.
                    posCompanyIdentifier = externMacLen + 6;
                    if (meshType == 3) {
                        meshData = ByteUtil.byte2ToInt(scanRecord, posMeshType + 1);
                        Log.d("BridgeDeviceUtil----", meshData + "");
                        if (meshData == 0x2718 || meshData == 0x2818) {
                            // Example: byte 3 = 3 and byte 7 = 17 gives 3 + 3 + 17 + 4 = 27. Then
                            // mesh node is at 29, MAC at 31, pair status at 37, class at 38
                            // (offset 1), sku at 40, unicast at 42 (two bytes) and version at 44.
                            posCompanyIdentifier = externMacLen + 3 + ByteUtil.byteToInt(scanRecord[externMacLen + 4]) + 4;
                            meshLen = 2;
                            macOffset = 1;
                        }
                    }
                    // Every later offset is counted from the company identifier. With the default
                    // layout and byte 3 = 0, these are 6, 8, 10, 16, 21, 23, 25 and 26.
                    posMeshNode = posCompanyIdentifier + 2;
                    posBlueMac = posCompanyIdentifier + 4;
                    posPairStatus = posCompanyIdentifier + 10;
                    posClass = posPairStatus + macOffset;
                    posSku = posClass + shortLen;
                    posShortId = posSku + shortLen;
                    posVersion = posShortId + meshLen;

                    short companyIdentifier = ByteUtil.byteToShort(scanRecord, posCompanyIdentifier);
                    ByteUtil.byteToShort(scanRecord, posMeshNode);
                    short cls = ByteUtil.byteToShort(scanRecord, posClass);
                    short sku = ByteUtil.byteToShort(scanRecord, posSku);
                    // With meshLen 2 the unicast address is read as two bytes; otherwise it is a
                    // single byte.
                    int unicastAddress = meshLen == 0x02 ? ByteUtil.byte2ToInt(scanRecord, posShortId) : ByteUtil.byteToInt(scanRecord[posShortId]);
                    short version = ByteUtil.byteToShort(scanRecord, posVersion);
                    // The RSSI check is strict, so -85 itself is rejected.
                    if ((ByteUtil.byteToHexTowStringNoBlank(ByteUtil.shortToByte(companyIdentifier)).equalsIgnoreCase(CODE_COMPANY_IDENTIFIER_IXVIZO_TEMP) || ByteUtil.byteToHexTowStringNoBlank(ByteUtil.shortToByte(companyIdentifier)).equalsIgnoreCase(CODE_COMPANY_IDENTIFIER_IXVIZO_NEW)) && rssi > -85) {
                        // Filtering happens only when both arrays are non-null; a pair matches on
                        // the same index in both. If productSkus is shorter, the lookup throws,
                        // the catch runs, and null is returned because scanDevice is not yet set.
                        if (productClasses != null && productSkus != null) {
                            matched = false;
                            for (int i = 0; i < productClasses.length; i++) {
                                if (cls == productClasses[i] && sku == productSkus[i]) {
                                    matched = true;
                                    break;
                                }
                            }
                            //如果结构、型号没有配置，则不能配置这个
                            if (!matched) {
                                return null;
                            }
                        }

                        scanDevice = new ScanDevice();
                        scanDevice.setBluetoothDevice(device);

                        Log.d("covertDevice--serviceData----11--:", ByteUtil.byteToHexTowStringNoBlank(scanRecord));
                        byte[] serviceData = MeshUtils.getMeshServiceData(scanRecord, true);
                        Log.d("covertDevice--serviceData----:", device.getAddress() + "-----" + ByteUtil.byteToHexTowStringNoBlank(serviceData));
                        if (serviceData != null && serviceData.length != 0) {
                            // The copy always takes 16 bytes. Service data shorter than that
                            // throws, and the caught exception returns the device with only its
                            // BluetoothDevice set.
                            byte[] uuid = new byte[16];
                            int uuidLen = 16;
                            System.arraycopy(serviceData, 0, uuid, 0, Math.min(uuidLen, 16));
                            Log.d("`covertDevice---serviceData---1---`:", ByteUtil.byteToHexTowStringNoBlank(uuid));
                            scanDevice.setDeviceUUID(ByteUtil.byteToHexTowStringNoBlank(uuid));

                            // Bit 0 of UUID byte 14 becomes supportFast, so the value is always 0
                            // or 1.
                            byte supportFast = (byte) (uuid[14] & 0x0001);
                            scanDevice.setSupportFast(supportFast);
                        }

                        // Only a 0x2818 record is marked as paired and has its net key read. That
                        // key's first hex byte sets isLower (1 unless it is "00"), and
                        // getScanDeviceByMac later drops those two characters when comparing.
                        if (meshData == 0x2818) {
                            isPair = true;

                            byte[] netkey = ByteUtil.byteCopy(scanRecord, posMeshType + 7, posMeshType + 15);
                            String netKeyHex = ByteUtil.byteToHexStringNoBlank(netkey);
                            Log.d("covertDevice netKey:", netKeyHex);

                            scanDevice.isLower = !netKeyHex.startsWith("00") ? 1 : 0;

                            scanDevice.setNetKey(netKeyHex);
                        }

                        byte[] macBytes = new byte[6];
                        // The six MAC bytes at posBlueMac are written as hex with their order
                        // swapped, in upper case, and that string is what the dedup and lookup
                        // methods compare.
                        System.arraycopy(scanRecord, posBlueMac, macBytes, 0, macBytes.length);
                        Log.d("covertDevice---serviceData---1222---:", "convertDevice---" + ByteUtil.byteToHexTowStringNoBlankSwap(macBytes).toUpperCase());
                        scanDevice.setMac(ByteUtil.byteToHexTowStringNoBlankSwap(macBytes).toUpperCase());

                        scanDevice.setRssi(rssi);
                        scanDevice.setCls(cls);
                        scanDevice.setSku(sku);
                        scanDevice.setUnicastAddress(unicastAddress);
                        Log.d("covertDevice----serviceData---meshType---:", "convertDevice---" + Integer.toHexString(meshType));
                        // Mesh type 3 is set only for the two SIG values; any other record keeps
                        // ScanDevice's default mesh type.
                        if (meshType == 0x03 && (meshData == 0x2718 || meshData == 0x2818)) {
                            scanDevice.setMeshType(3);
                        }

                        scanDevice.setPair(isPair);
                        scanDevice.setFirmVersion(version);
                        // Example: cls 0x12 and sku 0x345 give "0x00120345".
                        scanDevice.setClassSku("0x" + getClassSkuBy(cls, sku).toUpperCase());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("convertDevice exception--", e.getMessage());
                }
            }
        }
        Log.d("covertDevice---serviceData---finish---:", "convertDevice---" + scanDevice);
        return scanDevice;
    }

    // Last parsed mesh data and field offsets within the advertising record
    private static int meshData;

    private static int posSku = 0;

    private static int posClass = 0;

    private static int posShortId = 0;

    private static int posBlueMac = 0;

    private static int posVersion = 0;

    private static int posMeshType = 0;

    private static int posMeshNode = 0;

    private static int posPairStatus = 0;

    private static int posCompanyIdentifier = 0;

    /**
     * Handles only records with byte 4 = 3 and 0x2818 at byte 5, using fixed offsets: company
     * identifier at 22, MAC at 26, class at 34, sku at 36 and a two-byte unicast address at 38.
     * Unlike the unprovisioned parser it sets no UUID, net key, version or isLower, and it leaves
     * the static meshData unchanged for other mesh types.
     */
    public static ScanDevice covertProvisionedDevice(BluetoothDevice device, int rssi, byte[] scanRecord, short[] productClasses, short[] productSkus) {
        ScanDevice scanDevice = null;
        if (scanRecord != null && scanRecord.length > 0) {
            LogUtils.d(TAG, "coverDevice, 设备地址：" + device.getAddress() + "; 设备广播包：" + ByteUtil.byteToHexTowStringNoBlank(scanRecord));
            int adType = ByteUtil.byteToInt(scanRecord[2]);
            if (adType == 0x06 || adType == 0x05) {
                int whiteAddressPos = 3;
                posMeshType = whiteAddressPos + 1;

                int meshType = ByteUtil.byteToInt(scanRecord[4]);
                if (meshType == 0x03) {
                    try {
                        meshData = ByteUtil.byte2ToInt(scanRecord, posMeshType + 1);
                        Log.d("BridgeDeviceUtil----", meshData + "");
                        if (meshData == 0x2818) {
                            int index = 22;

                            short companyIdentifier = ByteUtil.byteToShort(scanRecord, index);
                            short cls = ByteUtil.byteToShort(scanRecord, index + 4 + 8);
                            short sku = ByteUtil.byteToShort(scanRecord, index + 4 + 10);
                            int unicastAddress = ByteUtil.byte2ToInt(scanRecord, index + 4 + 12);

                            if ((ByteUtil.byteToHexTowStringNoBlank(ByteUtil.shortToByte(companyIdentifier)).equalsIgnoreCase(CODE_COMPANY_IDENTIFIER_IXVIZO_TEMP) || ByteUtil.byteToHexTowStringNoBlank(ByteUtil.shortToByte(companyIdentifier)).equalsIgnoreCase(CODE_COMPANY_IDENTIFIER_IXVIZO_NEW)) && rssi > -85) {
                                if (productClasses != null && productSkus != null) {
                                    boolean matched = false;
                                    for (int i = 0; i < productClasses.length; i++) {
                                        if (cls == productClasses[i] && sku == productSkus[i]) {
                                            matched = true;
                                            break;
                                        }
                                    }
                                    //如果结构、型号没有配置，则不能配置这个
                                    if (!matched) {
                                        return null;
                                    }
                                }
                                scanDevice = new ScanDevice();
                                scanDevice.setBluetoothDevice(device);

                                byte[] macBytes = new byte[6];
                                System.arraycopy(scanRecord, 26, macBytes, 0, macBytes.length);
                                scanDevice.setMac(ByteUtil.byteToHexTowStringNoBlankSwap(macBytes).toUpperCase());

                                scanDevice.setRssi(rssi);
                                scanDevice.setCls(cls);
                                scanDevice.setSku(sku);
                                scanDevice.setUnicastAddress(unicastAddress);
                                scanDevice.setMeshType(3);
                                scanDevice.setPair(true);
                                scanDevice.setClassSku("0x" + getClassSkuBy(cls, sku).toUpperCase());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("convertDevice exception--", e.getMessage());
                    }
                }
            }
        }
        Log.d("covertDevice---serviceData---finish---:", "convertDevice---" + scanDevice);
        return scanDevice;
    }

    /**
     * Removes duplicates by case-insensitive MAC. It returns true only when the device is added.
     * For an existing MAC the list entry is kept, and it takes the newer RSSI and server address
     * only if the new signal is stronger (for example, -70 becomes -60, but -60 stays when -70
     * arrives). A null MAC on either side throws.
     */
    public static boolean addDeviceToScanDeviceList(List<ScanDevice> deviceList, ScanDevice device) {
        if (deviceList.size() == 0) {
            deviceList.add(device);
            return true;
        } else {
            for (ScanDevice dev : deviceList) {
                if (dev.getMac().equalsIgnoreCase(device.getMac())) {
                    if (dev.getRssi() < device.getRssi()) {
                        dev.setRssi(device.getRssi());
                        dev.setServerAddress(device.getServerAddress());
                    }
                    return false;
                }
            }
            deviceList.add(device);
            return true;
        }
    }

    /**
     * Each id becomes hex with no sign handling, so a negative short such as (short) 0x8001 turns
     * into "ffff8001" and the result is longer than eight characters.
     */
    public static String getClassSkuBy(int classID, int modelId) {
        StringBuffer classSku = new StringBuffer();
        String sClass = Integer.toHexString(classID);
        String sModelId = Integer.toHexString(modelId);
        classSku.append(formatFourLength(sClass));
        classSku.append(formatFourLength(sModelId));
        return classSku.toString();
    }

    /**
     * Adds zeros on the left up to four characters ("abc" gives "0abc"); longer strings are
     * returned unchanged.
     */
    public static String formatFourLength(String value) {
        StringBuilder builder = new StringBuilder();
        if (value.length() < 4) {
            for (int i = 0; i < (4 - value.length()); i++) {
                builder.append("0");
            }
        }
        builder.append(value);
        return builder.toString();
    }

    //获取opple细类型
    public static String getIxvizoCid(byte[] adv_data, int offset, int cidLen) {
        byte[] cidBytes = getData(adv_data, offset, cidLen);
        return "0X" + ByteUtil.byteToHexTowStringNoBlank(cidBytes);
    }

    /**
     * Copies len bytes starting at offset and passes them through ByteUtil.swap. If offset + len
     * goes past the end of the array, it throws.
     */
    private static byte[] getData(byte[] adv_data, int offset, int len) {
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            data[i] = adv_data[i + offset];
        }
        data = ByteUtil.swap(data);
        return data;
    }

    //获取设备版本
    public static int getDeviceVersion(byte[] adv_data, int offset, int cidLen) {
        // Reads a short at index 0 of the swapped bytes and widens it to int, so values from
        // 0x8000 up come back negative.
        return ByteUtil.byteToShort(getData(adv_data, offset, cidLen), 0);
    }

    //获取productID
    public static int getProductID(byte[] adv_data, int offset, int cidLen) {
        return 0;
    }

    //特征字
    public static int getFeatures(byte[] adv_data, int offset, int cidLen) {
        return ByteUtil.byteToShort(getData(adv_data, offset, cidLen), 0);
    }

    /**
     * Decoded the same way as getDeviceVersion and getFeatures.
     */
    public static int getModels(byte[] adv_data, int offset, int cidLen) {
        return ByteUtil.byteToShort(getData(adv_data, offset, cidLen), 0);
    }

    /**
     * Copies each string only when it is non-empty, class and sku only when non-zero, and models
     * only when non-null; anything else keeps BridgeDevice's default. Exceptions are logged and
     * the partly filled object is returned, so a null device gives back a blank BridgeDevice.
     */
    public static BridgeDevice getBridgeDevice(ScanDevice device) {
        BridgeDevice bridgeDevice = new BridgeDevice();
        try {
            if (!TextUtils.isEmpty(device.getClassSku())) {
                bridgeDevice.setClassSku(device.getClassSku());
            }
            if (device.getSku() != 0) {
                bridgeDevice.setSku(device.getSku());
            }
            if (device.getCls() != 0) {
                bridgeDevice.setCls(device.getCls());
            }
            bridgeDevice.setWindow(device.isWindow());
            bridgeDevice.setFireWareLength(device.getFireWareLength());
            bridgeDevice.setOtaRetryTimes(device.getOtaRetryTimes());
            bridgeDevice.setPair(device.isPair());
            bridgeDevice.setBroadGetCount(device.getBroadGetCount());
            bridgeDevice.setFirstBroadGetTime(device.getFirstBroadGetTime());
            bridgeDevice.setFirmVersion(device.getFirmVersion());
            bridgeDevice.setIxvizo(device.isIxvizo());
            bridgeDevice.setReProvisioningCnt(device.getReProvisioningCnt());
            bridgeDevice.setReConnectCnt(device.getReConnectCnt());
            if (!TextUtils.isEmpty(device.getNetKey())) {
                bridgeDevice.setNetKey(device.getNetKey());
            }
            bridgeDevice.setUnicastAddress(device.getUnicastAddress());
            bridgeDevice.setServerAddress(device.getServerAddress());
            bridgeDevice.setNetWorkKeyIndex(device.getNetWorkKeyIndex());
            bridgeDevice.setIvUpdateFlag(device.getIvUpdateFlag());
            bridgeDevice.setKeyRefreshFlag(device.getKeyRefreshFlag());
            bridgeDevice.setIvIndex(device.getIvIndex());
            if (!TextUtils.isEmpty(device.getAuthValue())) {
                bridgeDevice.setAuthValue(device.getAuthValue());
            }
            if (!TextUtils.isEmpty(device.getDeviceKey())) {
                bridgeDevice.setDeviceKey(device.getDeviceKey());
            }
            if (!TextUtils.isEmpty(device.getRootCert())) {
                bridgeDevice.setRootCert(device.getRootCert());
            }
            if (!TextUtils.isEmpty(device.getDeviceUUID())) {
                bridgeDevice.setDeviceUUID(device.getDeviceUUID());
            }
            if (!TextUtils.isEmpty(device.getMac())) {
                bridgeDevice.setMac(device.getMac());
            }
            bridgeDevice.setRssi(device.getRssi());
            bridgeDevice.setProvisionStatus(device.getProvisionStatus());
            bridgeDevice.setSupportFast(device.getSupportFast());
            bridgeDevice.setMeshType(device.getMeshType());
            if (device.getModels() != null) {
                bridgeDevice.setModels(device.getModels());
            }
            bridgeDevice.setIsLowPower(device.isLower);

            bridgeDevice.setAppKeyIndex(device.getAppKeyIndex());

            bridgeDevice.setElementCount(device.getElementCount());

            if (!TextUtils.isEmpty(device.getShowMac())) {
                bridgeDevice.setShowMac(device.getShowMac());
            }
        } catch (Exception e) {
            LogUtils.d("getBridgeDevice 异常：", e.getMessage());
        }
        return bridgeDevice;
    }

    /**
     * Returns the first entry whose mesh MAC matches, ignoring case, or null if none does. A null
     * list or a null mesh MAC on a scan entry throws.
     */
    public static ScanDevice getScanDeviceByBridgeDevice(List<ScanDevice> list, BridgeDevice bridgeDevice) {
        for (ScanDevice device : list) {
            if (device.getMeshMac().equalsIgnoreCase(bridgeDevice.getMeshMac())) {
                return device;
            }
        }
        return null;
    }

    /**
     * The parsed key is placed in a 16-byte buffer, so a shorter key is padded with zeros on the
     * right and a longer one is cut to 16 bytes before Encipher.k3 runs.
     */
    public static String getNetworkId(String networkKey) {
        byte[] networkKeyBytes = new byte[16];
        byte[] keyByte = ByteUtil.hexStringTo16Byte(networkKey);
        System.arraycopy(keyByte, 0, networkKeyBytes, 0, Math.min(keyByte.length, networkKeyBytes.length));
        byte[] networkID = Encipher.k3(networkKeyBytes);
        return ByteUtil.byteToHexStringNoBlank(networkID);
    }

    /**
     * A device is returned only if its MAC matches and its stored net key, minus its first two hex
     * characters, equals the network ID hex; for example, stored "01AB…" is compared as "AB…". The
     * comparison is case-sensitive, and both sides come from byteToHexStringNoBlank. The network
     * ID is computed only for entries whose MAC matches.
     */
    public static ScanDevice getScanDeviceByMac(String networkKey, List<ScanDevice> list, String mac) {
        if (list == null || list.size() == 0) {
            return null;
        }
        for (ScanDevice device : list) {
            if (device.getMac().equalsIgnoreCase(mac)) {
                String networkIdHex = getNetworkId(networkKey);
                if (!TextUtils.isEmpty(networkIdHex) && !TextUtils.isEmpty(device.getNetKey())) {
                    String saveNetKeyHex = device.getNetKey().substring(2, device.getNetKey().length());
                    if (networkIdHex.equals(saveNetKeyHex)) {
                        return device;
                    }
                }
            }
        }
        return null;
    }
}
