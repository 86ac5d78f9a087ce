/*
 * Keeps the in-memory list of rooms, loaded from the database and shared through a singleton
 * guarded by the AreaManager class lock. init reloads that list on a background thread and
 * rebuilds each room's devices into typed objects from DeviceFactory, while getAreaList returns
 * the list and waits for such a load when the list is null. Rooms are matched by room id ignoring
 * case, and the current room's id is kept in preferences. Room group numbers are picked from a
 * block the device hash cannot produce, and checkData gives every room its three virtual panels,
 * reloading after it creates any.
 */
package com.ixvizo.sdk.manger;

import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.DeviceFactory;
import com.ixvizo.sdk.device.Light;
import com.ixvizo.sdk.device.Panel;
import com.ixvizo.sdk.device.PanelVirtualAPP;
import com.ixvizo.sdk.device.PanelVirtualAuto;
import com.ixvizo.sdk.device.PanelVirtualDaylight;
import com.ixvizo.sdk.device.Sensor;
import com.ixvizo.sdk.model.Room;
import com.ixvizo.sdk.util.ByteUtil;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SKUUtil;
import com.ixvizo.sdk.util.SPUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 房间管理器<br>
 * 如果数据库中的房间没有对应的虚拟面板、自动面板或daylight面板,这个地方也需要生成对应的设备
 */

public class AreaManager {
    /**
     * Volatile so the double-checked lock in getInstance sees a fully built instance.
     */
    private static volatile AreaManager areaManager;
    private Room currentRoom;
    /**
     * Set by getAreaList and by its init callback; the loop there waits on the AreaManager class
     * monitor until it turns true.
     */
    private boolean canReturn;

    public static AreaManager getInstance() {
        if (areaManager == null) {
            synchronized (AreaManager.class) {
                if (areaManager == null) {
                    areaManager = new AreaManager();
                }
            }
        }
        return areaManager;
    }


    /**
     * Replaced rather than edited in place by readAreaListFromDb and init, so a reader holding an
     * older reference keeps the old list.
     */
    private List<Room> areaList = new ArrayList<>();

