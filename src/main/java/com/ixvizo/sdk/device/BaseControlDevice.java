/*
 * Models a BLE control device stored in the BleList table and sends its commands through
 * FastPacketUtil.FastData, each as a command code, a short byte payload and a timeout. Room
 * changes, renames, deletes and reset modes 0 and 1 first save or delete the row, then run
 * AreaManager.init and DeviceManager.initBleList one after the other, and report to the caller
 * only after that chain. Firmware versions are kept in two places: the main version field and a
 * map of versions keyed by source type. That map is merged by updateSourceTypeVersionMap and
 * restored from detailJson, and any main version below 0x10aa is treated as covering all firmware.
 * processNotify decodes status notifications into runtime fields. The OTA path broadcasts the
 * firmware identity, streams bridge.bin over GATT, then pairs with the bridge again, retrying up
 * to three times, while a Looper keeps the worker thread alive.
 */
package com.ixvizo.sdk.device;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ixvizo.sdk.bleinterface.IHttpCallBack;
import com.ixvizo.sdk.bleinterface.IMethod_Device;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.manger.AreaManager;
import com.ixvizo.sdk.manger.BroadCastManager;
import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.sdk.manger.DeviceManager;
import com.ixvizo.sdk.manger.OPGATTAdapter;
import com.ixvizo.sdk.manger.OTAMaganer;
import com.ixvizo.sdk.model.Ifttt;
import com.ixvizo.sdk.model.Room;
import com.ixvizo.sdk.model.SourceTypeVersion;
import com.ixvizo.sdk.util.ByteUtil;
import com.ixvizo.sdk.util.FastPacketUtil;
import com.ixvizo.sdk.util.FileUtil;
import com.ixvizo.sdk.util.LogUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@DatabaseTable(tableName = "BleList")
public class BaseControlDevice extends BaseBLEDevice implements IMethod_Device, Serializable, Cloneable {
    /**
     * Returned by getVersion(int) when the device supports source types but no map entry matches;
     * callers must treat -1 as no version.
     */
    private static final Integer VERSION_UNKNOWN = -1;// 无法识别的版本号
    public static final short VERSION_BACK_KVV = 0x109a;// 0x109a   4250
    /**
     * Threshold 0x10aa (4266): getVersion(int) and getAllSourceHexVersion read the per-source-type
     * map only when the main version is at or above it, and below it the main version stands for
     * every source type.
     */
    public static final short VERSION_SUPPORT_SOURCETYPE = 0x10aa;// 0x10aa
    public static final short VERSION_SUPPORT_SENSORMAGNETIC = 0x10b0;// 0x10b0
    public static final short STATE_SWITCH_OFF = 0;
    public static final short STATE_SWITCH_ON = 1;
    public static final int FW_UNKNOW = -1;
    public static final int FW_QUERY_ALL = 0xFFFF;
    /**
     * Key used for the main firmware in sourceTypeVersionMap; setSourceTypeVersionMap copies the
     * version under this key into the version field.
     */
    public static final int FW_MAIN = 0;// 主固件

    /**
     * otaType value for sendStartBLE2DALIOTACommandToShortId that selects the 12-byte payload
     * built from file type and resource code.
     */
    public static final int OTABLE2DaliUpgradeTypeClassSKU = 1;// 导轨子设备DALi传感器为产品型号
    /**
     * otaType value that selects the 14-byte payload starting with the decoded source-type hex
     * instead.
     */
    public static final int OTABLE2DaliUpgradeTypeSingle = 2;// 导轨子设备DALi传感器为单个升级

    @DatabaseField
    private short productClass;
    @DatabaseField
    private short productSku;
    /**
     * Main firmware version. setSourceTypeVersionMap overwrites it from the FW_MAIN entry after a
     * short cast, so a value above 0x7fff comes back negative.
     */
    @DatabaseField
    private int version;
    @DatabaseField
    private short shortID;
    private boolean isShortIdSet;
    /**
     * Set from byte 1 of each status notification in processNotify, where any non-zero byte means
     * online.
     */
    private boolean online = false;
    private boolean share = false;//true:共享 false：主人
    private boolean forgetDevice = false;

    @DatabaseField
    private short gpNo;
    /**
     * Raw state byte taken from processNotify; IS_STATE_NORMAL treats 0 as normal.
     */
    protected short state;
    /**
     * Holds the notified raw power divided by ten, with negative raw values stored as 0.
     */
    protected float instantaneousPower;
    private float energy;
    /**
     * ORMLite stores the room as a foreign key and, with auto refresh, loads the Room's fields
     * when the device row is read; null means no room.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Room room;
    /**
     * JSON text that dealSeifBusiness parses with Gson to rebuild sourceTypeVersionMap, which has
     * no column of its own.
     */
    @DatabaseField
    private String detailJson;
    @DatabaseField
    protected String deviceName;
    /**
     * Identify marker: setGetNotify(true) starts a thread that clears it again after about one
     * second.
     */
    private boolean getNotify = false;
    private boolean isNew = false;
    /**
     * Last switch command sent by sendDeviceOpenClose, recorded before the packet goes out rather
     * than when the device replies.
     */
    private int switchState;
    private int noBodySwitchState;
    /**
     * Pair retry counter for sendOta; it is reset to 0 at each OTA start and allows at most three
     * retries.
     */
    private int otaRetryTimes;

    //sourcetype 数量
    private int sourcetypeNum = 1;
    // 用于多子设备 子固件版本号
    private Map<Integer, SourceTypeVersion> sourceTypeVersionMap = new HashMap<>();

    //设备支持的智能参数 key
    public byte[] SUPPORT_SMART_PARAM_KEYS = new byte[0];

