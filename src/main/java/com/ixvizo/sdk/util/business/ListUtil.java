/*
 * Sorts device, firmware and Short lists in place with Collections.sort, and checks lists for null
 * or empty. Each sort method passes the caller's list to Collections.sort with an anonymous
 * comparator and returns that same list instance, so the caller's list is reordered whether or not
 * the return value is used. The RSSI sorts put the strongest signal first. The MAC, source-type
 * and Short sorts are ascending. Only sortListByRssi is synchronized, which locks on the ListUtil
 * class.
 */
package com.ixvizo.sdk.util.business;

import com.ixvizo.sdk.device.BaseBLEDevice;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.BridgeDevice;
import com.ixvizo.sdk.model.SkuInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListUtil {
    /**
     * 根据信号强度降序排序
     *
     * @param list 需要排序的列表
     * @return 排序后的结果
     */
    public static synchronized List<BridgeDevice> sortListByRssi(List<BridgeDevice> list) {
        // The comparator is typed on BaseBLEDevice, and Collections.sort accepts it for a
        // List<BridgeDevice> because it takes a Comparator<? super T>. The sort is stable, so
        // devices with equal RSSI keep their input order. Example: RSSI values -70, -40, -55 end
        // up as -40, -55, -70.
        Collections.sort(list, new Comparator<BaseBLEDevice>() {
            @Override
            public int compare(BaseBLEDevice o1, BaseBLEDevice o2) {
                if (o1.getRssi() > o2.getRssi()) {
                    return -1;
                } else if (o1.getRssi() == o2.getRssi()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        return list;
    }

    public static List<BaseControlDevice> sortDeviceListByRssi(List<BaseControlDevice> list) {
        // Uses the same descending-RSSI comparator as sortListByRssi, but without the class lock.
        Collections.sort(list, new Comparator<BaseBLEDevice>() {
            @Override
            public int compare(BaseBLEDevice o1, BaseBLEDevice o2) {
                if (o1.getRssi() > o2.getRssi()) {
                    return -1;
                } else if (o1.getRssi() == o2.getRssi()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        return list;
    }

    public static List<BaseControlDevice> sortListByMac(List<BaseControlDevice> list) {
        // Sorts ascending by the natural order of the value getMac() returns, and devices with
        // equal MACs keep their input order.
        Collections.sort(list, new Comparator<BaseControlDevice>() {
            @Override
            public int compare(BaseControlDevice o1, BaseControlDevice o2) {
                if (o1.getMac().compareTo(o2.getMac()) > 0) {
                    return 1;
                } else if (o1.getMac().compareTo(o2.getMac()) < 0) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        return list;
    }

    public static List<SkuInfo.FirmWare> sortListBySourceType(List<SkuInfo.FirmWare> list) {
        // Sorts ascending by getSourceType(), so source types 2, 0, 1 end up as 0, 1, 2.
        Collections.sort(list, new Comparator<SkuInfo.FirmWare>() {
            @Override
            public int compare(SkuInfo.FirmWare o1, SkuInfo.FirmWare o2) {
                if (o1.getSourceType() > o2.getSourceType()) {
                    return 1;
                } else if (o1.getSourceType() < o2.getSourceType()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        return list;
    }

    public static List<Short> sortSourceListBySourceType(List<Short> list) {
        Collections.sort(list, new Comparator<Short>() {
            @Override
            public int compare(Short o1, Short o2) {
                // The comparisons unbox both Shorts, so a null element makes the sort throw
                // NullPointerException.
                if (o1 < o2) {
                    return -1;
                } else if (o1 > o2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        return list;
    }

    public static <V> boolean isEmpty(List<V> list) {
        // Both null and size 0 count as empty, and isNotEmpty returns the exact negation.
        if (list == null || list.size() == 0) {
            return true;
        }
        return false;
    }

    public static <V> boolean isNotEmpty(List<V> list) {
        if (list != null && list.size() > 0) {
            return true;
        }
        return false;
    }
}
