/*
 * Keeps the firmware-upgrade bookkeeping for the SDK as a single shared instance. Cloud and local
 * version numbers and firmware download addresses are kept in maps keyed by a class/SKU string
 * plus a source type. The source-type lists, upgrade checks and per-SKU firmware states are all
 * derived by parsing those keys and comparing them against each device's reported versions.
 * getSkuAllFirmWareState merges the SKU capability table from SKUUtil with the cloud source types
 * and the current OTA candidate list, and most query methods call back into it or into
 * getAllSourceType. The fields for the current class, SKU, source type, firmware bytes and
 * progress hold the state of one upgrade at a time, which the delayed check in checkOTABegin
 * reads.
 */
package com.ixvizo.sdk.manger;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.entity.VersionEntity;
import com.ixvizo.sdk.model.SkuInfo;
import com.ixvizo.sdk.model.SourceTypeVersion;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SKUUtil;
import com.ixvizo.sdk.util.SPUtils;
import com.ixvizo.sdk.util.business.ListUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class OTAMaganer {
    /**
     * Upgrade type codes; checkOTAType falls back to 1, the same value as TYPE_OTA_GATT, whenever
     * the capability table gives no answer.
     */
    public static final int TYPE_OTA_AP = 4;
    public static final int TYPE_OTA_GATT = 1;
    public static final int TYPE_OTA_MESH = 2;
    /**
     * Lazily created by getInstance and shared by every caller.
     */
    private static volatile OTAMaganer otaMaganer = null;
    private short curCls;
    private byte[] curFireWare;
    /**
     * Progress of the running upgrade; checkOTABegin treats exactly 0 as not yet started.
     */
    private int curPorgress;
    private short curSku;
    private short curSourceType;
    /**
     * Holds both cloud and local version numbers, told apart only by the "cloud" or "local" prefix
     * of the key; getAllSourceType reads only the cloud keys.
     */
    private Map<String, Integer> skuCloudVersionMap = new HashMap();
    /**
     * Firmware addresses, keyed by the class/SKU string plus source type with no prefix.
     */
    private Map<String, String> skuFirmAddressMap = new HashMap();
    /**
     * Built once when the instance is constructed, so the application instance must already exist
     * before the first getInstance call.
     */
    private final String otaPath = BLEApplication.getInstance().getApplicationContext().getFilesDir().getPath() + "/EuBLE";

    /**
     * Double-checked creation: the unsynchronized first test avoids locking once the instance
     * exists, and the second test inside the lock stops two threads from both constructing one.
     */
    public static OTAMaganer getInstance() {
        if (otaMaganer == null) {
            synchronized (OTAMaganer.class) {
                if (otaMaganer == null) {
                    otaMaganer = new OTAMaganer();
                }
            }
        }
        return otaMaganer;
    }

    public void setSkuCloudVersion(short sclass, short sku, int sourcetype, int version) {
        // Key layout is "cloud" + class/SKU string + "sourceType" + decimal source type;
        // getAllSourceType relies on this exact layout when it cuts keys apart, so both must
        // change together.
        String key = "cloud" + SKUUtil.getStringClassSKu(sclass, sku) + "sourceType" + sourcetype;
        LogUtils.d("Jas", "key:" + key + " version:" + version);
        skuCloudVersionMap.put(key, version);
    }

    /**
     * Returns 0 for a type never set, so a missing cloud version never compares as newer than any
     * non-negative local version.
     */
    public int getSkuCloudVersion(short sclass, short sku, int sourcetype) {
        String key = "cloud" + SKUUtil.getStringClassSKu(sclass, sku) + "sourceType" + sourcetype;
        if (skuCloudVersionMap.containsKey(key)) {
            return skuCloudVersionMap.get(key);
        }
        return 0;
    }

    public void setSkuLocalVersion(short sclass, short sku, short sourcetype, int version) {
        String key = "local" + SKUUtil.getStringClassSKu(sclass, sku) + "sourceType" + sourcetype;
        // Stored in the same map as cloud versions; the "local" prefix keeps these keys out of the
        // cloud-only scans in getAllSourceType.
        skuCloudVersionMap.put(key, version);
    }

    public int getSkuLocalVersion(short sclass, short sku, short sourcetype) {
        String key = "local" + SKUUtil.getStringClassSKu(sclass, sku) + "sourceType" + sourcetype;
        if (skuCloudVersionMap.containsKey(key)) {
            return skuCloudVersionMap.get(key);
        }
        return 0;
    }

    public void setSkuFirmAddress(short curCls, short curSku, int sourcetype, String address) {
        String key = SKUUtil.getStringClassSKu(curCls, curSku) + "sourceType" + sourcetype;
        skuFirmAddressMap.put(key, address);
    }

    /**
     * Returns an empty string, not null, when no address was stored for this class, SKU and source
     * type.
     */
    public String getSkuFirmAddress(short curCls, short curSku, int sourcetype) {
        String key = SKUUtil.getStringClassSKu(curCls, curSku) + "sourceType" + sourcetype;
        if (skuFirmAddressMap.containsKey(key)) {
            return skuFirmAddressMap.get(key);
        }
        return "";
    }

    /**
     * Starts a thread that waits 300000 ms (five minutes) and then reports failure code 901 to the
     * top GATT callback. It does so only if the upgrade progress is still exactly 0 and the
     * business manager is in business 11 with target 10. Any non-zero progress, including -1, ends
     * the thread silently; an interrupt only logs, and the check then runs at once.
     */
    public void checkOTABegin() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(300000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (OTAMaganer.this.getCurPorgress() != 0 || OTAMaganer.this.getCurPorgress() == -1) {
                    return;
                }
                if (BusinessManager.getInstance().getCurrentBusiness() == BusinessManager.BUSINESS_OTA_BEGIN_MESH_OTA && BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_MESH_OTA) {
                    if (OPGATTAdapter.getInstance().getTopCallBack() != null && OPGATTAdapter.getInstance().isAllowCallBack()) {
                        // Only fired when a top callback is registered and callbacks are currently
                        // allowed, so otherwise no failure is reported.
                        OPGATTAdapter.getInstance().getTopCallBack().onFail(901, null, null);
                    }
                }
            }
        }).start();
    }

    /**
     * Looks up the capability entry for this class, SKU and source type and returns the upgrade
     * type of the first firmware in its upgrade list with a matching source type; an empty lookup,
     * a null first entry or no matching firmware all yield 1.
     */
    public int checkOTAType(short sclass, short sku, short sourceType) {
        List<SkuInfo> skuInfoList = SKUUtil.getSkuInfo(sclass, sku, sourceType);
        if (ListUtil.isEmpty(skuInfoList)) {
            return 1;
        }
        SkuInfo skuInfo = skuInfoList.get(0);
        if (skuInfo == null) {
            return 1;
        }
        for (int i = 0; i < skuInfo.getUpgradeList().size(); i++) {
            SkuInfo.FirmWare firmWare = skuInfo.getUpgradeList().get(i);
            if (firmWare.getSourceType() == sourceType) {
                return firmWare.getUpgradeType();
            }
        }
        return 1;
    }

    /**
     * Collects every source type that has a cloud version for this class and SKU by parsing the
     * cloud keys, and returns them sorted by ListUtil; local-version keys are skipped by the
     * prefix test.
     */
    public List<Short> getAllSourceType(short sclass, short sku) {
        List<Short> sourtceList = new ArrayList<>();
        String skuStr = SKUUtil.getStringClassSKu(sclass, sku);
        LogUtils.d("jas", "getAllSourceType_当前的key:" + skuStr);
        for (String key : skuCloudVersionMap.keySet()) {
            if (key.startsWith("cloud")) {
                int sourceTypeIndx = key.indexOf("sourceType");
                // Index 5 skips the five characters of "cloud" and the cut stops at "sourceType",
                // leaving the class/SKU string; adding 10, the length of "sourceType", further
                // down leaves the decimal source type. For a key "cloud"+S+"sourceType3" this
                // gives S and 3.
                String hexSkuInSkuCloudKey = key.substring(5, sourceTypeIndx);
                if (hexSkuInSkuCloudKey.equals(skuStr)) {
                    LogUtils.d("jas", "getAllSourceType_hexSkuInSkuCloudKey:" + hexSkuInSkuCloudKey + "是否包含：" + true);
                    sourtceList.add(Short.valueOf(key.substring(sourceTypeIndx + 10)));
                }
            }
        }
        List<Short> sortedSourceList = ListUtil.sortSourceListBySourceType(sourtceList);
        LogUtils.d("Jasota", "按sku获取 " + SKUUtil.getStringClassSKu(sclass, sku) + " 固件数量：" + sortedSourceList.size());
        return sortedSourceList;
    }

    /**
     * Keeps only those cloud source types this device also reports in its own source-type version
     * map, one entry per cloud key, so a type known only locally or only in the cloud is left out.
     */
    public List<Short> getAllSourceType(BaseControlDevice baseControlDevice) {
        List<Short> sourceTypeList = new ArrayList<>();
        String skuStr = SKUUtil.getStringClassSKu(baseControlDevice.getProductClass(), baseControlDevice.getProductSku());
        LogUtils.d("jas", "当前的skustr:" + skuStr);
        for (Entry<String, Integer> next : skuCloudVersionMap.entrySet()) {
            String key = next.getKey();
            if (key.startsWith("cloud")) {
                int sourceTypeIndx = key.indexOf("sourceType");
                if (key.substring(5, sourceTypeIndx).equals(skuStr)) {
                    String cloudSourceType = key.substring(sourceTypeIndx + 10);
                    LogUtils.d("jas", "云端sourceType:" + cloudSourceType);
                    Map<Integer, SourceTypeVersion> deviceSourceType = baseControlDevice.getSourceTypeVersionMap();
                    LogUtils.d("jas", "本地deviceSourceType的数目:" + deviceSourceType.size());
                    Iterator<Entry<Integer, SourceTypeVersion>> localIterator = deviceSourceType.entrySet().iterator();
                    while (true) {
                        if (!localIterator.hasNext()) {
                            break;
                        }
                        int localSourceType = localIterator.next().getValue().getSourceType();
                        LogUtils.d("jas", "本地deviceSourceType:" + localSourceType);
                        if (localSourceType == Integer.valueOf(cloudSourceType).intValue()) {
                            sourceTypeList.add(Short.valueOf(cloudSourceType));
                            break;
                        }
                    }
                }
            }
        }
        // Devices whose overall version is below 4266 also get source type 0 added, whether or not
        // the cloud lists it.
        if (baseControlDevice.getVersion() < 4266) {
            sourceTypeList.add(Short.valueOf((short) 0));
        }
        return ListUtil.sortSourceListBySourceType(sourceTypeList);
    }

    /**
     * Returns true at the first source type where the device's version is lower than the cloud
     * version; since a missing cloud version reads as 0, types with no cloud data never trigger an
     * upgrade. For example, local 0x10 against cloud 0x12 returns true, while equal versions do
     * not.
     */
    public boolean isDeviceNeedUpgrade(BaseControlDevice baseControlDevice) {
        List<Short> sourceTypeList = getAllSourceType(baseControlDevice);
        int sourceSize = sourceTypeList.size();
        LogUtils.d("Jasota", "固件数：" + sourceSize);
        boolean needUpgrade = false;
        if (sourceSize != 0) {
            int i = 0;
            while (true) {
                if (i >= sourceSize) {
                    break;
                }
                int cloudVersion = getSkuCloudVersion(baseControlDevice.getProductClass(), baseControlDevice.getProductSku(), sourceTypeList.get(i).shortValue());
                int localVersion = baseControlDevice.getVersion(sourceTypeList.get(i).shortValue());
                LogUtils.d("Jasota", "       本地版本：" + localVersion + "      云端版本：" + cloudVersion);
                if (localVersion < cloudVersion) {
                    needUpgrade = true;
                    break;
                }
                i++;
            }
        }
        LogUtils.d("Jasota", "       isDeviceNeedUpgrade:" + needUpgrade);
        return needUpgrade;
    }

    /**
     * True only when sourceType is among the device's matched source types and the device's
     * version for it has reached the cloud version; a type not in the list returns false even if
     * the versions match.
     */
    public boolean isDeviceUpgradeSuccess(BaseControlDevice baseControlDevice, short sourceType) {
        LogUtils.d("Jasota", "是否升级成功================：   " + baseControlDevice.getDeviceName() + "  mac:" + baseControlDevice.getMac() + "  curSourceType:" + sourceType);
        List<Short> sourceTypeList = getAllSourceType(baseControlDevice);
        int sourceSize = sourceTypeList.size();
        LogUtils.d("Jasota", "sourcetype的数目：" + sourceSize);
        boolean upgraded = false;
        for (int i = 0; i < sourceSize; i++) {
            if (sourceTypeList.get(i).shortValue() == sourceType) {
                int cloudVersion = getSkuCloudVersion(baseControlDevice.getProductClass(), baseControlDevice.getProductSku(), sourceType);
                int localVersion = baseControlDevice.getVersion(sourceType);
                LogUtils.d("Jasota", "       本地版本：" + localVersion + "      云端版本：" + cloudVersion);
                if (localVersion >= cloudVersion) {
                    upgraded = true;
                    break;
                }
            }
        }
        LogUtils.d("Jasota", "       isDeviceUpgradeSuccess:" + upgraded);
        return upgraded;
    }

    /**
     * Returns true at once when the capability lookup with source type 65535 gives null; otherwise
     * true only if some cloud source type has a firmware entry that both supports mesh OTA and has
     * at least one device able to update.
     */
    public boolean isSkuCanMeshOta(short skuClass, short sku) {
        List<Short> fireWareTypyList = getAllSourceType(skuClass, sku);
        if (SKUUtil.getSkuInfo(skuClass, sku, 65535) == null) {
            return true;
        }
        for (int i = 0; i < fireWareTypyList.size(); i++) {
            // getSkuAllFirmWareState is recomputed on every outer pass, which rebuilds the OTA
            // device list each time.
            List<SkuInfo.FirmWare> firmWareList = getSkuAllFirmWareState(skuClass, sku);
            for (int n = 0; n < firmWareList.size(); n++) {
                SkuInfo.FirmWare firmWare = firmWareList.get(n);
                if (firmWare.getSourceType() == fireWareTypyList.get(i).shortValue() && firmWare.isHasDeviceCanUpdate() && firmWare.isSupportMeshOta()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Filters the BLE device list fetched with getBleList(false) down to devices for which
     * isDeviceNeedUpgrade is true, keeping their order.
     */
    public List<BaseControlDevice> getOtaList() {
        List<BaseControlDevice> otaList = new ArrayList<>();
        List<BaseControlDevice> deviceList = DeviceManager.getInstance().getBleList(false);
        for (int i = 0; i < deviceList.size(); i++) {
            BaseControlDevice baseControlDevice = deviceList.get(i);
            LogUtils.d("jasota", "设备是否需要升级name:" + baseControlDevice.getDeviceName() + "     mac:" + baseControlDevice.getMac());
            if (getInstance().isDeviceNeedUpgrade(baseControlDevice)) {
                otaList.add(deviceList.get(i));
            }
        }
        return otaList;
    }

    /**
     * Builds the per-firmware upgrade state for a class and SKU. With capability-table entries,
     * each entry's upgrade list is trimmed and padded to match the cloud source types exactly,
     * then mesh-capable entries get the cloud version in hex and a flag set when some device of
     * this SKU is behind. Without entries, one synthetic entry is built from the version lists of
     * this SKU's devices that need upgrading. All upgrade lists are then flattened into one list.
     */
    public List<SkuInfo.FirmWare> getSkuAllFirmWareState(short sclass, short sku) {
        List<Short> sourceList = getAllSourceType(sclass, sku);
        List<SkuInfo> skuInfoList = SKUUtil.getSkuInfo(sclass, sku, 65535);
        LogUtils.d("jas", "服务器sourceList:" + sourceList.size() + "    能力表skuInfoList:" + skuInfoList.size());
        if (ListUtil.isNotEmpty(skuInfoList)) {
            Iterator<SkuInfo> skuInfoIterator = skuInfoList.iterator();
            while (skuInfoIterator.hasNext()) {
                SkuInfo sinfo = skuInfoIterator.next();
                // The firmware count is the number of cloud source types, not the size of the
                // capability upgrade list.
                sinfo.setFirmwareNum(sourceList.size());
                LogUtils.d("Jasota", "   能力表固件数：" + sinfo.getUpgradeList().size());
                // Drop firmware entries the cloud does not know about
                int n = 0;
                while (n < sinfo.getUpgradeList().size()) {
                    boolean sameFirm = false;
                    int m = 0;
                    while (true) {
                        if (m >= sourceList.size()) {
                            break;
                        } else if (sinfo.getUpgradeList().get(n).getSourceType() == sourceList.get(m).shortValue()) {
                            sameFirm = true;
                            break;
                        } else {
                            m++;
                        }
                    }
                    if (!sameFirm) {
                        // n is stepped back after removal so the element shifted into slot n is
                        // tested next.
                        sinfo.getUpgradeList().remove(n);
                        n--;
                    }
                    n++;
                }
                // Add entries for cloud firmware missing from the capability table
                int i = 0;
                while (i < sourceList.size()) {
                    boolean hasFirm = false;
                    int j = 0;
                    while (true) {
                        if (j >= sinfo.getUpgradeList().size()) {
                            break;
                        } else if (sinfo.getUpgradeList().get(j).getSourceType() == sourceList.get(i).shortValue()) {
                            hasFirm = true;
                            LogUtils.d("Jasota", "sourcetype:" + sourceList.get(i) + "固件有能力表");
                            break;
                        } else {
                            j++;
                        }
                    }
                    if (!hasFirm) {
                        LogUtils.d("Jasota", "sourcetype:" + sourceList.get(i) + "固件没有能力表");
                        // Placeholder entry carrying only the source type, so every cloud firmware
                        // appears even without capability data.
                        SkuInfo.FirmWare firmWare = new SkuInfo.FirmWare();
                        firmWare.setSourceType(sourceList.get(i).shortValue());
                        sinfo.getUpgradeList().add(firmWare);
                    }
                    i++;
                }
                LogUtils.d("Jasota", "补充后能力表固件数：" + sinfo.getUpgradeList().size());
                for (int a = 0; a < sinfo.getUpgradeList().size(); a++) {
                    LogUtils.d("Jasota", "能力表固件 sourceType:" + sinfo.getUpgradeList().get(a).getSourceType());
                }
                for (int k = 0; k < sinfo.getUpgradeList().size(); k++) {
                    SkuInfo.FirmWare firmWare = sinfo.getUpgradeList().get(k);
                    if (!firmWare.isSupportMeshOta()) {
                        LogUtils.d("Jasota", firmWare.getName() + " 不支持meshota");
                    } else {
                        // Set before the device scan so the hex version is present even when no
                        // device is behind; a cloud version of 258 becomes "102".
                        firmWare.setLatestVersionHex(Integer.toHexString(getSkuCloudVersion(sclass, sku, firmWare.getSourceType())));
                        List<BaseControlDevice> allOtaDeviceList = getOtaList();
                        for (int deviceIndex = 0; deviceIndex < allOtaDeviceList.size(); deviceIndex++) {
                            BaseControlDevice baseControlDevice = allOtaDeviceList.get(deviceIndex);
                            if (baseControlDevice.getProductClass() != sclass || baseControlDevice.getProductSku() != sku) {
                                // Devices of other classes or SKUs are dropped from this fresh
                                // list, with the index stepped back to re-test the shifted slot;
                                // the first matching device behind the cloud version sets the flag
                                // and ends the scan.
                                allOtaDeviceList.remove(deviceIndex);
                                deviceIndex--;
                            } else if (baseControlDevice.getVersion(firmWare.getSourceType()).intValue() < getInstance().getSkuCloudVersion(sclass, sku, firmWare.getSourceType())) {
                                firmWare.setHasDeviceCanUpdate(true);
                                firmWare.setLatestVersionHex(Integer.toHexString(getSkuCloudVersion(sclass, sku, firmWare.getSourceType())));
                                break;
                            }
                        }
                    }
                }
                sinfo.setUpgradeList(ListUtil.sortListBySourceType(sinfo.getUpgradeList()));
            }
        } else {
            // No capability data: start from OTA candidates of this same class and SKU only.
            List<BaseControlDevice> allOtaDeviceList = getOtaList();
            List<BaseControlDevice> otaList = new ArrayList<>();
            for (BaseControlDevice bd : allOtaDeviceList) {
                if (bd.getProductClass() == sclass && bd.getProductSku() == sku) {
                    otaList.add(bd);
                }
            }
            List<VersionEntity> allFwList = new ArrayList<>();
            for (BaseControlDevice otaDevice : otaList) {
                allFwList.addAll(getVersionList(otaDevice));
            }
            List<VersionEntity> uniqueFwList = new ArrayList<>();
            List<String> allsourcetype = new ArrayList<>();
            Iterator<VersionEntity> fwIterator = allFwList.iterator();
            while (fwIterator.hasNext()) {
                VersionEntity vt = fwIterator.next();
                String sourcetypenow = vt.getSourcetype();
                // Keeps the first entry seen per source type, so when several devices report the
                // same type, the first device in list order decides the versions used.
                if (!allsourcetype.contains(sourcetypenow)) {
                    allsourcetype.add(sourcetypenow);
                    uniqueFwList.add(vt);
                }
            }
            sortListByFirmwareNum(uniqueFwList);
            List<SkuInfo.FirmWare> localFirmUpdateList = new ArrayList<>();
            int id = 0;
            // Ids run from 0 in firmware-number order; every entry starts with no updatable device
            // and upgrade type 1, and the cloud version string is taken as it is.
            for (VersionEntity localVersionEntity : uniqueFwList) {
                SkuInfo.FirmWare localFm = new SkuInfo.FirmWare();
                localFm.setSourceType(Integer.valueOf(localVersionEntity.getSourcetype()));
                localFm.setId(id);
                localFm.setHasDeviceCanUpdate(false);
                localFm.setLatestVersionHex(localVersionEntity.getCloudversion());
                localFm.setUpgradeType(1);
                localFirmUpdateList.add(localFm);
                id++;
            }
            SkuInfo skuInfo = new SkuInfo();
            skuInfo.setUpgradeList(localFirmUpdateList);
            // Appended to the list returned by SKUUtil so the flattening loop below sees it like
            // any other entry.
            skuInfoList.add(skuInfo);
        }
        List<SkuInfo.FirmWare> allfirms = new ArrayList<>();
        for (SkuInfo skuInfo : skuInfoList) {
            List<SkuInfo.FirmWare> firmWareList = skuInfo.getUpgradeList();
            LogUtils.d("jas", "数量firmWares:" + firmWareList.size());
            allfirms.addAll(firmWareList);
        }
        return allfirms;
    }

    /**
     * Starts from all cloud source types and removes each one whose firmware state lacks mesh OTA
     * support or has no device able to update; a type with no firmware entry at all stays in the
     * list.
     */
    public List<Short> getAllCanUpdateSourceType(short sclass, short sku) {
        List<Short> fireWareTypyList = getAllSourceType(sclass, sku);
        List<SkuInfo.FirmWare> overallFirmwareList = getInstance().getSkuAllFirmWareState(sclass, sku);
        for (int i = 0; i < fireWareTypyList.size(); i++) {
            short sourceType = fireWareTypyList.get(i).shortValue();
            for (int j = 0; j < overallFirmwareList.size(); j++) {
                SkuInfo.FirmWare firmWare = overallFirmwareList.get(j);
                if (sourceType == firmWare.getSourceType() && (!firmWare.isSupportMeshOta() || !firmWare.isHasDeviceCanUpdate())) {
                    // i is stepped back so the type shifted into slot i is not skipped.
                    fireWareTypyList.remove(i);
                    i--;
                    break;
                }
            }
        }
        return ListUtil.sortSourceListBySourceType(fireWareTypyList);
    }

    /**
     * Keeps only the device's source types whose version is still below the cloud version,
     * removing in place; the result keeps getAllSourceType's sorted order.
     */
    public List<Short> getAllCanUpdateSourceType(BaseControlDevice baseControlDevice) {
        List<Short> sourceTypeList = getAllSourceType(baseControlDevice);
        for (int i = 0; i < sourceTypeList.size(); i++) {
            LogUtils.d("Jas", "getAllCanUpdateSourceType device i:" + i);
            Short sourceType = sourceTypeList.get(i);
            if (baseControlDevice.getVersion(sourceType.shortValue()).intValue() >= getInstance().getSkuCloudVersion(baseControlDevice.getProductClass(), baseControlDevice.getProductSku(), sourceType.shortValue())) {
                sourceTypeList.remove(i);
                i--;
            }
        }
        return sourceTypeList;
    }

    /**
     * Returns the name of the first firmware state with this source type, or an empty string; each
     * call rebuilds the full firmware state.
     */
    public String getFirmWareName(short skuClass, short sku, short pSourceType) {
        List<SkuInfo.FirmWare> firmWareList = getSkuAllFirmWareState(skuClass, sku);
        for (int n = 0; n < firmWareList.size(); n++) {
            if (firmWareList.get(n).getSourceType() == pSourceType) {
                return firmWareList.get(n).getName();
            }
        }
        return "";
    }

    /**
     * Persisted through SPUtils under "cur_fwname" so it outlives this instance; getCurFireName
     * falls back to the R.string.fw text when nothing is stored.
     */
    public void setCurFireName(String name) {
        SPUtils.put("cur_fwname", name);
    }

    public String getCurFireName() {
        return (String) SPUtils.get("cur_fwname", BLEApplication.getInstance().getString(R.string.fw));
    }

    /**
     * Pairs each cloud source type from PublicManager with every local entry of the device that
     * has the same source type, comparing after narrowing the local value to short. Each pair
     * becomes a VersionEntity holding the source type as a decimal string, the local hex version
     * and the cloud hex version, with ids counting from 1.
     */
    public static List<VersionEntity> getVersionList(BaseControlDevice baseControlDevice) {
        List<VersionEntity> versionEntityList = new ArrayList<>();
        Map<Short, String> cloudVersionMap = new PublicManager().GET_SKU_CLOUD_VERSION_ALL_SOURTCETYPE_HEX(baseControlDevice.getProductClass(), baseControlDevice.getProductSku());
        int id = 1;
        Iterator<Entry<Short, String>> cloudIterator = cloudVersionMap.entrySet().iterator();
        while (cloudIterator.hasNext()) {
            Entry<Short, String> entry = cloudIterator.next();
            short sourceTypeRemote = entry.getKey().shortValue();
            String versionCloudValue = entry.getValue();
            LogUtils.d("jas", "云sourcetype:" + ((int) sourceTypeRemote) + " version:" + versionCloudValue);
            Iterator<Entry<Integer, SourceTypeVersion>> localIterator = baseControlDevice.getAllSourceHexVersion().entrySet().iterator();
            while (localIterator.hasNext()) {
                Entry<Integer, SourceTypeVersion> localSourece = localIterator.next();
                int sourceTypeLocal = localSourece.getValue().getSourceType();
                String versionLocalValue = localSourece.getValue().getVersionHex();
                LogUtils.d("jas", "本地sourcetype:" + sourceTypeLocal + " version:" + versionLocalValue);
                if (((short) sourceTypeLocal) == sourceTypeRemote) {
                    versionEntityList.add(new VersionEntity(id, String.valueOf(sourceTypeLocal), versionLocalValue, versionCloudValue));
                    id++;
                }
            }
        }
        return versionEntityList;
    }

    /**
     * Sorts the given list in place, ascending by firmware number, and returns that same list.
     */
    public static List<VersionEntity> sortListByFirmwareNum(List<VersionEntity> mysection) {
        Collections.sort(mysection, new Comparator<VersionEntity>() {
            public int compare(VersionEntity v1, VersionEntity v2) {
                // Subtraction gives a negative, zero or positive result as the comparator
                // requires; 2 against 5 gives -3, so 2 sorts first.
                return v1.getFirmwareNum() - v2.getFirmwareNum();
            }
        });
        return mysection;
    }

    public short getCurCls() {
        return curCls;
    }

    public byte[] getCurFireWare() {
        return curFireWare;
    }

    public int getCurPorgress() {
        return curPorgress;
    }

    public short getCurSku() {
        return curSku;
    }

    public short getCurSourceType() {
        return curSourceType;
    }

    public String getOtaPath() {
        return otaPath;
    }

    public void setCurFireWare(byte[] curFireWare) {
        this.curFireWare = curFireWare;
    }

    /**
     * checkOTABegin reads this value from its own thread after its delay.
     */
    public void setCurPorgress(int curPorgress) {
        this.curPorgress = curPorgress;
    }

    /**
     * Sets class and SKU together so they always describe the same product.
     */
    public void setCurSku(short curCls, short curSku) {
        this.curCls = curCls;
        this.curSku = curSku;
    }

    public void setCurSourceType(short curSourceType) {
        this.curSourceType = curSourceType;
    }
}