    /**
     * Delegates to the superclass clone, which the Cloneable declaration on this class permits.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public void JOIN_ROOM(final IMsgCallBack callBack) {
        // Uses the same class lock as QUIT_ROOM and the identify-clearing thread in setGetNotify,
        // so their synchronous steps run one at a time.
        synchronized (AreaManager.class) {
            LogUtils.d("Jas add_quit", getMac() + " JOIN_ROOM");
            setRoom(AreaManager.getInstance().getCurrentRoom());
            // getCurrentRoom must not return null here, because its area name is read right away.
            LogUtils.d("Jas add_quit", "room:" + getRoom().getAreaName());
            DataBaseUtil.saveBleDevice(this, true, null);
            DeviceManager.getInstance().updateBleListItem(this);
            AreaManager.getInstance().init(new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String content, List<?> list) {
                    DeviceManager.getInstance().initBleList(callBack);
                }

                @Override
                public void onFail(int code, String content, List<?> list) {
                    if (callBack != null) {
                        callBack.onFail(code, content, list);
                    }
                }
            });
        }
    }


    @Override
    public void QUIT_ROOM(final IMsgCallBack callBack) {
        synchronized (AreaManager.class) {
            LogUtils.d("Jas add_quit", getMac() + " QUIT_ROOM");
            setRoom(null);
            DataBaseUtil.saveBleDevice(this, true, null);
            DeviceManager.getInstance().updateBleListItem(this);
            AreaManager.getInstance().init(new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String content, List<?> list) {
                    DeviceManager.getInstance().initBleList(callBack);
                }

                @Override
                public void onFail(int code, String content, List<?> list) {

                }
            });
        }

    }

    @Override
    public void CHOOSE() {
        DeviceManager.getInstance().setCurrentDevice(this);
    }

    /**
     * A null map clears the field. Otherwise the main version follows the map's FW_MAIN entry,
     * cast to short, before the new map replaces the old one.
     */
    public void setSourceTypeVersionMap(Map<Integer, SourceTypeVersion> sourceTypeVersionMap) {
        if (sourceTypeVersionMap == null) {
            this.sourceTypeVersionMap = null;
            return;
        }
        if (sourceTypeVersionMap.containsKey(FW_MAIN)) {
            version = (short) sourceTypeVersionMap.get(FW_MAIN).getVersion();
        }
        this.sourceTypeVersionMap = sourceTypeVersionMap;

    }

    /**
     * 设置子固件版本信息版本
     *
     * @param map
     */
    public void updateSourceTypeVersionMap(Map<Integer, SourceTypeVersion> map) {
        // Merges incoming entries without touching the version field. The main firmware key
        // overwrites key 0, and a sub-firmware replaces the local entry with the same source type
        // under that entry's key. Any other entry is stored one key past each local entry whose
        // source type is smaller: local {0: source type 0} plus an incoming source type 3 puts the
        // new entry at key 1.
        LogUtils.d("Jas", "更新设备版本信息" + map.size() + "  " + sourceTypeVersionMap.size());
        for (Map.Entry<Integer, SourceTypeVersion> entry : map.entrySet()) {
            // An empty local map takes the first incoming entry as is, so the matching loop below
            // then finds that entry by its source type.
            if (sourceTypeVersionMap.size() == 0) {
                LogUtils.d("Jas", "更新设备版本信息为0");
                sourceTypeVersionMap.put(entry.getKey(), map.get(entry.getKey()));
            }
            boolean foundSub = false;
            //本地已有的数据
            for (Map.Entry<Integer, SourceTypeVersion> oneItem : sourceTypeVersionMap.entrySet()) {
                // Main firmware is matched by key, not by source type, and replaces whatever sits
                // at key 0.
                if (entry.getKey() == FW_MAIN) {//当前为主固件
                    LogUtils.d("Jas", "更新设备版本信息为主固件直接覆盖");
                    sourceTypeVersionMap.put(FW_MAIN, map.get(entry.getKey()));
                    break;
                } else {//当前为子固件
                    LogUtils.d("Jas", "更新设备版本信息为子固件");
                    if (oneItem.getValue().getSourceType() == entry.getValue().getSourceType()) {//找到对应的固件
                        LogUtils.d("Jas", "更新设备版本信息为子固件" + oneItem.getKey() + "   " + map.get(entry.getKey()).getSourceType() + "  " + map.get(entry.getKey()).getVersionHex());
                        sourceTypeVersionMap.put(oneItem.getKey(), map.get(entry.getKey()));
                        foundSub = true;
                        break;
                    }
                }
            }
            // 已覆盖对应的子固件，不再追加
            if (foundSub) {
                continue;
            }
            //新固件 sourcetype 大于已有项时放到其后一位
            Map<Integer, SourceTypeVersion> newItems = new HashMap<>();
            // New positions are collected in newItems and added after the walk, because putting
            // new keys into sourceTypeVersionMap while iterating its entry set would disturb the
            // iteration.
            for (Map.Entry<Integer, SourceTypeVersion> findSame : sourceTypeVersionMap.entrySet()) {

                if (entry.getValue().getSourceType() > findSame.getValue().getSourceType()) {
                    LogUtils.d("Jas", "更新设备版本信息为子固件findSame:" + (findSame.getKey() + 1) + "   " + map.get(entry.getKey()).getSourceType() + "  " + map.get(entry.getKey()).getVersionHex());
                    newItems.put(findSame.getKey() + 1, map.get(entry.getKey()));
                }
            }
            sourceTypeVersionMap.putAll(newItems);
        }
    }

    /**
     * 获取当前的版本号
     */
    public String getHexVersion() {
        // Converts version to hex text and drops the first four characters, so with a four-byte
        // conversion only the low two bytes remain; 4266 gives 0x10aa.
        return "0x" + ByteUtil.byteToHexStringNoBlank(ByteUtil.intToByte(version)).substring(4);
    }

    /**
     * 根据 sourcetype 返回对应的版本号 注意 无版本一般为-1
     *
     * @param sourceType
     * @return
     */
    public Integer getVersion(int sourceType) {
        // Example: a main version of 0x109a (4250) is below 0x10aa, so 4250 is returned for every
        // sourceType. At 0x10aa or above, the first map entry with a matching source type wins,
        // and no match gives -1.
        int localVersion = getVersion();
        if (localVersion < VERSION_SUPPORT_SOURCETYPE) {//当前设备版本不支持sourcetype
            Integer sourcetypeVersion = Integer.valueOf(getVersion());
            LogUtils.d("Jasota", "       本地版本 不支持sourcetype：" + sourcetypeVersion);
            return sourcetypeVersion;
        } else {
            for (Map.Entry<Integer, SourceTypeVersion> entry : sourceTypeVersionMap.entrySet()) {
                if (entry.getValue().getSourceType() == sourceType) {
                    int lvVersion = entry.getValue().getVersion();
                    LogUtils.d("Jasota", "       本地版本 支持sourcetype：" + lvVersion);
                    return lvVersion;
                }
            }
            LogUtils.d("Jasota", "       本地版本 不识别：" + VERSION_UNKNOWN);
            return VERSION_UNKNOWN;
        }
    }