    /**
     * 初始化数据库数据,把已有的数据灌入集合
     * @param iMsgCallBack 完成后的回调,可为空
     */
    public void init(final IMsgCallBack iMsgCallBack) {
        // The work runs on a new thread, so this returns at once and the callback, if given, fires
        // from that thread after the rebuild.
        new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (AreaManager.class) {
                    // Locks are taken in the order AreaManager then DeviceManager; other code
                    // taking both must use the same order or the threads can deadlock.
                    synchronized (DeviceManager.class) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        areaList = readAreaListFromDb();
                        //把房间里的设备转为对应类型的设备对象
                        for (int i = 0; i < areaList.size(); i++) {
                            Collection<BaseControlDevice> baseControlDevices = areaList.get(i).getDevices();
                            if (baseControlDevices != null && baseControlDevices.size() > 0) {
                                Iterator<BaseControlDevice> iterator = baseControlDevices.iterator();
                                // The devices are copied into a list so entries can be replaced or
                                // removed by index while the room keeps its original collection.
                                List<BaseControlDevice> list = new ArrayList<>();
                                while (iterator.hasNext()) {
                                    list.add(iterator.next());
                                }
                                for (int j = 0; j < list.size(); j++) {
                                    // A fresh typed object is built from the stored SKU and class,
                                    // and every stored field is copied onto it before
                                    // dealSeifBusiness runs on the filled object.
                                    BaseControlDevice device = DeviceFactory.getInstance().getDevice(list.get(j).getProductSku(),list.get(j).getProductClass());
                                    device.setShortID(list.get(j).getShortID());
                                    device.setRoom(list.get(j).getRoom());
                                    device.setProductSku(list.get(j).getProductSku());
                                    device.setMac(list.get(j).getMac());
                                    device.setDeviceName(list.get(j).getDeviceName());
                                    device.setGpNo(list.get(j).getGpNo());
                                    device.setProductClass(list.get(j).getProductClass());
                                    device.setShare(list.get(j).isShare());
                                    device.setState(list.get(j).getState());
                                    device.setForgetDevice(list.get(j).isForgetDevice());
                                    device.setSwitchState(list.get(j).getSwitchState());
                                    device.setVersion(list.get(j).getVersion());
                                    device.setGetNotify(list.get(j).isGetNotify());
                                    device.setNotifyInfo(list.get(j));
                                    device.setOnline(list.get(j).isOnline());
                                    device.setRssi(list.get(j).getRssi());
                                    device.setDetailJson(list.get(j).getDetailJson());
                                    device.dealSeifBusiness();

                                    // Only lights, panels and sensors replace the stored entry;
                                    // virtual-class devices are dropped, with j stepped back so
                                    // the next entry is not skipped, and any other device keeps
                                    // its stored object and is only logged.
                                    Boolean res = device instanceof Light || device instanceof Panel || device instanceof Sensor;
                                    if (res) {
                                        list.set(j, device);
                                    } else if (device.getProductClass() == SKUUtil.CLASS_VIRTUAL_DEVICE) {
                                        list.remove(j);
                                        j--;
                                    } else {
                                        LogUtils.d("Rex add_quit", device.getMac() + " 不是欧普设备");
                                    }
                                }
                                if (i < areaList.size()) {
                                    // The room gets the rebuilt list only after all of its entries
                                    // are processed.
                                    areaList.get(i).setDevices(list);
                                }

                            }
                        }
                        if (iMsgCallBack != null) {
                            // Reports 200 with no message or data; onFail is not called from this
                            // method.
                            iMsgCallBack.onSuccess(200, null, null);//完成初始化
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Assigns the field as well as returning it, so any call replaces the shared list, even
     * outside init.
     */
    public List<Room> readAreaListFromDb() {
        synchronized (AreaManager.class) {
            areaList = DataBaseUtil.getRoomList();
            return areaList;
        }
    }

    /**
     * A room whose id matches an existing one, ignoring case, leaves the list unchanged, so the
     * first room added with an id wins.
     */
    public void addRoomToList(Room room) {
        synchronized (AreaManager.class) {
            for (int i = 0; i < areaList.size(); i++) {
                if (areaList.get(i).getRoomId().equalsIgnoreCase(room.getRoomId())) {
                    return;
                }
            }
            areaList.add(room);
        }
    }

    /**
     * @param room:删除对应的room
     */
    public void removeRoom(Room room) {
        synchronized (AreaManager.class) {
            for (int i = 0; i < areaList.size(); i++) {
                // Only the first room with a matching id is removed, and the device database
                // version is refreshed only when a room was removed.
                if (areaList.get(i).getRoomId().equalsIgnoreCase(room.getRoomId())) {
                    areaList.remove(i);
                    //删除房间后刷新本地设备数据库版本
                    VersionManager.getInstance().refreshClientDeviceDbVersion(true);
                    break;
                }
            }
        }
    }

    /**
     * 并没有从数据库中返回,而是从集合中返回,集合中更新之后就让获取该房间信息与最新的一致
     */
    public List<Room> getAreaList() {
        synchronized (AreaManager.class) {
            canReturn = false;
            // When the list is null, init loads it on its own thread while this thread waits: wait
            // releases the AreaManager monitor so the loader's synchronized block can enter, and
            // the callback's notifyAll wakes this loop. Otherwise the current list is returned at
            // once.
            if (areaList == null) {
                init(new IMsgCallBack() {
                    @Override
                    public void onSuccess(int msg_type, String msg, List<?> datas) {
                        canReturn = true;
                        AreaManager.class.notifyAll();
                    }

                    @Override
                    public void onFail(int msg_type, String msg, List<?> datas) {
                        canReturn = true;

                    }
                });
            } else {
                canReturn = true;
            }
            while (!canReturn) {
                try {
                    AreaManager.class.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return areaList;
        }
    }

    /**
     * 设置当前房间
     */
    public void setCurrentRoom(Room currentRoom) {
        // The id is also stored under room_id so getCurrentRoom can look the room up in the
        // database when no room is held in memory.
        SPUtils.put("room_id", currentRoom.getRoomId());
        this.currentRoom = currentRoom;
    }

    /**
     * 获取当前房间
     */
    public Room getCurrentRoom() {
        if (currentRoom != null) {
            //如果currentRoom不为空，遍历areaList，查看是否更新了，更新了就更新一下
            String currentRoomId = currentRoom.getRoomId();
            // A room with the same id in areaList is returned in place of the held object, so
            // edits made through the list are seen; a null id matches only a room whose id is also
            // null.
            for (int i = 0; i < areaList.size(); i++) {
                String roomId = areaList.get(i).getRoomId();
                if (currentRoomId == null ? roomId == null : currentRoomId.equalsIgnoreCase(roomId)) {
                    return areaList.get(i);
                }
            }
            return currentRoom;
        } else {
            // With no room held, the stored id is read and whatever the database lookup returns
            // becomes the held room.
            String id = (String) SPUtils.get("room_id", "");
            currentRoom = DataBaseUtil.getRoomById(id);
            return currentRoom;
        }
    }

    public int generateRoomGpNo() {
        // Starts from all 511 candidates and strikes out each number a room already uses, so the
        // lowest free one is returned: for rooms using 0xFE00 and 0xFE01 the result is 0xFE02. If
        // every candidate is taken the list is empty and get(0) throws IndexOutOfBoundsException.
        List<Integer> downList = new ArrayList<>();
        // Room group numbers come from 0xFE00 to 0xFFFE, 511 values, which is exactly the range
        // ixvizoHash never returns.
        for (int k = 0xfe00; k <= 0xfffe; k++) {
            downList.add(k);
        }
        // init(null) starts a background reload and getAreaList returns the non-null list without
        // waiting; whether the reload lands first depends on which thread takes the AreaManager
        // lock first.
        AreaManager.getInstance().init(null);
        List<Room> areas = AreaManager.getInstance().getAreaList();
        for (int i = 0; i < areas.size(); i++) {
            int areaGroup = areas.get(i).getGpNo();
            for (int j = 0; j < downList.size(); j++) {
                if (areaGroup == downList.get(j)) {
                    downList.remove(j);
                    j--;
                }
            }
        }
        return downList.get(0);
    }

    /**
     * 生成组号的哈希算法
     */
    private long ixvizoHash(byte[] input, int length, byte type) {

        // Maps the hash into 1 to 65023: modulo 65534 gives 0 to 65533, the increment gives 1 to
        // 65534, and values above 65023 drop by 511. For example, 65533 becomes 65534 and then
        // 65023, 0 becomes 1, and 70000 becomes 4467.
        long hash = FNVHash(input, length, type);

        hash %= 65534;

        hash++;
        if (hash > 65023) {
            hash -= 511;
        }
        return hash;
    }


    private long FNVHash(byte[] input, int length, byte type) {
        // The first length bytes of input are copied into a fresh 7-byte buffer whose last slot
        // holds type; a length above 6, or an input shorter than length, makes arraycopy throw.
        byte[] array = new byte[7];
        System.arraycopy(input, 0, array, 0, length);
        array[6] = type;
        long hash = 0l;
        // The loop covers length + 1 bytes, so the type byte at index 6 is mixed in only when
        // length is 6, as genGrpNum passes. The hash starts at zero, and each step multiplies,
        // masks to 32 bits, then XORs in the next byte.
        for (int i = 0; i < length + 1; i++) {
            hash = (hash * 0x811C9DC5L) & 0xffffffffl;
            hash ^= ByteUtil.byteToInt(array[i]);
        }
        return hash;
    }

    public long genGrpNum(byte[] input, byte type) {
        // input must hold at least six bytes; the result lies in 1 to 65023, outside the room
        // range used by generateRoomGpNo.
        return ixvizoHash(input, 6, type);
    }

    public void checkData(List<BaseControlDevice> devices) {
        synchronized (AreaManager.class) {
            // No copy is made; devices is only read here and must not be null.
            List<BaseControlDevice> listVirtualDevices = devices;
            for (int i = 0; i < areaList.size(); i++) {    //遍历房间
                Room room = areaList.get(i);
                String roomId = room.getRoomId();
                boolean isHavePanelOfRoom = false;
                boolean isHavePanelDaylightOfRoom = false;
                boolean isHavePanelAutoOfRoom = false;
                for (int j = 0; j < listVirtualDevices.size(); j++) { //遍历设备
                    BaseControlDevice baseControlDevice = listVirtualDevices.get(j);
                    // Devices without a room are skipped, room ids are compared ignoring case, and
                    // each of the three flags is set by its own type check.
                    if (baseControlDevice.getRoom() != null) {
                        if (baseControlDevice.getRoom().getRoomId().equalsIgnoreCase(roomId) && baseControlDevice instanceof PanelVirtualAPP) {
                            isHavePanelOfRoom = true;
                        }
                        if (baseControlDevice.getRoom().getRoomId().equalsIgnoreCase(roomId) && baseControlDevice instanceof PanelVirtualAuto) {
                            isHavePanelAutoOfRoom = true;
                        }
                        if (baseControlDevice.getRoom().getRoomId().equalsIgnoreCase(roomId) && baseControlDevice instanceof PanelVirtualDaylight) {
                            isHavePanelDaylightOfRoom = true;
                        }
                    }
                }
                if (!isHavePanelOfRoom) {
                    PanelVirtualAPP panel = new PanelVirtualAPP();
                    panel.setRoom(room);
                    panel.dealSeifBusiness();
                    // Each missing panel is built for the room, set up through dealSeifBusiness
                    // and saved with the true flag; this writes the database, not areaList.
                    DataBaseUtil.saveBleDevice(panel, true, null);
                }
                if (!isHavePanelAutoOfRoom) {
                    PanelVirtualAuto panelAuto = new PanelVirtualAuto();
                    panelAuto.setRoom(room);
                    panelAuto.dealSeifBusiness();
                    DataBaseUtil.saveBleDevice(panelAuto, true, null);
                }
                if (!isHavePanelDaylightOfRoom) {
                    LogUtils.d("Rex", "PanelVirtualDaylight()1");
                    PanelVirtualDaylight panelDaylight = new PanelVirtualDaylight();
                    panelDaylight.setRoom(room);
                    panelDaylight.dealSeifBusiness();
                    DataBaseUtil.saveBleDevice(panelDaylight, true, null);
                }
                // A reload starts once for each room that lacked any panel, so several such rooms
                // start several background inits.
                if (!isHavePanelOfRoom || !isHavePanelDaylightOfRoom || !isHavePanelAutoOfRoom) {
                    AreaManager.getInstance().init(null);
                }
            }
        }
    }
}
