/*
 * Keeps the app-wide device state in one lazily created singleton: bridges found by scanning,
 * devices seen in a brief search, the final device list loaded from the database, and devices kept
 * by MAC for the forget-new-net flow. Scan and search results are merged by case-insensitive MAC.
 * New brief-search devices draw short IDs from a pool that initUnGiveNetWorkIDs builds out of the
 * short IDs already in the final list. initBleList rebuilds that final list on a background thread
 * and copies runtime state such as online flags back from the old entries. Methods that lock take
 * AreaManager.class before DeviceManager.class, and getBleList hands out clones rather than the
 * stored entries.
 */
package com.ixvizo.sdk.manger;

import android.content.Intent;

import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.BridgeDevice;
import com.ixvizo.sdk.device.DeviceFactory;
import com.ixvizo.sdk.device.Light;
import com.ixvizo.sdk.device.Panel;
import com.ixvizo.sdk.device.PanelVirtual;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SKUUtil;
import com.ixvizo.sdk.util.SPUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceManager {
    /**
     * Upper end of the short ID pool, inclusive: IDs 2 through 240 give 239 IDs, and 0 and 1 are
     * never handed out.
     */
    private static final short NUM_SHORT_ID = 0xf0;

    /**
     * Final device list. Most methods that change it lock DeviceManager.class, but several lookups
     * below read it without a lock.
     */
    private List<BaseControlDevice> bleList = new ArrayList<>();
    /**
     * Bridges found while scanning, at most one per MAC, compared case-insensitively.
     */
    private List<BridgeDevice> scanList = new ArrayList<>();
    /**
     * Devices from the brief search, one per MAC. The setters below can replace this with a list
     * the caller still holds.
     */
    private List<BaseControlDevice> briefSearchList = new ArrayList<>();
    /**
     * Devices kept by MAC for the forget-new-net flow. A later entry with the same MAC replaces
     * the earlier one.
     */
    private List<BaseControlDevice> forgetNewNetDeviceList = new ArrayList<>();
    private int curNetWorkID = 1;
    /**
     * Free short IDs in the order they will be handed out. assignShortID always takes the head.
     */
    private List<Short> unGiveNetWorkIDs = new ArrayList<>();

    /**
     * 当前连接的bridge
     */
    private BridgeDevice connectDevice;
    /**
     * 没有获取到信息的设备
     */
    private List<BaseControlDevice> noResDevices;
    //当前设备
    private BaseControlDevice currentDevice;
    private BaseControlDevice currentSingleOtaDevice;
    /**
     * Copy of connectDevice taken by setLastConnectDevice. It stays as it was when connectDevice
     * changes later.
     */
    private BridgeDevice lastConnectedDevice;

    /**
     * volatile so the double-checked locking in getInstance never publishes a partly built
     * instance.
     */
    private static volatile DeviceManager mDeviceManger;
    /**
     * Written by the reload callback on the worker thread and polled by the spin loop in
     * getCurrentDevice. volatile makes that write visible to the waiting thread.
     */
    private volatile boolean initOK = false;

    private DeviceManager() {
    }

    /**
     * Double-checked locking: the unlocked check skips synchronization once the instance exists,
     * and the second check stops two racing threads from each creating one.
     */
    public static DeviceManager getInstance() {
        if (mDeviceManger == null) {
            synchronized (DeviceManager.class) {
                if (mDeviceManger == null) {
                    mDeviceManger = new DeviceManager();
                }
            }
        }
        return mDeviceManger;
    }

    /**
     * 更新可配bridge列表
     *
     * @param device
     */
    public void addScanDeviceToList(BridgeDevice device) {
        // 更新设备信息到可配置列表，用于显示
        LogUtils.d("Jas","准备添加到扫描列表");

        // The empty-list branch and the append branch both add the bridge and send a "LOG_GET"
        // broadcast carrying a log line.
        if (scanList.size() == 0) {
            scanList.add(device);
            LogUtils.d("Jas", "添加1个新设备到扫描列表:" + device.getMac());
            Intent intent = new Intent("LOG_GET");
            intent.putExtra("log", "添加1个新设备到扫描列表:" + device.getMac());
            BroadCastManager.getInstance().sendBroadCast(intent);
        } else {
            for (int i = 0; i < scanList.size(); i++) {
                // A known MAC replaces the stored bridge in place and returns early, so a repeated
                // scan result refreshes the entry but sends no broadcast.
                if (scanList.get(i).getMac().equalsIgnoreCase(device.getMac())) {
                    scanList.set(i, device);
                    LogUtils.d("Jas", "更新信号强度: " + device.getMac());
                    return;
                }
            }

            // The broadcast text uses the size after the add, so the third new bridge reports 3.
            scanList.add(device);
            LogUtils.d("Jas", "添加" + scanList.size() + "个新设备到扫描列表:" + device.getMac());
            Intent intent = new Intent("LOG_GET");
            intent.putExtra("log", "添加" + scanList.size() + "个新设备到扫描列表:" + device.getMac());
            BroadCastManager.getInstance().sendBroadCast(intent);

        }
    }

    /**
     * Returns true when the device was appended and false when an entry with the same MAC was
     * replaced in place. Only DeviceManager.class is locked here, not AreaManager.class.
     */
    public boolean addBleDeviceToList(BaseControlDevice device) {
        LogUtils.d("Jas add_quit", "addBleDeviceToList()");
        synchronized (DeviceManager.class) {
            if (bleList.size() == 0) {
                LogUtils.d("Jas", "factory5");
                DeviceFactory.getInstance().getDevice(device.getProductSku(), device.getProductClass());
                bleList.add(device);
                LogUtils.d("Jas", "列表空，添加1个新设备到最终列表:" + device.getMac() + " " + device.getShortID());
                Intent intent = new Intent("LOG_GET");
                intent.putExtra("log", "添加1个新设备到最终列表:" + device.getMac() + " " + device.getShortID());
                BroadCastManager.getInstance().sendBroadCast(intent);
                return true;
            } else {
                for (int i = 0; i < bleList.size(); i++) {
                    if (bleList.get(i).getMac().equalsIgnoreCase(device.getMac())) {
                        LogUtils.d("Jas", device.getMac() + " 设备已存在，更新信息 ");
                        if (device.getRoom() != null) {
                            LogUtils.d("Jas", "更新设备信息房间：" + device.getRoom().getAreaName());
                        }
                        // The new object takes the old entry's slot, so the list order is kept and
                        // no state is copied over from the replaced entry.
                        bleList.set(i, device);
                        return false;
                    }
                }
                bleList.add(device);
                LogUtils.d("Jas", "添加" + bleList.size() + "个新设备到最终列表:" + device.getMac() + " " + device.getShortID());
                Intent intent = new Intent("LOG_GET");
                intent.putExtra("log", "添加" + bleList.size() + "个新设备到最终列表:" + device.getMac() + " " + device.getShortID());
                BroadCastManager.getInstance().sendBroadCast(intent);
                return true;
            }
        }
    }


    /**
     * @param device           设备
     * @param needAssignShortId 是否需要分配短地址
     * @return 是否是新设备
     */
    public boolean addOrUpdateBriefScanDevice(BaseControlDevice device, boolean needAssignShortId) {
        // Returns true only when the device is new to the brief list. For a MAC already present,
        // the incoming object is dropped and the stored entry stays.
        LogUtils.d("Jas", "是否需要更新短地址needAssignShortId：" + needAssignShortId);
        if (briefSearchList.size() == 0) {
            // assignShortID needs initUnGiveNetWorkIDs to have filled the pool first, or it throws
            // IndexOutOfBoundsException.
            if (needAssignShortId)
                device.setShortID(DeviceManager.getInstance().assignShortID());
            briefSearchList.add(device);
            LogUtils.d("Jas", "添加1个新设备到概要搜索列表:" + device.getMac() + " 11更新后短地址shortId:" + device.getShortID());
            return true;

        } else {
            for (int i = 0; i < briefSearchList.size(); i++) {
                // For a known MAC the stored entry keeps its short ID and its shortIdSet flag is
                // cleared. That short ID is then pushed into the final-list entry with the same
                // MAC, so both lists agree even when the incoming device carried a different ID.
                if (briefSearchList.get(i).getMac().equalsIgnoreCase(device.getMac())) {
                    LogUtils.d("Jas", "设备已经在概要搜索列表:" + device.getMac() + " shortID：" + briefSearchList.get(i).getShortID() + " controlDevice：" + device.getShortID());
                    briefSearchList.get(i).setShortIdSet(false);
                    LogUtils.d("Jas", "fgq设备已经在概要搜索列表:" + device.getMac() + " shortID：" + briefSearchList.get(i).getShortID() + " controlDevice：" + device.getShortID());
                    //更新最终列表中的短地址
                    DeviceManager.getInstance().updateBleDeviceShortIdByMac(briefSearchList.get(i).getShortID(), device.getMac());
                    return false;
                }
            }
            // Same assignment rule as the empty-list branch, so a new device gets a pool ID only
            // when the caller asks for one.
            if (needAssignShortId)
                device.setShortID(DeviceManager.getInstance().assignShortID());
            briefSearchList.add(device);
            LogUtils.d("Jas", "添加" + briefSearchList.size() + "个新设备到概要搜索列表:" + device.getMac() + "  22更新后短地址shortId:" + device.getShortID());
            return true;
        }
    }

    public void initScanList() {
        scanList.clear();
    }

    public void initBriefList() {
        briefSearchList.clear();
    }

    public void emptyBriefList() {
        briefSearchList.clear();
    }

    //在后台线程中从数据库重新加载设备列表，并保留原有的在线状态等信息
    public void initBleList(final IMsgCallBack callBack) {
        LogUtils.d("Jas add_quit", "initBleList()");

        // The worker takes AreaManager.class and then DeviceManager.class, the same order as
        // getBleList and the update methods. It holds both for the whole reload, the 500 ms pause
        // included, so those callers wait until it finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (AreaManager.class) {
                    synchronized (DeviceManager.class) {
                        try {
                            // Snapshot of the in-memory entries, taken before the list is cleared.
                            // The second pass below copies online, forget and notify state back
                            // from these old objects.
                            List<BaseControlDevice> originList = new ArrayList<>();
                            originList.addAll(bleList);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // From here bleList holds only what DataBaseUtil returned, so devices
                            // missing from the database drop out of memory.
                            bleList.clear();
                            bleList.addAll(DataBaseUtil.getBleList());

                            // Holds the loaded entries as data sources. Each bleList slot is
                            // rebuilt from its first MAC match here as a new instance made by
                            // DeviceFactory from its SKU and class.
                            List<BaseControlDevice> differentList = new ArrayList<>();
                            differentList.addAll(bleList);

                            LogUtils.d("Jas", "factory6");

                            //更新设备信息，重新创建类
                            for (int i = 0; i < bleList.size(); i++) {
                                for (int j = 0; j < differentList.size(); j++) {
                                    if (bleList.get(i).getMac().equalsIgnoreCase(differentList.get(j).getMac())) {
                                        BaseControlDevice deviceNew;
                                        deviceNew = DeviceFactory.getInstance().getDevice(differentList.get(j).getProductSku(), differentList.get(j).getProductClass());
                                        if (!SKUUtil.isDeviceOfCL(deviceNew)) {
                                            deviceNew = DeviceFactory.getInstance().getDevice(differentList.get(j).getProductSku(), differentList.get(j).getProductClass());
                                        }
                                        deviceNew.setShortID(differentList.get(j).getShortID());
                                        deviceNew.setRoom(differentList.get(j).getRoom());
                                        deviceNew.setProductSku(differentList.get(j).getProductSku());
                                        deviceNew.setMac(differentList.get(j).getMac());
                                        deviceNew.setDeviceName(differentList.get(j).getDeviceName());
                                        deviceNew.setGpNo(differentList.get(j).getGpNo());
                                        deviceNew.setProductClass(differentList.get(j).getProductClass());
                                        deviceNew.setShare(differentList.get(j).isShare());
                                        deviceNew.setState(differentList.get(j).getState());
                                        deviceNew.setSwitchState(differentList.get(j).getSwitchState());
                                        deviceNew.setVersion(differentList.get(j).getVersion());
                                        deviceNew.setNew(differentList.get(j).isNew());
                                        deviceNew.setRssi(differentList.get(j).getRssi());
                                        // 面板始终视为在线
                                        if (deviceNew instanceof Panel) {
                                            deviceNew.setOnline(true);
                                        } else {
                                            deviceNew.setOnline(differentList.get(j).isOnline());
                                        }
                                        deviceNew.setDetailJson(differentList.get(j).getDetailJson());
                                        deviceNew.dealSeifBusiness();
                                        // Removals in earlier iterations shrink bleList, so the
                                        // index and MAC are checked again before this slot is
                                        // replaced or removed.
                                        if (i < bleList.size()) {
                                            if (bleList.get(i).getMac().equalsIgnoreCase(deviceNew.getMac())) {
                                                if (SKUUtil.isDeviceOfCL(deviceNew)) {
                                                    bleList.set(i, deviceNew);
                                                } else {
                                                    // Non-CL devices are dropped only when the product
                                                    // class is CLASS_VIRTUAL_DEVICE (0x3000). Any other non-CL entry stays as
                                                    // loaded, and getBleList strips it later.
                                                    if (deviceNew.getProductClass() == SKUUtil.CLASS_VIRTUAL_DEVICE){
                                                        bleList.remove(i);
                                                        // Stepping back makes the next iteration look at the
                                                        // entry that moved into slot i after the removal.
                                                        i--;
                                                    }
                                                }
                                            }
                                        }
                                        // Stops at the first MAC match, so each slot is rebuilt
                                        // once.
                                        break;
                                    }
                                }
                            }

                            // 更新在线/离线等状态
                            for (int i = 0; i < bleList.size(); i++) {
                                // Only devices that were already in memory get their old runtime
                                // state back. A device that is new in the database keeps the
                                // values loaded from it, apart from panels, which are forced
                                // online.
                                for (int j = 0; j < originList.size(); j++) {
                                    if (bleList.get(i).getMac().equalsIgnoreCase(originList.get(j).getMac())) {
                                        if (bleList.get(i) instanceof Panel){
                                            bleList.get(i).setOnline(true);
                                        }else {
                                            bleList.get(i).setOnline(originList.get(j).isOnline());
                                        }

                                        bleList.get(i).setForgetDevice(originList.get(j).isForgetDevice());
                                        bleList.get(i).setNotifyInfo(originList.get(j));
                                        bleList.get(i).setGetNotify(originList.get(j).isGetNotify());
                                        bleList.get(i).setState(originList.get(j).getState());
                                        break;
                                    }
                                }
                            }

                            // Success is reported here. An exception is logged and reported
                            // through onFail, so a caller waiting on the callback always gets a
                            // signal.
                            if (callBack != null) {
                                callBack.onSuccess(200, null, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtils.d("Jas add_quit", "initBleList() error " + e.getMessage());
                            if (callBack != null) {
                                callBack.onFail(-1, e.getMessage(), null);
                            }
                        }
                    }
                }
            }
        }).start();

    }

    private List<BaseControlDevice> mergeBleListToBriefList() {
        List<BaseControlDevice> briefList = new ArrayList<>();
        for (int i = 0; i < bleList.size(); i++) {
            briefList.add(bleList.get(i));
        }
        return briefList;
    }

    /**
     * Removes and returns the head of the pool, so an ID is handed out once until the pool is
     * rebuilt. An empty pool throws IndexOutOfBoundsException.
     */
    public short assignShortID() {
        short shortid = unGiveNetWorkIDs.get(0);
        unGiveNetWorkIDs.remove(0);
        return shortid;
    }

    //找出未被使用的网络号：初始化为2-0xF0（240），去掉设备已使用的网络号，
    //再把排在"最大已用网络号+1"前面的网络号挪到最后
    public void initUnGiveNetWorkIDs() {

        unGiveNetWorkIDs.clear();
        // Refills 2..240 in ascending order, 239 entries, throwing away whatever was left from
        // earlier assignments.
        for (short i = 2; i <= NUM_SHORT_ID; i++) {
            unGiveNetWorkIDs.add(i);
        }

        short maxShortID = 0;
        short currentShortID = 0;
        // Drops the first pool entry equal to each device's short ID and tracks the largest ID in
        // use. IDs outside 2..240 match nothing but can still raise the maximum.
        for (int i = 0; i < bleList.size(); i++) {
            currentShortID = bleList.get(i).getShortID();
            if (currentShortID > maxShortID) {
                maxShortID = currentShortID;
            }

            //找到设备后把短地址删除
            for (int j = 0; j < unGiveNetWorkIDs.size(); j++) {
                if (currentShortID == unGiveNetWorkIDs.get(j)) {
                    unGiveNetWorkIDs.remove(j);
                    break;
                }
            }
        }

        // Finds the position of maxShortID + 1 in the pool. With an empty list, or a largest ID of
        // 240, nothing matches, number stays 0 and the pool is not rotated.
        int number = 0;
        for (int i = 0; i < unGiveNetWorkIDs.size(); i++) {
            if (maxShortID + 1 == unGiveNetWorkIDs.get(i)) {
                number = i;
            }
        }

        // Rotation example: devices use 2, 3 and 5, so the pool is [4,6,7,…,240], max is 5, and 6
        // sits at index 1. Then 4 is appended and the first entry removed, giving [6,7,…,240,4],
        // so gaps below the maximum are reused only after 240.
        for (int i = 0; i < unGiveNetWorkIDs.size(); i++) {
            if (i < number) {
                unGiveNetWorkIDs.add(unGiveNetWorkIDs.get(i));
            }
        }
        // Removes the entries that were copied to the end, which finishes the rotation.
        for (int i = 0; i < number; i++) {
            unGiveNetWorkIDs.remove(0);
        }
    }

    /**
     * Clears the list in place, so a list passed to setForgetNewNetDeviceList is emptied as well.
     */
    public void initForgetNewNetList() {
        forgetNewNetDeviceList.clear();
    }

    /**
     * Replaces by case-insensitive MAC or appends. There is no lock, unlike the methods that
     * change bleList.
     */
    public void addForgetNewNetDevice(BaseControlDevice device) {
        for (int i = 0; i < forgetNewNetDeviceList.size(); i++) {
            if (device.getMac().equalsIgnoreCase(forgetNewNetDeviceList.get(i).getMac())) {
                forgetNewNetDeviceList.set(i, device);
                return;
            }
        }
        forgetNewNetDeviceList.add(device);
    }

    /**
     * Built from getBleList(false), so virtual panels and non-CL entries never show up. The nested
     * locks are taken again inside getBleList, which Java monitors allow because they are
     * re-entrant.
     */
    public List<BaseControlDevice> getNoRoomBleList() {
        synchronized (AreaManager.class) {
            List<BaseControlDevice> list;
            synchronized (DeviceManager.class) {
                list = new ArrayList<>();
                List<BaseControlDevice> deviceList = new ArrayList<>();
                deviceList.addAll(getBleList(false));
                for (int i = 0; i < deviceList.size(); i++) {
                    // Clears the new flag on every entry returned by getBleList, with or without a
                    // room, before the room filter runs.
                    deviceList.get(i).setNew(false);
                    if (deviceList.get(i).getRoom() == null) {
                        list.add(deviceList.get(i));
                    }
                }
            }
            return list;
        }
    }

    /**
     * Matches by short ID, not MAC, and removes only the first entry that carries the given ID.
     */
    public void removeBleDevice(BaseControlDevice device) {
        synchronized (DeviceManager.class) {
            for (int i = 0; i < bleList.size(); i++) {
                if (bleList.get(i).getShortID() == device.getShortID()) {
                    bleList.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Every pass removes index 0 and steps back, so the whole brief list is emptied whatever each
     * entry holds.
     */
    @Deprecated
    public void deleteShortIdUnConfirmDeviceInBriefList() {
        for (int i = 0; i < briefSearchList.size(); i++) {
            briefSearchList.remove(i);
            i--;
        }
    }

    /**
     * Removes entries whose MAC matches case-insensitively, without taking a lock.
     */
    public void deleteBriefDevice(BaseControlDevice controlDevice) {
        for (int i = 0; i < briefSearchList.size(); i++) {
            if (briefSearchList.get(i).getMac().equalsIgnoreCase(controlDevice.getMac()))
                briefSearchList.remove(i);
        }
    }

    /**
     * Returns the stored entry itself, not a clone, so changes made by the caller show up in
     * bleList. Returns null when no MAC matches.
     */
    public BaseControlDevice getDeviceByMac(String mac) {
        for (int i = 0; i < bleList.size(); i++) {
            if (mac.equalsIgnoreCase(bleList.get(i).getMac())) {
                return bleList.get(i);
            }
        }
        return null;
    }

    /**
     * Returns the first stored entry with this short ID, or null. There is no lock, so a reload
     * running at the same time can change what is seen.
     */
    public BaseControlDevice getDeviceByShortId(short shortID) {
        for (int i = 0; i < bleList.size(); i++) {
            if (shortID == bleList.get(i).getShortID()) {
                return bleList.get(i);
            }
        }
        return null;
    }

    /**
     * Only Light entries in the given room count. A room with no lights, or an unknown room ID,
     * gives true.
     */
    public boolean isRoomLightOnline(String roomId) {
        List<BaseControlDevice> list = getBleList(false);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getRoom() != null) {
                if (list.get(i).getRoom().getRoomId().equalsIgnoreCase(roomId)) {
                    if (list.get(i) instanceof Light) {
                        if (!list.get(i).isOnline()) {
                            LogUtils.d("jas", "判断房间内的设备是否都在线，其中设备不在线" + "name ：" + list.get(i).getDeviceName() + "   mac：" + list.get(i).getMac());
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Writes the stored online flag into each matching device of the argument list, so the
     * caller's objects change. Devices not found keep their own flag. The method then returns
     * false at the first Light that is offline.
     */
    public boolean isLightOnline(List<BaseControlDevice> deviceList) {
        // This local copy hides the field. It comes from getBleList(false), so virtual panels are
        // not used to refresh flags.
        List<BaseControlDevice> bleList = getBleList(false);
        for (int i = 0; i < deviceList.size(); i++) {
            for (int j = 0; j < bleList.size(); j++) {
                if (deviceList.get(i).getMac().equalsIgnoreCase(bleList.get(j).getMac())) {
                    deviceList.get(i).setOnline(bleList.get(j).isOnline());
                }
            }
        }
        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i) instanceof Light) {
                if (!deviceList.get(i).isOnline()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Every call first removes non-CL entries from the stored list itself, not just from the
     * result. The flag only decides whether virtual panels are kept in the returned clones.
     */
    public List<BaseControlDevice> getBleList(boolean includePanelAndGb) {
        synchronized (AreaManager.class) {
            synchronized (DeviceManager.class) {
                //去掉 bridge
                for (int i = 0; i < bleList.size(); i++) {
                    if (!SKUUtil.isDeviceOfCL(bleList.get(i))) {
                        LogUtils.d("Jas", bleList.get(i).getMac() + " ===========instanceof BaseControlDevice");
                        bleList.remove(i);
                        i--;
                    }
                }
                if (!includePanelAndGb) {
                    List<BaseControlDevice> list = new ArrayList<>();
                    for (int i = 0; i < bleList.size(); i++) {
                        try {
                            // An entry that throws CloneNotSupportedException is left out of the
                            // result instead of failing the whole call.
                            BaseControlDevice control = (BaseControlDevice) bleList.get(i).clone();
                            list.add(control);
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                    // 去掉虚拟面板
                    for (int i = 0; i < list.size(); i++) {
                        // Removal with a step back so that neighbouring virtual panels are all
                        // removed.
                        if (list.get(i) instanceof PanelVirtual) {
                            list.remove(i);
                            i--;
                        }
                    }
                    return list;
                } else {
                    List<BaseControlDevice> list = new ArrayList<>();
                    // 拷贝一份返回，避免其他地方操作影响
                    for (int i = 0; i < bleList.size(); i++) {
                        try {
                            BaseControlDevice control = (BaseControlDevice) bleList.get(i).clone();
                            list.add(control);
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                    return list;
                }
            }
        }
    }

    /**
     * The MAC is saved under "device_mac" before the field is set, so getCurrentDevice can find
     * the device again after the field is lost. A null device throws before anything is stored.
     */
    public void setCurrentDevice(BaseControlDevice currentDevice) {
        SPUtils.put("device_mac", currentDevice.getMac());
        this.currentDevice = currentDevice;
    }

    //未设置时重新加载设备列表，按保存的MAC查找当前设备
    public BaseControlDevice getCurrentDevice() {
        // With no current device, this blocks the calling thread until the background reload
        // finishes. The device is then looked up by the MAC saved in setCurrentDevice, and
        // the last match wins.
        if (currentDevice == null) {
            // The flag is reset before the reload starts, so the spin waits for this reload's
            // callback. onSuccess and onFail both set it, so the wait ends in either case.
            initOK = false;
            String mac = (String) SPUtils.get("device_mac", "");
            LogUtils.d("Jas","initBleList1");
            DeviceManager.getInstance().initBleList(new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> data) {
                    initOK = true;
                }

                @Override
                public void onFail(int code, String msg, List<?> data) {
                    initOK = true;
                }
            });
            // The reload thread needs the AreaManager.class and DeviceManager.class locks, so a
            // caller that already holds either lock here would spin forever.
            while (!initOK) {
            }

            // No lock is taken here. If no entry has the saved MAC, currentDevice stays null and
            // the next call reloads again.
            for (int i = 0; i < bleList.size(); i++) {
                if (mac.equalsIgnoreCase(bleList.get(i).getMac())) {
                    currentDevice = bleList.get(i);
                }
            }
            initOK = false;
        }
        return currentDevice;
    }

    public BridgeDevice getConnectDevice() {
        return connectDevice;
    }

    public void setConnectDevice(BridgeDevice connectDevice) {
        this.connectDevice = connectDevice;
    }

    /**
     * Stores the caller's list by reference, exactly like setBriefSearchList. Later adds and
     * removes in this class then change the caller's list.
     */
    public void updateBriefSearchList(List<BaseControlDevice> briefSearchList) {
        this.briefSearchList = briefSearchList;
    }

    public void setBriefSearchList(List<BaseControlDevice> briefSearchList) {
        this.briefSearchList = briefSearchList;
    }

    /**
     * Returns the live list, so callers that change it change the manager's state too.
     */
    public List<BaseControlDevice> getBriefSearchList() {
        return briefSearchList;
    }

    public List<BridgeDevice> getScanList() {
        return scanList;
    }

    public void setScanList(List<BridgeDevice> scanList) {
        this.scanList = scanList;
    }

    public void setForgetNewNetDeviceList(List<BaseControlDevice> forgetNewNetDeviceList) {
        this.forgetNewNetDeviceList = forgetNewNetDeviceList;
    }

    public List<BaseControlDevice> getForgetNewNetDeviceList() {
        return forgetNewNetDeviceList;
    }

    public List<BaseControlDevice> getNoResDevices() {
        return noResDevices;
    }

    public void setNoResDevices(List<BaseControlDevice> noResDevices) {
        this.noResDevices = noResDevices;
    }

    /**
     * Only the MAC is saved, under "single_ota_mac". getCurrentSingleOtaDeviceMac reads it back
     * and returns an empty string when nothing was saved.
     */
    public void setCurrentSingleOtaDeviceMac(BaseControlDevice currentSingleOtaDevice) {
        SPUtils.put("single_ota_mac", currentSingleOtaDevice.getMac());
    }

    public String getCurrentSingleOtaDeviceMac() {
        return (String) SPUtils.get("single_ota_mac", "");
    }

    /**
     * Replaces every entry with the same MAC, with no early break. Unlike addBleDeviceToList, an
     * unknown MAC is not appended.
     */
    public void updateBleListItem(BaseControlDevice device){
        LogUtils.d("Jas add_quit", "updateBleListItem()");
        synchronized (AreaManager.class) {
            synchronized (DeviceManager.class) {
                for (int i = 0; i < bleList.size(); i++) {
                    if (bleList.get(i).getMac().equalsIgnoreCase(device.getMac())){
                        bleList.set(i,device);
                    }
                }
            }
        }
    }

    /**
     * Changes the stored object in place. The set call writes the same reference back, so the list
     * order is kept.
     */
    public void updateBleDeviceShortIdByMac(Short shortId,String mac){
        synchronized (AreaManager.class) {
            synchronized (DeviceManager.class) {
                for (int i = 0; i < bleList.size(); i++) {
                    if (bleList.get(i).getMac().equalsIgnoreCase(mac)){
                        BaseControlDevice deviceNew = bleList.get(i);
                        deviceNew.setShortID(shortId);
                        bleList.set(i,deviceNew);
                    }
                }
        }
        }
    }

    /**
     * Boxed overload of the lookup above. Like it, it returns the stored entry, reads without a
     * lock and returns null when nothing matches.
     */
    public BaseControlDevice getDeviceByShortId(Short deviceShortId) {
        for (BaseControlDevice device : bleList) {
            if (device.getShortID() == deviceShortId)
                return device;
        }
        return null;
    }

    /**
     * Removes only the first entry whose MAC matches case-insensitively.
     */
    public void deleteDeviceBymac(String deviceMac) {
        LogUtils.d("jas","从bleList里面删除设备" + deviceMac);
        synchronized (AreaManager.class) {
            synchronized (DeviceManager.class) {
                for (int i = 0; i < bleList.size(); i++) {
                    if (bleList.get(i).getMac().equalsIgnoreCase(deviceMac)){
                        bleList.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The count starts at 1, so two stored Light entries give 3. Classes are compared by simple
     * name, ignoring case, and the argument counts itself if it is stored.
     */
    public int getSameTypeDeviceNum(BaseControlDevice controlDevice) {
        int num = 1;
        for (int i = 0; i < bleList.size(); i++) {
            if (bleList.get(i).getClass().getSimpleName().equalsIgnoreCase(controlDevice.getClass().getSimpleName())) {
                num++;
            }
        }
        return num;
    }

    /**
     * Copies the current bridge reference, so it is null if no bridge is connected.
     */
    public void setLastConnectDevice() {
        this.lastConnectedDevice = this.connectDevice;
    }

    public BridgeDevice getLastConnectedDevice() {
        return lastConnectedDevice;
    }

    public boolean isDeviceVersionLatest(final BaseControlDevice controlDevice) {
        return true;
    }

    /**
     * The name is "OPAP_OTA_", then the merged class and SKU hex, then "_" and the bridge MAC, for
     * example class 0x10 and SKU 0x2 give "OPAP_OTA_00100002_" followed by the MAC.
     */
    public String getAPName(BridgeDevice device) {
        return "OPAP_OTA_" + mergeClassSku(device.getCls(), device.getSku()) + "_" + device.getMac();
    }

    /**
     * Each short is widened to int and written as lowercase hex, then left-padded to 4 digits.
     * Class 0x3000 and SKU 0x1a give "3000001a". A negative short is sign-extended to 8 digits,
     * for example "ffff8000", and is not padded.
     */
    public static String mergeClassSku(short cls, short sku) {
        String clsHex = Integer.toHexString(cls);
        String skuHex = Integer.toHexString(sku);
        // The lengths are read before padding because the padding loops make the strings longer,
        // and reading the length in the loop condition would stop early.
        int oldClsLength = clsHex.length();
        int oldSkuLength = skuHex.length();
        if (clsHex.length() < 4) {
            for (int i = 0; i < 4 - oldClsLength; i++) {
                clsHex = "0" + clsHex;
            }
        }
        if (skuHex.length() < 4) {
            for (int i = 0; i < 4 - oldSkuLength; i++) {
                skuHex = "0" + skuHex;
            }
        }
        return clsHex + skuHex;
    }

}