    /**
     * 获取所有版本
     */
    @JSONField(serialize = false)
    public Map<Integer, SourceTypeVersion> getAllSourceHexVersion() {
        // Returns a new map on each call, so callers can change its keys freely. In the map
        // branch, though, the SourceTypeVersion values are the same instances the device holds.
        Map<Integer, SourceTypeVersion> allMap = new HashMap();
        int lvVersion = getVersion();
        // Older firmware gets one synthetic entry, with key 0 and source type 0, that carries the
        // main version.
        if (lvVersion < VERSION_SUPPORT_SOURCETYPE) {
            SourceTypeVersion sourceTypeVersion = new SourceTypeVersion();
            sourceTypeVersion.setSourceType(0);
            sourceTypeVersion.setVersion(Integer.valueOf(lvVersion));
            allMap.put(0, sourceTypeVersion);
            LogUtils.d("jas", "设置页面获取版本<10aa： " + Integer.valueOf(lvVersion));
        } else {
            for (Map.Entry<Integer, SourceTypeVersion> entry : sourceTypeVersionMap.entrySet()) {
                LogUtils.d("jas", "设置页面获取版本>10aa sourcetype:" + entry.getValue().getSourceType() + "   version:" + entry.getValue().getVersion());
                allMap.put(entry.getKey(), entry.getValue());
            }
        }
        return allMap;
    }


    /**
     * Base devices report no default name; setDeviceDefaultName builds one from the MAC instead.
     */
    public String getDefaultName() {
        return null;
    }

    public void setDeviceDefaultName() {
        // Takes the characters at indexes 8 to 11 of the MAC, so the MAC text must be at least 12
        // characters long.
        setDeviceName("OP_" + getMac().substring(8, 12));
    }

    public void setDeviceDefaultNamePlusNo() {
        setDeviceDefaultName();
        // Appends a space and DeviceManager's count of same-type devices, counted after the base
        // name has been set.
        setDeviceName(getDeviceName() + " " + (DeviceManager.getInstance().getSameTypeDeviceNum(this)));
    }

    /**
     * 加入组
     */
    @Override
    public void sendAddGroup(int group, int groupbrightness, final IMsgCallBack callBack) {
        // Only the group number is sent, cut to a short and written as two bytes; groupbrightness
        // appears only in the log. callBack must not be null, because both results are forwarded
        // to it without a check.
        LogUtils.d("Jas", "开始绑定组 " + group + " " + (short) groupbrightness);
        byte[] value = new byte[2];
        System.arraycopy(ByteUtil.shortToByte((short) group), 0, value, 0, 2);
        FastPacketUtil.FastData(this, (short) 771, value, 3000, new IMsgCallBack() {
            @Override
            public void onSuccess(int code, String content, List<?> list) {
                callBack.onSuccess(code, content, list);
            }

            @Override
            public void onFail(int code, String content, List<?> list) {
                callBack.onFail(code, content, list);
            }
        });
    }


    /**
     * 脱离组
     */
    @Override
    public void sendDelGroup(int group, final IMsgCallBack callBack) {
        // Sends the same two-byte group payload as sendAddGroup under a different command code;
        // callBack must again be non-null.
        LogUtils.d("Jas", "开始脱离组 " + group);
        byte[] value = new byte[2];
        System.arraycopy(ByteUtil.shortToByte((short) group), 0, value, 0, 2);
        FastPacketUtil.FastData(this, (short) 773, value, 3000, new IMsgCallBack() {
            @Override
            public void onSuccess(int code, String content, List<?> list) {
                callBack.onSuccess(code, content, list);
            }

            @Override
            public void onFail(int code, String content, List<?> list) {
                callBack.onFail(code, content, list);
            }
        });
    }

    /**
     * 处理智能参数
     */
    @Override
    public void dealSmartParam(final byte[] value) {

    }

    /**
     * Copies each key byte into a new array of the same length, so the payload is a byte-for-byte
     * copy of keys. It uses a longer 5000 ms timeout and passes callBack to FastData unwrapped.
     */
    @Override
    public void queryAllSmartParam(byte[] keys, final IMsgCallBack callBack) {
        LogUtils.d("Jas", "开始读取所有智能参数 keys=" + ByteUtil.byteToHexStringNoBlank(keys));
        byte[] keyArray = new byte[keys.length];
        for (int i = 0; i < keys.length; i++) {
            byte[] key = new byte[1];
            key[0] = keys[i];
            System.arraycopy(key, 0, keyArray, i, 1);
        }
        FastPacketUtil.FastData(this, (short) 920, keyArray, 5000, callBack);

    }

    /**
     * Packs each pair as one key byte followed by valueLength[i] bytes of values[i], with four
     * 0xff bytes after each pair when the KVV flag is set. Empty or mismatched arrays return
     * quietly without calling callBack.
     */
    @Override
    public void setAllSmartParam(int[] keys, byte[][] values, int[] valueLength, boolean isSupportKVVProtocol, final IMsgCallBack callBack) {
        LogUtils.d("Jas", "setAllSmartParam kvv:" + isSupportKVVProtocol);
        if (keys.length == 0 || values.length == 0 || valueLength.length == 0) {
            LogUtils.d("Jas", "有参数没有填写");
            return;
        }
        if (keys.length != values.length || keys.length != valueLength.length || values.length != valueLength.length) {
            LogUtils.d("Jas", "参数长度不一致");
            return;
        }
        int msgLength = 0;
        int i = 0;
        for (; i < keys.length; i++) {
            msgLength += valueLength[i];
        }
        byte[] msg = null;

        // Size is the sum of value lengths plus one byte per key: keys {1,2} with lengths {2,1}
        // give 5 bytes, or 5 + 2*4 = 13 bytes with KVV trailers.
        msgLength += keys.length;
        if (!isSupportKVVProtocol) {
            msg = new byte[msgLength];
        } else {
            msg = new byte[msgLength + keys.length * 4];
        }
        LogUtils.d("Jas", "setAllSmartParam msg length:" + msg.length);
        int nowLength = 0;
        for (int j = 0; j < keys.length; j++) {
            int key = keys[j];
            byte[] value = values[j];
            int length = valueLength[j];
            LogUtils.d("Jas", "开始配置参数: key" + key + " value：" + ByteUtil.byteToHexStringNoBlank(value) + " valueLength：" + length);
            byte[] byteKey = new byte[1];
            byteKey[0] = (byte) key;
            System.arraycopy(byteKey, 0, msg, nowLength, 1);
            // values[j] must hold at least valueLength[j] bytes, or arraycopy throws
            // IndexOutOfBoundsException.
            System.arraycopy(value, 0, msg, nowLength + 1, length);
            nowLength += 1 + length;
            if (isSupportKVVProtocol) {
                byte[] kvvTrailer = new byte[4];
                kvvTrailer[0] = (byte) 0xff;
                kvvTrailer[1] = (byte) 0xff;
                kvvTrailer[2] = (byte) 0xff;
                kvvTrailer[3] = (byte) 0xff;
                System.arraycopy(kvvTrailer, 0, msg, nowLength, 4);
                nowLength += 4;
            }
        }
        LogUtils.d("Jas", "msg：" + ByteUtil.byteToHexStringNoBlank(msg));

        FastPacketUtil.FastData(this, (short) 922, msg, 3000, new IMsgCallBack() {
            @Override
            public void onSuccess(int code, String content, List<?> list) {
                if (callBack != null) {
                    callBack.onSuccess(code, content, list);
                }
            }

            @Override
            public void onFail(int code, String content, List<?> list) {
                if (callBack != null) {
                    // On failure only the code is forwarded; content and list are replaced by
                    // null.
                    callBack.onFail(code, null, null);
                }
            }
        });
    }

