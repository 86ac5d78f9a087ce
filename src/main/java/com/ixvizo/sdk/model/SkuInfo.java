/*
 * SkuInfo describes one product model by class, SKU, model name, protocol type and firmware count,
 * with a list of firmware entries. protocolType uses TYPE_PROTOCAL_WIFI or TYPE_PROTOCAL_BLE. Each
 * FirmWare entry derives its display name and hex version text on read, and reads mesh OTA support
 * from a bit of upgradeType.
 */
package com.ixvizo.sdk.model;

import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;

import java.util.List;

public class SkuInfo {
    /**
     * 1 WiFi 2 ble
     */
    public static final int TYPE_PROTOCAL_WIFI = 1;
    public static final int TYPE_PROTOCAL_BLE = 2;

    int firmwareNum;
    short productClass;
    String productModel;
    short productSku;
    /*
    *协议类型 1:WiFi 2:BLE
    */
    int protocolType;

    List<FirmWare> upgradeList;

    public int getFirmwareNum() {
        return firmwareNum;
    }

    public short getProductClass() {
        return productClass;
    }

    public String getProductModel() {
        return productModel;
    }

    public short getProductSku() {
        return productSku;
    }

    public int getProtocolType() {
        return protocolType;
    }

    public List<FirmWare> getUpgradeList() {
        return upgradeList;
    }

    public void setFirmwareNum(int firmwareNum) {
        this.firmwareNum = firmwareNum;
    }

    public void setProductClass(short productClass) {
        this.productClass = productClass;
    }

    public void setProductModel(String productModel) {
        this.productModel = productModel;
    }

    public void setProductSku(short productSku) {
        this.productSku = productSku;
    }

    public void setProtocolType(int protocolType) {
        this.protocolType = protocolType;
    }

    public void setUpgradeList(List<FirmWare> upgradeList) {
        this.upgradeList = upgradeList;
    }

    static public class FirmWare {

       /**
        * Defaults: id 0 and sourceType 0. upgradeType 2 sets the bit that isSupportMeshOta tests,
        * so a new entry reports mesh OTA support.
        */
       int id = 0;
       int sourceType = 0;
       int upgradeType = 2;
       String name;
       String latestVersionHex;
       boolean hasDeviceCanUpdate;

        public String getLatestVersionHex() {
            // Only prepends "0x", so an unset version yields "0xnull".
            return "0x"+latestVersionHex;
        }

        public String getName() {
            // The name is rebuilt on every call from the localized fw string and id + 1, so a
            // value given to setName is overwritten. For example, id 0 gives the fw string
            // followed by "1". This needs the BLEApplication instance to exist.
            name = BLEApplication.getInstance().getString(R.string.fw) + (id + 1);
            return name;
        }

        public int getId() {
            return id;
        }

        public int getSourceType() {
            return sourceType;
        }

        public int getUpgradeType() {
            return upgradeType;
        }

        public boolean isHasDeviceCanUpdate() {
            return hasDeviceCanUpdate;
        }

        public boolean isSupportMeshOta() {
            // Tests bit 1 only: upgradeType 2 or 3 gives true, while 1 or 0 gives false.
            return (upgradeType & 0x02) == 0x02;
        }

        public void setHasDeviceCanUpdate(boolean hasDeviceCanUpdate) {
            this.hasDeviceCanUpdate = hasDeviceCanUpdate;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setLatestVersionHex(String latestVersionHex) {
            this.latestVersionHex = latestVersionHex;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSourceType(int sourceType) {
            this.sourceType = sourceType;
        }

        public void setUpgradeType(int upgradeType) {
            this.upgradeType = upgradeType;
        }
    }
}
