/*
 * Keeps a process-wide registry of SkuInfo records and offers helpers that turn a class/sku code
 * pair into strings and sort devices into kinds. setSkuInfo fills the shared map. The two
 * getSkuInfo overloads read it back: one by substring match with an optional source-type filter,
 * the other by an exact key built from a device. Entries stay for the life of the process, and
 * registering a record under an existing key replaces the earlier one. isPanel and isSensor test
 * fixed class/sku pairs taken from the constants declared at the top.
 */
package com.ixvizo.sdk.util;

import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.Light;
import com.ixvizo.sdk.device.Panel;
import com.ixvizo.sdk.device.Sensor;
import com.ixvizo.sdk.model.SkuInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SKUUtil {

    /**
     * Class codes repeat across many product lines; for example, 0x0016 appears on lights, control
     * boxes and down lights. A class value alone therefore never identifies a product and means
     * something only together with a sku code.
     */
    public static final short CLASS_VIRTUAL_DEVICE = 0x3000;
    public static final short CLASS_DAYLIGHT_PANEL = 0x3000;
    public static final short CLASS_BLE_CCT_CONTROL_BOX = (short) 0x0016;
    public static final short CLASS_BLE_CCT_CONTROL_BOX_II = (short) 0x0016;

    public static final short CLASS_BLE_COMMERCIAL_MIN_1_LIGHT = (short) 0x0011;
    public static final short CLASS_BLE_COMMERCIAL_MIN_1_LIGHT_II = (short) 0x0016;
    public static final short CLASS_BLE_COMMERCIAL_MIN_10_LIGHT = (short) 0x0011;
    public static final short CLASS_BLE_STRAP = (short) 0x0011;
    public static final short CLASS_BLE_LIMA_LIGHT = (short) 0x0016;
    public static final short CLASS_BLE_COMMERCIAL_SWITCH = (short) 0x0010;
    public static final short CLASS_BLE_COMMERCIAL_SWITCH2 = (short) 0x0010;
    public static final short CLASS_BLE_TRACK_LIGHT_CONTROL_BOX = (short) 0x0011;
    public static final short CLASS_BLE_DOWN_LIGHT = (short) 0x0016;
    public static final short CLASS_BLE_DOWN_LIGHT_II = (short) 0x0016;
    public static final short CLASS_BLE_DOWN_LIGHT_CCT = (short) 0x0016;
    public static final short CLASS_BLE_DOWN_LIGHT_CCT_PLATINUMDRILL = (short) 0x0016;
    public static final short CLASS_BLE_SPOT_PLATINUMDRILL = (short) 0x000a;
    public static final short CLASS_BLE_CURTAIN_MOTOR_SHUTTER = (short) 0x0021;
    public static final short CLASS_BLE_CURTAIN_MOTOR_ROLLER = (short) 0x0021;
    public static final short CLASS_BLE_CURTAIN_MOTOR_OPEN_CLOSE = (short) 0x0021;
    public static final short CLASS_BLE_PANEL_LIGHT = (short) 0x0016;
    public static final short CLASS_BLE_PANEL_LIGHT_CCT = (short) 0x0016;
    public static final short CLASS_BLE_SPOT_LIGHT = (short) 0x0016;
    public static final short CLASS_BLE_ZENITH_LIGHT = (short) 0x0016;
    public static final short CLASS_BLE_WATERPROOF_LIGHT = (short) 0x0016;
    public static final short CLASS_BLE_HIGHBAY_LIGHT = (short) 0x0016;
    public static final short CLASS_BLE_STREET_LIGHT_G2 = (short) 0x0016;
    public static final short CLASS_BLE_PLATFORM_SPOT_LIGHT = (short) 0x0016;

    /**
     * Panels and the basic PIR sensor both use class 0x0200, so isPanel and isSensor can tell them
     * apart only by sku.
     */
    public static final short CLASS_BLE_PANEL = (short) 0x0200;
    public static final short CLASS_BLE_PANEL_2KEY = (short) 0x0200;
    public static final short CLASS_BLE_PANEL_4KEY = (short) 0x0200;
    public static final short CLASS_BLE_PANEL_6KEY = (short) 0x0200;
    public static final short CLASS_APP_PANEL = (short) 0x0006;
    public static final short CLASS_VIRTUAL_PANEL = (short) 0x0006;

    /**
     * Sensor variants are split between class 0x0200 and class 0x0300. Some are declared without a
     * cast because the literal already fits in a short.
     */
    public static final short CLASS_BLE_PIR_DAYLIGHT_SENSOR = (short) 0x0200;
    public static final short CLASS_BLE_PIR_DAYLIGHT_SENSOR_CO2 = 0x0300;
    public static final short CLASS_BLE_PIR_DAYLIGHT_SENSOR_MICROWAVE = (short) 0x0300;
    public static final short CLASS_BLE_PIR_DAYLIGHT_SENSOR_PM25 = 0x0300;
    public static final short CLASS_BLE_PIR_DAYLIGHT_SENSOR_TOF = 0x0300;
    public static final short CLASS_BLE_PIR_DAYLIGHT_SENSOR_MICROWAVE_AP = (short) 0x0300;
    public static final short CLASS_BLE_PIR_DAYLIGHT_SENSOR_MICROWAVE_II = (short)0x0300;

    public static final short CLASS_BLE_0200 =(short)0x0200;
    public static final short CLASS_BLE_0200_ =(short)0x0200;

    /**
     * Declared as int rather than short, so comparing it with a short class value widens the short
     * first.
     */
    public static final int CLASS_BLE_2A00 = (0x2A00);
    public static final short CLASS_BLE_2A01 = ((short)0x2A01);
    public static final short CLASS_BLE_2A02 = ((short)0x2A02);
    public static final int CLASS_BLE_2A03 = 0x2A03;


    public static final short SKU_APP_PANEL = (short) 0x0006;
    public static final short SKU_VIRTUAL_PANEL = (short) 0x0007;
    public static final short SKU_DAYLIGHT_PANEL = (short) 0x0008;
    public static final short SKU_BLE_CCT_CONTROL_BOX = (short) 0x508;
    public static final short SKU_BLE_CCT_CONTROL_BOX_II = (short) 0x518;

    public static final short SKU_BLE_0202 = (short) 0x0202;
    public static final short SKU_BLE_0203 = (short) 0x0203;
    public static final int SKU_BLE_0000 = 0;
    public static final int SKU_BLE_0001 = 1;
    public static final int SKU_BLE_0002 = 2;
    public static final short SKU_BLE_0004 = (short) 0x0004;
    public static final short SKU_BLE_0006 = (short) 0x0006;
    public static final short SKU_BLE_000B = (short) 0x000B;
    public static final int SKU_BLE_0011 = (0x0011);




    /**
     * Sku codes also repeat across families. 0x0301 is both SKU_BLE_PANEL and
     * SKU_BLE_PIR_DAYLIGHT_SENSOR_PM25, and 0x506 is both SKU_BLE_COMMERCIAL_SWITCH2 and
     * SKU_BLE_ZENITH_LIGHT, so every test must pair a sku with a class.
     */
    public static final short SKU_BLE_COMMERCIAL_MIN_1_LIGHT = (short) 0x503;
    public static final short SKU_BLE_COMMERCIAL_MIN_1_LIGHT_II = (short) 0x513;
    public static final short SKU_BLE_COMMERCIAL_MIN_10_LIGHT = (short) 0x504;
    public static final short SKU_BLE_STRAP = (short) 0x0202;
    public static final short SKU_BLE_LIMA_LIGHT = (short) 0x507;
    public static final short SKU_BLE_COMMERCIAL_SWITCH = (short) 0x505;
    public static final short SKU_BLE_COMMERCIAL_SWITCH2 = (short) 0x506;
    public static final short SKU_BLE_TRACK_LIGHT_CONTROL_BOX = (short) 0x0201;
    public static final short SKU_BLE_DOWN_LIGHT = (short) 0x0501;
    public static final short SKU_BLE_DOWN_LIGHT_II = (short) 0x0511;
    public static final short SKU_BLE_DOWN_LIGHT_CCT = (short) 0x519;
    public static final short SKU_BLE_DOWN_LIGHT_CCT_PLATINUMDRILL = (short) 0x526;
    public static final short SKU_BLE_DOWN_LIGHT_CCT_PLATINUMDRILLK55 = (short) 0x52B;
    public static final short SKU_BLE_SPOT_LIGHT = (short) 0x50F;
    public static final short SKU_BLE_PLATFORM_SPOT_LIGHT = (short) 0x510;
    public static final short SKU_BLE_SPOT_PLATINUMDRILL = (short) 0x603;
    public static final short SKU_BLE_SPOT_PLATINUMDRILLK55 = (short) 0x605;
    public static final short SKU_BLE_CURTAIN_MOTOR_SHUTTER = (short)0x2;
    public static final short SKU_BLE_CURTAIN_MOTOR_ROLLER = (short)0x3;
    public static final short SKU_BLE_CURTAIN_MOTOR_OPEN_CLOSE =(short)0x1;
    public static final short SKU_BLE_PANEL_LIGHT = (short) 0x502;
    public static final short SKU_BLE_PANEL_LIGHT_2ND = (short) 0x509;
    public static final short SKU_BLE_PANEL_LIGHT_CCT = (short) 0x51A;
    public static final short SKU_BLE_ZENITH_LIGHT = (short) 0x506;
    public static final short SKU_BLE_WATERPROOF_LIGHT = (short) 0x50B;
    public static final short SKU_BLE_HIGHBAY_LIGHT = (short) 0x50A;
    public static final short SKU_BLE_STREET_LIGHT_G2 = (short) 0x51B;
    public static final short SKU_BLE_PANEL = (short) 0x0301;
    public static final short SKU_BLE_PANEL_2KEY = (short) 0x0306;
    public static final short SKU_BLE_PANEL_4KEY = (short) 0x0307;
    public static final short SKU_BLE_PANEL_6KEY = (short) 0x0308;
    public static final short SKU_BLE_PIR_DAYLIGHT_SENSOR = (short) 0x0201;
    public static final short SKU_BLE_PIR_DAYLIGHT_SENSOR_CO2 = 0x0304;
    public static final short SKU_BLE_PIR_DAYLIGHT_SENSOR_MICROWAVE = (short) 0x0302;
    public static final short SKU_BLE_PIR_DAYLIGHT_SENSOR_PM25 = 0x0301;
    public static final short SKU_BLE_PIR_DAYLIGHT_SENSOR_TOF = 0x0303;
    public static final short SKU_BLE_PIR_DAYLIGHT_SENSOR_MICROWAVE_AP = (short) 0x0308;
    public static final short SKU_BLE_PIR_DAYLIGHT_SENSOR_MICROWAVE_II = (short) 0x0318;


    /**
     * Shared registry that setSkuInfo writes and both getSkuInfo overloads read. Keys take the
     * form "info" + model text + getStringClassSKu(class, sku).
     */
    private static Map<String,SkuInfo> skuInfoMap = new HashMap<>();

    /**
     * Joins the unpadded hex forms of class and sku, so class 0x0200 with sku 0x0301 gives
     * "200301". Leading zeros are dropped, unlike in mergeClassSku.
     */
    public static String getStringClassSKu(short ppsiClass, short ppsiSku){
        return Integer.toHexString(ppsiClass) + Integer.toHexString(ppsiSku);
    }


    /**
     * True for Light, Panel or Sensor instances, including their subclasses. A null device yields
     * false because instanceof never matches null.
     */
    public static boolean isDeviceOfCL(BaseControlDevice baseControlDevice) {
        return baseControlDevice instanceof Light || baseControlDevice instanceof Panel || baseControlDevice instanceof Sensor;
    }

    // Builds "0x" + class + sku, each zero-padded to four hex digits
    public static String mergeClassSku(short ppsiClass, short ppsiSku){
        String classStr = Integer.toHexString(ppsiClass);
        String skuStr = Integer.toHexString(ppsiSku);
        // The original lengths are saved before padding because the loops prepend to the strings.
        // Using the growing length as the loop bound would stop the padding too early.
        int classLen = classStr.length();
        int skuLen  = skuStr.length();
        // Example: class 0x0200 and sku 0x0301 give "200" and "301", each padded with one zero,
        // producing "0x02000301". Strings that already have four or more digits are left
        // unchanged.
        if (classStr.length() < 4){
            for (int i = 0; i < 4-classLen; i++){
                classStr = "0" + classStr;
            }
        }
        if (skuStr.length() < 4){
            for (int i = 0; i < 4-skuLen; i++){
                skuStr = "0" + skuStr;
            }
        }
        return "0x"+classStr + skuStr;
    }


    /**
     * This key uses getProductModel, while the device-based getSkuInfo builds its key from
     * getSourceTypeModel, so that exact lookup succeeds only when the two values are equal. A
     * second record with the same model, class and sku overwrites the first.
     */
    public static void setSkuInfo(SkuInfo skuInfo) {
        String key = "info"+skuInfo.getProductModel()+getStringClassSKu(skuInfo.getProductClass(), skuInfo.getProductSku());
        LogUtils.d("Jassku", "key:"+key);
        skuInfoMap.put(key,skuInfo);
    }

    // A sourceType of 0xFFFF collects every matching entry; otherwise the first matching entry decides the result
    public static List<SkuInfo> getSkuInfo(short ppsiClass, short ppsiSku ,int sourceType) {
        List<SkuInfo> list = new ArrayList<>();
        // The key has no separator or padding. It is only logged; records are matched by their
        // class and sku values.
        String ppsiKey =getStringClassSKu(ppsiClass,ppsiSku);
        LogUtils.d("jas","======开始设备的能力表信息长度："+skuInfoMap.size() + "    当前的key:"+ppsiKey);
        for (Map.Entry<String,SkuInfo> entry : skuInfoMap.entrySet()) {
            String key = entry.getKey();

            // Any stored record with the same class and sku qualifies, whatever its model text.
            SkuInfo entryInfo = entry.getValue();
            if(entryInfo.getProductClass() == ppsiClass && entryInfo.getProductSku() == ppsiSku) {
                LogUtils.d("jas","            能力表包含："+ppsiKey+"       sourceType："+sourceType);

                // The int sourceType is compared directly with 0xFFFF, that is 65535.
                if (sourceType == 0xFFFF) {
                    list.add(skuInfoMap.get(key));
                } else {

                    SkuInfo curInfo = skuInfoMap.get(key);
                    // The matching record is added once for every upgrade-list element whose
                    // source type equals sourceType, so it can appear several times or not at all.
                    for (int i = 0; i < curInfo.getUpgradeList().size(); i++) {
                        if (sourceType == curInfo.getUpgradeList().get(i).getSourceType()) {
                            list.add(skuInfoMap.get(key));
                        }
                    }
                    // Returns after the first matching key, even when the list is still empty.
                    // Which key comes first depends on HashMap iteration order, not on insertion
                    // order.
                    return list;
                }
            }
        }
        LogUtils.d("jas","======结束设备的能力表信息当前的key:"+ppsiKey);
        // Returns an empty list, never null, when no key matches.
        return  list;
    }

    /**
     * Exact-key lookup built from the device's model and codes. Returns null when nothing is
     * registered under that key.
     */
    public static SkuInfo getSkuInfo(BaseControlDevice baseControlDevice){
        String key = "info"+baseControlDevice.getSourceTypeModel()+getStringClassSKu(baseControlDevice.getProductClass(),baseControlDevice.getProductSku());
        LogUtils.d("Jassku", "skuinfo key:"+key);
        if (skuInfoMap.containsKey(key)){
            return skuInfoMap.get(key);
        }
        return null;
    }

    /**
     * True only for class 0x0200 with sku 0x0301, 0x0306, 0x0307 or 0x0308.
     */
    public static boolean isPanel(short type, short subType) {
        return (type==CLASS_BLE_PANEL && subType == SKU_BLE_PANEL)
                || (type==CLASS_BLE_PANEL && subType == SKU_BLE_PANEL_2KEY)
                || (type==CLASS_BLE_PANEL && subType == SKU_BLE_PANEL_4KEY)
                || (type==CLASS_BLE_PANEL && subType == SKU_BLE_PANEL_6KEY);
    }

    /**
     * Accepts class 0x0200 with sku 0x0201, or class 0x0300 with sku 0x0301, 0x0302, 0x0303 or
     * 0x0304. Several clauses pair a class constant and a sku constant with unrelated names, but
     * only their numeric values take part in the comparison.
     */
    public static boolean isSensor(short type, short subType) {
        return (type==CLASS_BLE_PIR_DAYLIGHT_SENSOR && subType == SKU_BLE_PIR_DAYLIGHT_SENSOR)
                || (type==CLASS_BLE_PIR_DAYLIGHT_SENSOR_CO2 && subType == SKU_BLE_PIR_DAYLIGHT_SENSOR_MICROWAVE)
                || (type==CLASS_BLE_PIR_DAYLIGHT_SENSOR_CO2 && subType == SKU_BLE_PIR_DAYLIGHT_SENSOR_CO2)
                || (type==CLASS_BLE_PIR_DAYLIGHT_SENSOR_CO2 && subType == SKU_BLE_PIR_DAYLIGHT_SENSOR_TOF)
                || (type==CLASS_BLE_PIR_DAYLIGHT_SENSOR_MICROWAVE && subType == SKU_BLE_PIR_DAYLIGHT_SENSOR_PM25);
    }
}