    /**
     * 从 detailJson 恢复子固件版本信息
     */
    public void dealSeifBusiness() {
        // Gson reads detailJson as a whole BaseControlDevice, but only its map is kept. The
        // fastjson annotation on the getter has no effect on Gson, which fills fields directly.
        // Going through setSourceTypeVersionMap also updates version from the FW_MAIN entry.
        if (getDetailJson() != null) {
            try {
                BaseControlDevice tempDevice = new Gson().fromJson(getDetailJson(), BaseControlDevice.class);
                if (tempDevice != null) {
                    setSourceTypeVersionMap(tempDevice.getSourceTypeVersionMap());
                }
            } catch (Exception e) {
                // Text that cannot be parsed is dropped, so later calls skip the parse; the
                // current map stays as it is.
                setDetailJson(null);
                LogUtils.d("jas", "json数据转换异常:" + getDetailJson());
            }
        }
    }


    /**
     * 设备重启
     */
    @Override
    public void sendReboot() {
        LogUtils.d("Jas", "开始重启设备");
        // Reboot with no payload and no callback; sendRebootCallback sends the same command and
        // reports through its callback.
        FastPacketUtil.FastData(this, (short) 525, null, 3000, null);
    }

    /**
     * 设备重启
     */
    public void sendRebootCallback(IMsgCallBack callBack) {
        LogUtils.d("Jas", "sendRebootCallback");
        FastPacketUtil.FastData(this, (short) 525, null, 3000, callBack);
    }

    /**
     * 添加/更新场景
     */
    @Override
    public void sendAddUpdateScene(int sceneid, IMsgCallBack callBack) {
        LogUtils.d("Jas", "开始添加/更新场景" + sceneid);
        // The scene id is sent as the four-byte result of intToByte; deleting and calling a scene
        // use the same layout.
        byte[] value = ByteUtil.intToByte(sceneid);
        FastPacketUtil.FastData(this, (short) 777, value, 3000, callBack);
    }

    /**
     * 删除场景
     */
    @Override
    public void sendDelScene(int sceneid, IMsgCallBack callBack) {
        LogUtils.d("Jas", "开始删除场景" + sceneid);
        byte[] value = ByteUtil.intToByte(sceneid);
        FastPacketUtil.FastData(this, (short) 779, value, 3000, callBack);
    }

    /**
     * 调用场景
     */
    @Override
    public void sendCallScene(int sceneid, IMsgCallBack callBack) {
        LogUtils.d("Jas", "开始调用场景" + sceneid);
        byte[] value = ByteUtil.intToByte(sceneid);
        // Sends the same four-byte scene payload, but the reply is not passed to callBack.
        FastPacketUtil.FastData(this, (short) 781, value, 3000, null);
    }


    /**
     * 设置清除
     */
    public void setReset(final IMsgCallBack callBack) {
        LogUtils.d("Jas", "设置清除 ");
        // Clear command with no payload; the result goes straight to callBack.
        FastPacketUtil.FastData(this, (short) 800, null, 3000, callBack);
    }

    /**
     * 恢复出厂设置
     *
     * @param updateToCloud 是否上传到云端
     */
    @Override
    public void sendReset(final int backMode, final  IMsgCallBack callBack, final boolean updateToCloud) {
        // callBack must not be null, because its hashCode is read here and every branch calls it
        // without a check. The device receives one byte: 1 for backMode 1 or 3, and 0 otherwise,
        // so backMode 0 sends 0x00.
        LogUtils.d("Jas", "开始重置设备  callBack = " + callBack.hashCode());
        byte[] value = new byte[1];
        short backState = 0;
        if (backMode == 1) {
            backState = 1;
        } else if (backMode == 3) {
            backState = 1;
        }

        byte[] backByte = ByteUtil.short8ToByte(backState);
        System.arraycopy(backByte, 0, value, 0, 1);
        FastPacketUtil.FastData(this, (short) 519, value, 3000, new IMsgCallBack() {
            @Override
            public void onSuccess(int code, String content, List<?> list) {
                // Mode 0 removes the device locally. It drops the GATT link if this is the
                // connected device, deletes its IFTTT rows and its row, and removes it from the
                // list, then reloads areas and the device list before reporting.
                if (backMode == 0) {
                    // getConnectDevice must return a device here, since its MAC is compared right
                    // away.
                    if (DeviceManager.getInstance().getConnectDevice().getMac().equalsIgnoreCase(getMac())) {
                        OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
                        OPGATTAdapter.getInstance().disConnect();
                    }
                    DataBaseUtil.deleteDeviceIftttByDevice(BaseControlDevice.this);
                    DataBaseUtil.deleteDevice(BaseControlDevice.this);
                    DeviceManager.getInstance().removeBleDevice(BaseControlDevice.this);
                    // Blocks the thread running this callback for 500 ms before the area reload
                    // starts.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    AreaManager.getInstance().init(new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String content, List<?> list) {
                            DeviceManager.getInstance().initBleList(new IMsgCallBack() {
                                @Override
                                public void onSuccess(final int code , final String content , final List<?> list) {
                                    if (updateToCloud) {
                                        /**
                                         * 上传到云端
                                         */
                                        BusinessManager.getInstance().updateAllDatas(new IHttpCallBack() {
                                            @Override
                                            public void onSuccess(JSONObject obj, String httpContent) {
                                                try {
                                                    Thread.sleep(500);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                LogUtils.d("Jas", "updateAllDatas success callBack = " + callBack.hashCode());
                                                callBack.onSuccess(code, content, list);
                                            }

                                            @Override
                                            public void onFail(int httpCode, String httpContent) {
                                                LogUtils.d("Jas", "updateAllDatas fail callBack = " + callBack.hashCode());
                                                try {
                                                    Thread.sleep(500);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                // Upload failure codes 104 and 131 still count as
                                                // success and pass on the reset's own code, content
                                                // and list; any other failure code reaches
                                                // callBack.onFail.
                                                if (httpCode != 104 && httpCode != 131) {
                                                    callBack.onFail(httpCode, null, null);
                                                } else {
                                                    callBack.onSuccess(code, content, list);
                                                }
                                            }
                                        });
                                    } else {
                                        LogUtils.d("Jas", "不上传数据");
                                        callBack.onSuccess(code, content, list);
                                    }
                                }
                                @Override
                                public void onFail(int code, String content, List<?> list) {
                                    callBack.onFail(code, content, list);
                                }
                            });
                        }

                        @Override
                        public void onFail(int code, String content, List<?> list) {
                            callBack.onFail(code, content, list);
                        }
                    });
                } else if (backMode == 1) {
                    // Mode 1 keeps the device but unbinds it. IFTTT rows are deleted and the room
                    // is cleared and saved, then areas and the list are reloaded; a failure in
                    // either reload is not reported.
                    DataBaseUtil.deleteDeviceIftttByDevice(BaseControlDevice.this);
                    setRoom(null);
                    DataBaseUtil.saveBleDevice(BaseControlDevice.this, true, null);
                    AreaManager.getInstance().init(new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String content, List<?> list) {
                            DeviceManager.getInstance().initBleList(new IMsgCallBack() {
                                @Override
                                public void onSuccess(int code, String content, List<?> list) {
                                    callBack.onSuccess(code, content, list);
                                }

                                @Override
                                public void onFail(int code, String content, List<?> list) {
                                }
                            });
                        }

                        @Override
                        public void onFail(int code, String content, List<?> list) {
                        }
                    });
                }else if (backMode == 3) {
                    // Mode 3 only reports success; after a successful send, any other mode value
                    // leaves callBack uncalled.
                    callBack.onSuccess(code, content, list);
                }
            }
            @Override
            public void onFail(int code, String content, List<?> list) {
                callBack.onFail(code, content, list);
            }
        });
    }

    /**
     * 删除设备
     */
    public void DELETE(final IMsgCallBack callBack, final boolean updateToCloud) {
        // Works only on local data and, unlike sendReset, sends nothing to the device. After
        // deleting the IFTTT rows and the row, it sleeps 500 ms on the caller's thread, then
        // reloads areas and the device list.
        DataBaseUtil.deleteDeviceIftttByDevice(this);
        DataBaseUtil.deleteDevice(this);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        AreaManager.getInstance().init(new IMsgCallBack() {
            @Override
            public void onSuccess(int code, String content, List<?> list) {
                DeviceManager.getInstance().initBleList(new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String content, List<?> list) {
                        if(updateToCloud){
                            /**
                             * 上传到云端
                             */
                            BusinessManager.getInstance().updateAllDatas(new IHttpCallBack() {
                                @Override
                                public void onSuccess(JSONObject obj, String content) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    callBack.onSuccess(200, null, null);
                                }

                                @Override
                                public void onFail(int code, String content) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // A failed upload is still reported as success with code 200,
                                    // so callers only see failures from the local reloads.
                                    callBack.onSuccess(200, null, null);
                                }
                            });
                        }else {
                            callBack.onSuccess(200, null, null);
                        }
                    }

                    @Override
                    public void onFail(int code, String content, List<?> list) {
                        callBack.onFail(code, content, list);
                    }
                });
            }

            @Override
            public void onFail(int code, String content, List<?> list) {
                callBack.onFail(code, content, list);
            }
        });
    }

    /**
     * 修改名称
     */
    public void MODIFY_NAME(final String deviceName, final IMsgCallBack callBack) {
        // Changes only the local name and row; sendAlterDeviceName is the method that talks to the
        // device. The list is reloaded before the areas, the reverse of the other flows, and a
        // failed list reload is not reported.
        this.deviceName = deviceName;
        DataBaseUtil.saveBleDevice(this, true, null);
        DeviceManager.getInstance().initBleList(new IMsgCallBack() {
            @Override
            public void onSuccess(int code, String content, List<?> list) {
                AreaManager.getInstance().init(callBack);
            }

            @Override
            public void onFail(int code, String content, List<?> list) {
            }
        });
    }

    /**
     * 开关DEVICE
     */
    @Override
    public void sendDeviceOpenClose(final int state, IMsgCallBack callBack) {
        // Only STATE_SWITCH_ON sends 0x01, and any other state sends 0x00. switchState is set
        // before sending, and callBack is never used.
        byte[] value = new byte[1];
        if (state == STATE_SWITCH_ON) {
            switchState = 1;
            byte[] backByte = new byte[]{0x01};
            LogUtils.d("Jas", "打开设备");
            System.arraycopy(backByte, 0, value, 0, 1);
        } else {
            switchState = 0;
            LogUtils.d("Jas", "关闭设备");
            byte[] backByte = new byte[]{0x00};
            System.arraycopy(backByte, 0, value, 0, 1);
        }
        FastPacketUtil.FastData(this, (short) 785, value, 3000, null);
    }

    /**
     * 查询DEVICE 名称
     */
    @Override
    public void sendQueryDeviceName(final IMsgCallBack callBack) {
        LogUtils.d("Jas", "查询设备名称");
        FastPacketUtil.FastData(this, (short) 530, null, 3000, new IMsgCallBack() {
            @Override
            public void onSuccess(int code, String content, List<?> list) {
                // The reply content becomes the in-memory name; the row is not saved here.
                deviceName = content;
                callBack.onSuccess(code, content, list);
            }

            @Override
            public void onFail(int code, String content, List<?> list) {
                callBack.onFail(code, content, list);
            }
        });
    }

    /**
     * 设置DEVICE 名称
     */
    @Override
    public void sendAlterDeviceName(final String deviceName, final IMsgCallBack callBack) {
        LogUtils.d("Jas", "开始修改名称:");
        byte[] value = new byte[6];
        // getBytes uses the platform default charset, so the limit is six encoded bytes rather
        // than six characters. Shorter names are padded with the zero bytes of the new array.
        byte[] rawValue = deviceName.getBytes();
        //只取前 6 个字节
        System.arraycopy(rawValue, 0, value, 0, Math.min(rawValue.length, value.length));
        FastPacketUtil.FastData(this, (short) 517, value, 3000, new IMsgCallBack() {
            @Override
            public void onSuccess(int code, String content, List<?> list) {
                if (callBack != null) {
                    callBack.onSuccess(code, content, list);
                }
            }

            @Override
            public void onFail(int code, String content, List<?> list) {
                if (callBack != null) {
                    callBack.onFail(code, content, list);
                }
            }
        });
    }


    /**
     * 设备identify
     */
    public void sendIdentify(int count) {
        LogUtils.d("Jas", "设备识别");
        byte[] value = new byte[1];
        // Only one byte of the converted count is sent.
        byte[] backByte = ByteUtil.short8ToByte((short) count);
        System.arraycopy(backByte, 0, value, 0, 1);
        FastPacketUtil.FastData(this, (short) 880, value, 3000, null);
    }

    public void sendDetailQuest(IMsgCallBack callBack) {
        // Detail query with no payload and a shorter 1500 ms timeout.
        FastPacketUtil.FastData(this, (short) 549, null, 1500, callBack);
    }

    /**
     * 删除ifttt
     */
    public void sendDelIfttt(int index, IMsgCallBack callBack) {
        // The IFTTT index is sent as the four-byte intToByte result.
        FastPacketUtil.FastData(this, (short) 563, ByteUtil.intToByte(index), 3000, callBack);
    }

    /**
     * ifttt 设定
     */
    public void sendIftttSetting(Ifttt currentIfttt, IMsgCallBack callBack) {
        LogUtils.d("Jas", "ifttt设定 " + ByteUtil.byteToHexStringNoBlank(currentIfttt.getMsg()));
        // The payload is the Ifttt's prebuilt message; currentIfttt must not be null, because it
        // is logged first.
        FastPacketUtil.FastData(this, (short) 551, currentIfttt.getMsg(), 3000, callBack);
    }

    /**
     * 开始上报通知
     */
    public void SEND_BEGIN_NOTIFY() {
        FastPacketUtil.FastData(this, (short) 1537, null, 3000, null);
    }

    @Override
    public boolean IS_STATE_NORMAL() {
        // Normal means the last notified state is 0, the same value as STATE_SWITCH_OFF.
        return state == STATE_SWITCH_OFF;
    }

    @Override
    public boolean IS_STATE_FAULT() {
        // Always reports true at this level, whatever the notified state.
        return true;
    }

    @Override
    public boolean IS_STATE_LIEF_END() {
        return true;
    }

    /**
     * 解析设备通知
     */
    public void processNotify(byte[] value) {
        // Reads fixed offsets: byte 0 is the short id, byte 1 the online flag, and bytes 2-3 are
        // skipped. The group comes from offset 4, the state byte from 6, byte 7 is skipped, and
        // power comes from offset 8. The array must reach at least index 8, or an
        // ArrayIndexOutOfBoundsException is thrown.
        int i = 0;
        shortID = ByteUtil.byteToShort(value[i]);
        i++;
        online = (short) value[i] != 0;
        i++;
        i++;
        i++;
        gpNo = ByteUtil.byteToShort(value, i);
        i++;
        i++;
        state = (short) value[i];
        i++;
        i++;
        short power = ByteUtil.byteToShort(value, i);
        // Negative raw power becomes 0; a raw value of 125 gives 12.5 after the division by ten
        // below.
        short validPower = (power >= 0 && power < 0xffff ? power : 0);
        instantaneousPower = (float) (validPower / 10.0);
    }

    public void setNotifyInfo(BaseControlDevice bd) {
        // Copies only power and state from another instance; short id, online flag and group keep
        // their current values.
        this.instantaneousPower = bd.getInstantaneousPower();
        this.state = bd.getState();
    }

    /**
     * Starts device OTA with count as the four-byte intToByte payload and no callback.
     */
    public void sendStartOTACommand(int count) {
        LogUtils.d("Jas", "设备开始ota升级");
        byte[] value = ByteUtil.intToByte(count);
        byte[] msg = new byte[4];
        System.arraycopy(value, 0, msg, 0, 4);
        FastPacketUtil.FastData(this, (short) 615, msg, 3000, null);
    }

    public void sendStartBLE2DALIOTACommandToShortId(int otaType, int fileType, int resCode,
                                                     int crcCode, int fileLength, String sourceType,
                                                     IMsgCallBack callBack) {
        LogUtils.d("Jas", "导轨子设备开始ota升级 otaType:" + otaType);
        // Class/SKU layout: bytes 0-1 and 2-3 take bytes 2-3 of the converted fileType and
        // resCode, bytes 4-7 hold crcCode and bytes 8-11 hold fileLength.
        if (otaType == OTABLE2DaliUpgradeTypeClassSKU) {
            byte[] msg = new byte[12];
            System.arraycopy(ByteUtil.intToByte(fileType), 2, msg, 0, 2);
            System.arraycopy(ByteUtil.intToByte(resCode), 2, msg, 2, 2);
            System.arraycopy(ByteUtil.intToByte(crcCode), 0, msg, 4, 4);
            System.arraycopy(ByteUtil.intToByte(fileLength), 0, msg, 8, 4);
            FastPacketUtil.FastData(this, (short) 653, msg, 3000, callBack);
        } else if (otaType == OTABLE2DaliUpgradeTypeSingle) {
            // Single layout: the decoded sourceType fills the front and must fit in six bytes,
            // because the CRC follows at 6-9 and the length at 10-13. Any other otaType sends
            // nothing and never calls back.
            byte[] msg = new byte[14];
            byte[] sourceTypeBuf = ByteUtil.hexStrToByte(sourceType);
            System.arraycopy(sourceTypeBuf, 0, msg, 0, sourceTypeBuf.length);
            System.arraycopy(ByteUtil.intToByte(crcCode), 0, msg, 6, 4);
            System.arraycopy(ByteUtil.intToByte(fileLength), 0, msg, 10, 4);
            FastPacketUtil.FastData(this, (short) 651, msg, 3000, callBack);
        }

    }

    /**
     * 开始源版本查询
     */
    public void sendSourceTypeVersionQuery(final int sourceType, IMsgCallBack callback) {
        LogUtils.d("Jas", "设备开始sourceType及版本查询 sourceType=" + sourceType);
        byte[] value = new byte[2];
        // sourceType is cast to short and sent as two bytes.
        System.arraycopy(ByteUtil.shortToByte((short) sourceType), 0, value, 0, 2);
        FastPacketUtil.FastData(this, (short) 619, value, 3000, callback);
    }

    /**
     * Bridge OTA: sets the OTA business and broadcasts the change, then broadcasts product class,
     * SKU and version as a six-byte packet. After a 300 ms wait it streams bridge.bin from the OTA
     * path over GATT; the sleeps block the calling thread.
     */
    @Override
    public void sendOta(IMsgCallBack callback) {
        BusinessManager.getInstance().setCurrentBusiness(BusinessManager.BUSINESS_OTA);
        Intent intent = new Intent("BUSINESS_CHANGE");
        BroadCastManager.getInstance().sendBroadCast(intent);
        LogUtils.d("Jas", "OTA升级,准备群升");
        byte[] value = new byte[6];
        System.arraycopy(ByteUtil.shortToByte(productClass), 0, value, 0, 2);
        System.arraycopy(ByteUtil.shortToByte(productSku), 0, value, 2, 2);
        System.arraycopy(ByteUtil.shortToByte((short) version), 0, value, 4, 2);
        // Sent with FastData_Broadcast rather than to this device. Class goes at bytes 0-1, SKU at
        // 2-3, and version, cut to short, at 4-5.
        FastPacketUtil.FastData_Broadcast((short) 752, value, 3000, null);
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        LogUtils.d("Jas", "OTA升级,发送固件");
        byte[] fileData = FileUtil.readByteFromFile(OTAMaganer.getInstance().getOtaPath() + "/bridge.bin");
        otaRetryTimes = 0;
        OPGATTAdapter.getInstance().gattOta(fileData, new IMsgCallBack() {
            @Override
            public void onSuccess(int code, String content, List<?> list) {
                try {
                    // Waits 4 s on the callback thread before pairing with the bridge again.
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // If this thread has no Looper, one is prepared and later run with Looper.loop,
                // which blocks until one of the quit calls below. A thread that already has a
                // Looper keeps it and skips both steps.
                final boolean ownLooper = Looper.myLooper() == null;
                if (ownLooper) {
                    Looper.prepare();
                }
                final Looper looper = Looper.myLooper();
                final BridgeDevice bridgeDevice = new BridgeDevice();
                // The bridge is reached again through the MAC of the last connected device, which
                // must not be null here.
                bridgeDevice.setMac(DeviceManager.getInstance().getLastConnectedDevice().getMac());
                // 执行 pair 方法连接 mac 对应的网关设备
                bridgeDevice.pair(new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String content, List<?> list) {
                        LogUtils.d("Jas", "ota登录成功");
                        LogUtils.d("Jas", "OTA升级,通知开始群升");
                        FastPacketUtil.FastData(BaseControlDevice.this, (short) 752, null, 3000, null);
                        // 420000 ms (seven minutes) after the start command, the business returns
                        // to none and an own Looper is quit, which ends the blocking loop.
                        new Handler(looper).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BusinessManager.getInstance().setCurrentBusiness(BusinessManager.BUSINESS_NONE);
                                if (ownLooper) {
                                    looper.quit();
                                }
                            }
                        }, 420000);
                    }

                    @Override
                    public void onFail(int code, String content, List<?> list) {
                        LogUtils.d("Jas", "连接ota登录失败");
                        // Retries pair with this same listener up to three more times, then
                        // reports code 1 and quits an own Looper.
                        if (otaRetryTimes < 3) {
                            otaRetryTimes++;
                            bridgeDevice.pair(this);
                        } else {
                            callback.onFail(1, null, null);
                            if (ownLooper) {
                                looper.quit();
                            }
                        }
                    }
                });
                if (ownLooper) {
                    Looper.loop();
                }
            }

            @Override
            public void onFail(int code, String content, List<?> list) {
                // A failed GATT transfer resets the business at once and forwards the error.
                BusinessManager.getInstance().setCurrentBusiness(BusinessManager.BUSINESS_NONE);
                callback.onFail(code, content, list);
            }
        });
    }

    public float getEnergy() {
        return energy;
    }

    /**
     * 获取当前所属组号
     */
    public short getGpNo() {
        return gpNo;
    }

    public float getInstantaneousPower() {
        return instantaneousPower;
    }

    public short getProductClass() {
        return productClass;
    }

    public short getProductSku() {
        return productSku;
    }

    public Room getRoom() {
        return room;
    }

    public short getShortID() {
        return shortID;
    }

    public boolean isGetNotify() {
        return getNotify;
    }

    public short getState() {
        return state;
    }

    /**
     * Returns the live map, not a copy, and is left out of fastjson serialization.
     */
    @JSONField(serialize = false)
    public Map<Integer, SourceTypeVersion> getSourceTypeVersionMap() {
        return sourceTypeVersionMap;
    }

    public boolean isShortIdSet() {
        return isShortIdSet;
    }

    public void setEnergy(float energy) {
        this.energy = energy;
    }

    public void setGpNo(short gpNo) {
        this.gpNo = gpNo;
    }

    public void setInstantaneousPower(float instantaneousPower) {
        this.instantaneousPower = instantaneousPower;
    }

    public void setProductClass(short productClass) {
        this.productClass = productClass;
    }

    public void setProductSku(short productSku) {
        this.productSku = productSku;
    }

    /**
     * Changes memory only; JOIN_ROOM, QUIT_ROOM and reset mode 1 save the row after calling it.
     */
    public void setRoom(Room room) {
        this.room = room;
    }

    public void setShortID(short shortID) {
        this.shortID = shortID;
    }

    public void setShortIdSet(boolean shortIdSet) {
        isShortIdSet = shortIdSet;
    }

    public void setState(short state) {
        this.state = state;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isShare() {
        return share;
    }

    public void setShare(boolean share) {
        this.share = share;
    }

    public boolean isForgetDevice() {
        return forgetDevice;
    }

    public void setForgetDevice(boolean forgetDevice) {
        this.forgetDevice = forgetDevice;
    }

    /**
     * Setting true starts a thread that waits about one second, then, under the AreaManager lock,
     * clears the flag on whichever list device has this short id and refreshes its list item. This
     * instance is cleared only if it is that device; setting false just stores the value.
     */
    public void setGetNotify(boolean getNotify) {
        this.getNotify = getNotify;
        if (getNotify) {
            /**
             * 1 秒后清除 identify 标记
             */
            LogUtils.d("Jas", getMac() + "收到identify");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    synchronized (AreaManager.class) {
                        // shortID is read when the thread runs, a second later, not when the flag
                        // was set.
                        BaseControlDevice tempDevice = DeviceManager.getInstance().getDeviceByShortId(shortID);
                        if (tempDevice != null) {
                            tempDevice.getNotify = false;
                            DeviceManager.getInstance().updateBleListItem(tempDevice);
                        }
                    }
                }
            }).start();
        }
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public void keepUserInput(BaseControlDevice user) {
    }

    public int getSwitchState() {
        return switchState;
    }

    public void setSwitchState(int switchState) {
        this.switchState = switchState;
    }

    public String getDetailJson() {
        return detailJson;
    }

    public void setDetailJson(String detailJson) {
        this.detailJson = detailJson;
    }

    public int getNoBodySwitchState() {
        return noBodySwitchState;
    }

    public void setNoBodySwitchState(int noBodySwitchState) {
        this.noBodySwitchState = noBodySwitchState;
    }

    public int getSourcetypeNum() {
        return sourcetypeNum;
    }

    public void setSourcetypeNum(int sourcetypeNum) {
        this.sourcetypeNum = sourcetypeNum;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Unlike setSourceTypeVersionMap, leaves the map's FW_MAIN entry unchanged.
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Sends the same identify command as sendIdentify with the count fixed at 1, but reports
     * through callBack.
     */
    public void sendIdentifyDevice(IMsgCallBack callBack) {
        byte[] value = new byte[1];
        byte[] backByte = ByteUtil.short8ToByte((short) 1);
        System.arraycopy(backByte, 0, value, 0, 1);
        FastPacketUtil.FastData(this, (short) 880, value, 3000, callBack);
    }

    /**
     * Sends the mode-0 reset byte with the same command as sendReset but does none of its local
     * cleanup.
     */
    public void sendResetDevice(IMsgCallBack callBack) {
        byte[] value = new byte[1];
        byte[] backByte = ByteUtil.short8ToByte((short) 0);
        System.arraycopy(backByte, 0, value, 0, 1);
        FastPacketUtil.FastData(this, (short) 519, value, 3000, callBack);
    }

    /**
     * The type is sent as a single byte.
     */
    public void getAPData(int type, IMsgCallBack callBack) {
        byte[] value = new byte[1];
        byte[] backByte = ByteUtil.short8ToByte((short) type);
        System.arraycopy(backByte, 0, value, 0, 1);
        FastPacketUtil.FastData(this, (short) 746, value, 3000, callBack);
    }

    public void postChangeAPConfigData(String ssidHex, IMsgCallBack callBack) {

        // The decoded SSID bytes are copied into an array of the same size, so the payload equals
        // the decoded hex; postAPConfigData builds the same payload for another command code.
        byte[] ssidByte = ByteUtil.hexStrToByte(ssidHex);
        byte[] dataByte = new byte[ssidByte.length];
        int index = 0;
        System.arraycopy(ssidByte, 0, dataByte, index, ssidByte.length);

        FastPacketUtil.FastData(this, (short) 689, dataByte, 3000, callBack);
    }

    public void postAPConfigData(String ssidHex, IMsgCallBack callBack) {

        byte[] ssidByte = ByteUtil.hexStrToByte(ssidHex);
        byte[] dataByte = new byte[ssidByte.length];
        int index = 0;
        System.arraycopy(ssidByte, 0, dataByte, index, ssidByte.length);

        FastPacketUtil.FastData(this, (short) 748, dataByte, 3000, callBack);
    }

    /**
     * The log index is sent as a single byte.
     */
    public void getDeviceLog(int index, IMsgCallBack callBack) {
        byte[] value = new byte[1];
        byte[] backByte = ByteUtil.short8ToByte((short) index);
        System.arraycopy(backByte, 0, value, 0, 1);
        FastPacketUtil.FastData(this, (short) 750, value, 3000, callBack);
    }

    public String getSourceTypeModel() {
        // Appends the text left after the first four hex characters of each source type, in
        // HashMap iteration order, which HashMap does not define; an empty map gives an empty
        // string.
        String model = "";
        for (Map.Entry<Integer, SourceTypeVersion> entry : sourceTypeVersionMap.entrySet()) {
            String typeString = ByteUtil.byteToHexStringNoBlank(ByteUtil.intToByte(entry.getValue().getSourceType())).substring(4);
            model += typeString;
        }
        return model;
    }

    /**
     * 请求蓝牙搜索子设备列表
     *
     * @param callBack
     */
    public void requestBleSearchChildrenDevices(IMsgCallBack callBack) {
        // Sends an empty array rather than null as the payload.
        FastPacketUtil.FastData(this, (short) 693, new byte[]{}, 3000, callBack);
    }

    /**
     * 获取蓝牙搜索子设备列表
     *
     * @param type     请求类型
     * @param callBack
     */
    public void getBleSearchChildrenDevices(int type, IMsgCallBack callBack) {
        // The request type is sent as a single byte.
        byte[] value = new byte[1];
        byte[] backByte = ByteUtil.short8ToByte((short) type);
        System.arraycopy(backByte, 0, value, 0, 1);
        FastPacketUtil.FastData(this, (short) 695, value, 3000, callBack);
    }

}
