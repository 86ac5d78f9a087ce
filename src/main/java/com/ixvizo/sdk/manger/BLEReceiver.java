/*
 * Decodes packets that arrive over the Bluetooth mesh and turns them into callback results,
 * device-list updates, database saves and broadcasts. ProcessBLEPacket reads a message type and
 * passes ordinary replies to ProcessDevPacket. That method finishes the transaction stored in
 * TransManger under the packet's transaction number and switches on the type. processNotifyPacket
 * merges unsolicited state reports into the cached device list, and processBriefScanPacket handles
 * scan results, multicast search and version replies, and mesh OTA progress. The singleton keeps
 * shared state: the notify-thread flags, the last detailed-search result list, and the OTA
 * watchdog counter and switch.
 */
package com.ixvizo.sdk.manger;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.ixvizo.sdk.bleinterface.IMethod_LE;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.device.BaseBLEDevice;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.BridgeDevice;
import com.ixvizo.sdk.device.DeviceFactory;
import com.ixvizo.sdk.device.Panel;
import com.ixvizo.sdk.device.Sensor;
import com.ixvizo.sdk.device.SensorDaylightCO2;
import com.ixvizo.sdk.device.SensorDaylightPM25;
import com.ixvizo.sdk.device.SensorMotionDaylight;
import com.ixvizo.sdk.model.Room;
import com.ixvizo.sdk.model.SourceTypeVersion;
import com.ixvizo.sdk.model.TransItem;
import com.ixvizo.sdk.util.ByteUtil;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SKUUtil;
import com.ixvizo.sdk.util.SPUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BLEReceiver {

    /**
     * Holds the list sent to the top callback after a detailed-search reply (broad type 66). Each
     * such reply reassigns it, and it is read later inside the area-refresh callback, so that
     * callback sends whatever list the most recent reply built.
     */
    private List<BaseControlDevice> resultDevices;// 组播回复结果回调

    /**
     * True while the broadcast thread started by activityNotify is alive. While it is set, further
     * activityNotify calls start nothing, so reports that arrive in that window produce no
     * broadcast of their own.
     */
    private volatile boolean isNotifyThreadRunning = false;
    /**
     * The thread clears this flag before sending and sets it back to true just before it exits, so
     * the loop body runs exactly once per thread.
     */
    private volatile boolean allowReceiveNotify = true;// 为true时通知线程发送一次notify广播，随后置为false
    private int briefNum;

    /**
     * 单例
     */
    private static volatile BLEReceiver mBleReceiver;
    /**
     * Creates the shared instance lazily with double-checked locking. Because the field is
     * volatile, a thread that sees it non-null also sees the finished constructor. The lock is
     * BLEReceiver.class, the same monitor ProcessBLEPacket holds.
     */
    public static BLEReceiver getInstance() {
        if (mBleReceiver == null) {
            synchronized (BLEReceiver.class) {
                if (mBleReceiver == null) {
                    mBleReceiver = new BLEReceiver();
                }
            }
        }
        return mBleReceiver;
    }

    /**
     * Private, so getInstance is the only way to obtain a receiver.
     */
    private BLEReceiver() {

    }

    /**
     * Entry point for raw replies. The class-level lock serializes every packet passing through
     * here, so one switch branch in ProcessDevPacket finishes before the next reply starts. Type
     * 514 is handled here and never reaches ProcessDevPacket, so it neither completes nor removes
     * a transaction.
     */
    public void ProcessBLEPacket(byte[] packet) {
        synchronized (BLEReceiver.class) {
            // The type is the two bytes at offset 9. The branches below read a short address from
            // offsets 0-1 and payload from offset 11 onward.
            short msgType = ByteUtil.byteToShort(packet, 9);
            if (msgType != 514) {
                ProcessDevPacket(msgType, packet);// 普通消息
            } else {
                // Type 514 carries a six-byte MAC at offset 11. Together with the short address
                // from offset 0 it becomes a bare BaseControlDevice. That device is recorded only
                // while a brief search is the current business and is dropped otherwise.
                byte[] macByte = new byte[6];
                System.arraycopy(packet, 11, macByte, 0, 6);
                String mac = ByteUtil
                        .byteToHexStringNoBlank(macByte);
                short shortId = ByteUtil.byteToShort(packet, 0);
                if (BusinessManager.getInstance().getCurrentBusiness() == BusinessManager.BUSINESS_BRIEF_SEARCH) {
                    BaseControlDevice dev = new BaseControlDevice();
                    dev.setMac(mac);
                    dev.setShortID(shortId);
                    DeviceManager.getInstance().addOrUpdateBriefScanDevice(
                            dev, true);
                }
            }
        }
    }


    /**
     * Completes one unicast transaction. It looks up the device and callback stored under the
     * transaction number at offset 5, then removes the pending runnable and the item, then
     * dispatches on msgType. The lookups come before the removals so both values are read while
     * the item still exists. Report branches (sensor, panel, energy) use no callback and update
     * cached devices instead. Reply branches report 200 or a numeric failure code.
     */
    public void ProcessDevPacket(short msgType, byte[] packet) {
        byte txNum = packet[5];
        // Byte 6 is the length field. Only the type 620 branch uses it, to count
        // source-type/version groups.
        byte len = packet[6];
        TransManger.FindItem(txNum);
        BaseBLEDevice dev = TransManger.FindDevice(txNum);
        IMsgCallBack callBack = TransManger.FindNeedCallback(txNum);

        // The transaction is removed on the first reply. Because of this, the branches below check
        // callBack for null and only log when it is missing.
        TransManger.RemoveRunnable(txNum);
        TransManger.RemoveItem(txNum);

        LogUtils.d("Jas", "上报消息字事务号："+ txNum + " msgtype："+ msgType + " callBack："+ callBack);

        switch (msgType) {
            // Types 686 and 747, like 688/749 and 881, pass the whole packet through
            // byteToHexStringNoBlank to the transaction callback with code 200. No status byte is
            // checked; the caller parses the string.
            case 686:
            case 747:
                LogUtils.d("Jas", "收到getAp的ACK");
                if (callBack != null) {
                    LogUtils.d("Jas", "操作成功 回调 getAp的ACK");
                    callBack.onSuccess(200, ByteUtil.byteToHexStringNoBlank(packet), null);
                } else {
                    LogUtils.d("Jas", "操作成功 回调已删除 getAp的ACK");
                }
                break;
            case 684:
                LogUtils.d("Jas", "收到OTA的ACK DEL_APNET_RES");
                String bstrDEL_APNET_RES=ByteUtil.byteToHexStringNoBlank(packet);
                // Unlike the other reply branches, this one ignores the transaction's own
                // callback. It looks up the callback registered under
                // TransManger.BLE2APNotifyErrorTransNumber and hands it the packet as a hex
                // string. If nothing is registered there, the reply is dropped without a log.
                IMsgCallBack callBackDEL_APNET_RES= TransManger.FindNeedCallback(TransManger.BLE2APNotifyErrorTransNumber);
                if (callBackDEL_APNET_RES != null) {
                    callBackDEL_APNET_RES.onSuccess(200, bstrDEL_APNET_RES, null);
                }
                break;
            // These four types forward the raw packet as hex with 200, the same way as 686/747,
            // without reading a status byte.
            case 690:
            case 694:
            case 696:
            case 751:
                LogUtils.d("Jas", "收到GET_DEVICE_LOG_RES 的ACK");
                if (callBack != null) {
                    LogUtils.d("Jas", "操作成功 回调 GET_DEVICE_LOG_RES的ACK");
                    callBack.onSuccess(200, ByteUtil.byteToHexStringNoBlank(packet), null);
                } else {
                    LogUtils.d("Jas", "操作成功 回调已删除 GET_DEVICE_LOG_RES的ACK");
                }
                break;
            case 688:
            case 749:
                LogUtils.d("Jas", "收到Post_AP 的ACK");
                if (callBack != null) {
                    LogUtils.d("Jas", "操作成功 回调 Post_Ap的ACK");
                    callBack.onSuccess(200, ByteUtil.byteToHexStringNoBlank(packet), null);
                } else {
                    LogUtils.d("Jas", "操作成功 回调已删除 Post_Ap的ACK");
                }
                break;
            // Type 881 is handled exactly like 688/749: the raw packet goes as hex to the
            // transaction callback with 200.
            case 881:
                LogUtils.d("Jas", "收到Post_AP 的ACK");
                if (callBack != null) {
                    LogUtils.d("Jas", "操作成功 回调 Post_Ap的ACK");
                    callBack.onSuccess(200, ByteUtil.byteToHexStringNoBlank(packet), null);
                } else {
                    LogUtils.d("Jas", "操作成功 回调已删除 Post_Ap的ACK");
                }
                break;
            case 737:// 登陆回复
                LogUtils.d("jas", "登陆回复：" + ByteUtil.byteToHexStringNoBlank(packet));
                // The status is the single byte at offset 11. Zero also resets OPGATTAdapter's
                // GATT retry counter, so later reconnect attempts start from zero. Any other value
                // fails the transaction with 907.
                int code = ByteUtil.byteToShort(packet[11]);// 正确code=0
                if (code == 0) {
                    OPGATTAdapter.getInstance().setRetryGattTimes(0);// 登录成功，清除重连次数
                    LogUtils.d("Jas", "登录成功");
                    if (callBack != null) {
                        callBack.onSuccess(200, "登录成功", null);
                    }
                } else {
                    LogUtils.d("Jas", "登录失败");
                    if (callBack != null) {
                        callBack.onFail(907, null, null);
                    }
                }
                break;
            case 550:// 查询版本回复
                // Builds a fully typed device from the reply. Each of these preconditions fails
                // with 901 when broken: the transaction device is a BaseControlDevice, its short
                // address equals bytes 0-1, that address is in the brief-search list, and the
                // factory type passes SKUUtil.isDeviceOfCL. Class is read at 11, SKU at 13 and
                // version at 15, two bytes each. With no callback registered, nothing is parsed at
                // all.
                if (callBack != null) {
                    byte[] brand = new byte[2];
                    System.arraycopy(packet, 0, brand, 0, 2);
                    short brandIdentity = ByteUtil.byteToShort(brand, 0);
                    if (dev instanceof BaseControlDevice) {// 判断dev是否是BaseControlDevice或其子类。
                        BaseControlDevice baseDev = (BaseControlDevice) dev;
                        // Only a reply whose short address matches the device stored with the
                        // transaction is processed. A reply from any other address fails the
                        // transaction with 901 and changes no state.
                        if ((brandIdentity == baseDev.getShortID())) {
                            byte[] classB = new byte[2];// 产品
                            System.arraycopy(packet, 11, classB, 0, 2);
                            short productClass = ByteUtil.byteToShort(classB, 0);// 类
                            byte[] skuB = new byte[2];// 品类
                            System.arraycopy(packet, 13, skuB, 0, 2);
                            short productSku = ByteUtil.byteToShort(skuB, 0);// sku
                            byte[] versionB = new byte[2];// 版本号
                            System.arraycopy(packet, 15, versionB, 0, 2);
                            short version = ByteUtil.byteToShort(versionB, 0);// version

                            ByteUtil.byteToShort(packet, 7);

                            List<BaseControlDevice> list = DeviceManager.getInstance().getBriefSearchList();
                            String devMac = null;

                            // The loop has no break, so when several brief-search entries share
                            // this short address, the MAC of the last one is used.
                            for (int i = 0; i < list.size(); i++) {
                                if (list.get(i).getShortID() == brandIdentity) {
                                    devMac = list.get(i).getMac();
                                }
                            }

                            if (devMac != null) {
                                LogUtils.d("Jas", "获取到设备：" + devMac + " " + brandIdentity);

                                LogUtils.d("Jas", "factory2");
                                // 工厂
                                BaseControlDevice factoryDev = DeviceFactory
                                        .getInstance().getDevice(productSku, productClass);
                                // A rejected factory type fails the callback before any field is
                                // stored. Such a device never enters the device list or the
                                // database.
                                if(!SKUUtil.isDeviceOfCL(factoryDev)){
                                    LogUtils.d("Jas", "设备不是商照设备");
                                    callBack.onFail(901, null, null);
                                    return;
                                }
                                factoryDev.setProductClass(productClass);
                                factoryDev.setProductSku(productSku);
                                factoryDev.setVersion(version);

                                List<BaseControlDevice> bleDevices = DeviceManager
                                        .getInstance().getBleList(false);
                                // Room, online flag and notify info are copied from a cached entry
                                // with the same short address only when that entry has a room. A
                                // device without a room keeps the factory object's defaults for
                                // these fields.
                                for (int i = 0; i < bleDevices.size(); i++) {
                                    if (brandIdentity == bleDevices.get(i)
                                            .getShortID()) {
                                        if (bleDevices.get(i).getRoom() != null) {
                                            factoryDev.setRoom(bleDevices.get(i)
                                                    .getRoom());
                                            factoryDev.setOnline(bleDevices.get(i)
                                                    .isOnline());
                                            factoryDev.setNotifyInfo(bleDevices.get(i));
                                        }
                                    }
                                }

                                // During a device refresh, a device whose MAC is missing from the
                                // cached list is marked as forgotten, and one that is present is
                                // marked as not forgotten. Under other targets the flag keeps its
                                // factory default.
                                if (BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_REFRESH_DEVICES) {
                                    boolean isExit = false;
                                    for (int i = 0; i < bleDevices.size(); i++) {
                                        if (devMac.equalsIgnoreCase(bleDevices.get(i)
                                                .getMac())) {
                                            isExit = true;
                                        }
                                    }
                                    if (!isExit) {// 不存在是遗忘的，存在是正常的
                                        factoryDev.setForgetDevice(true);
                                    } else {
                                        factoryDev.setForgetDevice(false);
                                    }
                                }
                                factoryDev.setShortID(brandIdentity);
                                // The MAC set here is what the next loop compares against cached
                                // entries to decide whether the device is already stored.
                                factoryDev.setMac(devMac);

                                boolean isInDb = false;// 是否在数据库
                                // storedDev starts as a blank BaseControlDevice so the later
                                // getDeviceName call has an object even when no cached MAC
                                // matches. In that case the name comes from the blank placeholder.
                                BaseControlDevice storedDev = new BaseControlDevice();
                                for (int i = 0; i < bleDevices.size(); i++) {
                                    if (factoryDev.getMac().equalsIgnoreCase(
                                            bleDevices.get(i).getMac())) {
                                        storedDev = bleDevices.get(i);
                                        isInDb = true;
                                        break;
                                    }
                                }

                                // 设备是新的还是预先存在的
                                factoryDev.setNew(true);
                                LogUtils.d("Jas", devMac + " 是否在数据库 " + isInDb);
                                // A cached device counts as existing (isNew false) only under the
                                // pair, refresh or find-forgotten targets. In that case its old
                                // IFTTT entries are deleted through the cached object. Under any
                                // other target the device is reported as new even if it is cached.
                                if (isInDb) {
                                    LogUtils.d("Jas", " 数据库内短地址 " + storedDev.getShortID());
                                    if (BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_PAIR
                                            || BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_REFRESH_DEVICES
                                            || BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_FIND_FORGET_DEVICES) {
                                        factoryDev.setNew(false);
                                        IftttManager.getInstance()
                                                .deleteDeviceIfttt(storedDev);
                                    }
                                }

                                LogUtils.d("Jas",
                                        "当前Target："
                                                + BusinessManager.getInstance()
                                                .getCurrentTarget());
                                // Under those same three targets the device gets a generated
                                // default name plus number. Under every other target it takes
                                // storedDev's name, which is the placeholder's name for an
                                // uncached device.
                                if (BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_PAIR
                                        || BusinessManager.getInstance()
                                        .getCurrentTarget() == BusinessManager.TARGET_REFRESH_DEVICES
                                        || BusinessManager.getInstance()
                                        .getCurrentTarget() == BusinessManager.TARGET_FIND_FORGET_DEVICES) {
                                    factoryDev.setDeviceDefaultNamePlusNo();
                                } else {
                                    // 回调界面，防止名字丢失
                                    factoryDev.setDeviceName(storedDev.getDeviceName());
                                }

                                LogUtils.d("Jas", "123");

                                // Online and dealSeifBusiness are applied before the device is
                                // added to the in-memory list and saved, so both stores receive
                                // the state those calls set.
                                factoryDev.setOnline(true);
                                LogUtils.d("jas", "0226查询版本回复：" + factoryDev.getDeviceName() + "   mac：" + factoryDev.getMac() + "   version:" + version);
                                //解析智能模式
                                factoryDev.dealSeifBusiness();
                                DeviceManager.getInstance().addBleDeviceToList(factoryDev);
                                DataBaseUtil.saveBleDevice(factoryDev, true, null);

                                // 回调蓝牙设备列表
                                List<BaseControlDevice> noRoomDevices = new ArrayList<>();
                                noRoomDevices.addAll(DeviceManager.getInstance().getBleList(false));

                                // Removing by index needs the i-- step. Example: with [A in a
                                // room, B, C in a room], A is removed at i=0 and i drops to -1,
                                // then the loop increment brings it back to 0 so B is checked. C
                                // is then removed at i=1, leaving [B].
                                for (int i = 0; i < noRoomDevices.size(); i++) {
                                    if (noRoomDevices.get(i).getRoom() != null) {// 在房间内的不回调
                                        noRoomDevices.remove(i);
                                        i--;
                                    }
                                }
                                LogUtils.d("Jas", "1234");

                                // The top callback receives the room-less list except under the
                                // query-version, mesh OTA and single OTA targets.
                                if (!(BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_QUERY_VERSION
                                        || BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_MESH_OTA
                                        || BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_SINGLE_OTA)) {
                                    LogUtils.d("Jas", "回调界面");
                                    OPGATTAdapter.getInstance()
                                            .getTopCallBack()
                                            .onSuccess(200, null, noRoomDevices);
                                } else {
                                    LogUtils.d(
                                            "Jas",
                                            "不回调界面，当前业务："
                                                    + BusinessManager
                                                    .getInstance()
                                                    .getCurrentTarget());
                                }
                                // The transaction callback carries no data; the device list
                                // travels only through the top callback.
                                callBack.onSuccess(200, null, null);
                            } else {
                                LogUtils.d("Jas", "设备mac未找到：" + brandIdentity);
                                callBack.onFail(901, null, null);
                            }
                        } else {
                            LogUtils.d("Jas", "短地址和事务号不匹配"
                                    + brandIdentity + " "
                                    + baseDev.getShortID());
                            callBack.onFail(901, null, null);
                        }
                    } else {
                        LogUtils.d("Jas", "非BaseControlDevice");
                        callBack.onFail(901, null, null);
                    }
                } else {
                    LogUtils.d("Jas", "找不到回调函数 ");
                }
                break;
            case 172:// OTA的ACK
                LogUtils.d("Jas", "收到OTA的ACK");
                // A status of 0 in byte 11 takes the success path. That path sleeps 320 ms, sets
                // the OTA success flag, and then handles the GATT link. These sleeps block the
                // calling thread. When the call comes through ProcessBLEPacket, the class lock
                // stays held, so other packets wait up to about 10.3 s (320 + 5000 + 5000 ms).
                int ret = ByteUtil.byteToShort(packet[11]);
                if (ret == 0) {
                    try {
                        Thread.sleep(320);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    LogUtils.d("Jasota", "操作成功");
                    OPGATTAdapter.getInstance().setOTATransSuccess(true);
                    BridgeDevice connectDev = DeviceManager.getInstance().getConnectDevice();
                    if (connectDev != null) {
                        // 有连接对象
                        // 连接的设备是否参与OTA
                        LogUtils.d("Jasota", "device cls=" + connectDev.getCls() + " sku=" + connectDev.getSku() + " sourceType=" + OTAMaganer.getInstance().getCurSourceType());
                        LogUtils.d("Jasota", "manager cls=" + OTAMaganer.getInstance().getCurCls() + " sku=" + OTAMaganer.getInstance().getCurSku() + " sourceType=" + OTAMaganer.getInstance().getCurSourceType());
                        // The connected bridge is disconnected only when both its class and its
                        // SKU equal those of the OTA in progress. The disconnect happens after a 5
                        // s wait and is followed by another 5 s wait. With no bridge connected,
                        // the link is dropped at once without waiting.
                        if (connectDev.getCls() == OTAMaganer.getInstance().getCurCls() && connectDev.getSku() == OTAMaganer.getInstance().getCurSku()) {
                            LogUtils.d("Jasota", "连接的设备需要升级，过5秒断开连接");
                            OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
                            // 是，断开连接
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The manual-break state is set again right before gattBreak, so it
                            // holds that value when the disconnect runs even if something changed
                            // it during the sleep.
                            OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
                            // gattBreak gets no-op callbacks, so its outcome is never observed,
                            // and disConnect is called right after regardless.
                            DeviceManager.getInstance().getConnectDevice().gattBreak(new IMsgCallBack() {
                                @Override
                                public void onSuccess(int code, String msg,
                                                      List<?> list) {
                                }

                                @Override
                                public void onFail(int code, String msg,
                                                   List<?> list) {
                                }
                            });
                            OPGATTAdapter.getInstance().disConnect();
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // 否，不处理
                            LogUtils.d("Jasota", "连接的设备不需要升级");
                        }
                    } else {
                        LogUtils.d("Jasota", "连接对象为空，强制断开");
                        OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
                        OPGATTAdapter.getInstance().disConnect();
                    }

                    LogUtils.d("Jasota", "ota target：" + BusinessManager.getInstance().getCurrentTarget());
                    // After the link handling, the current target picks the next step. Mesh OTA
                    // resumes through meshOta with the top callback and true, single OTA checks
                    // its result, and the smart-home target only logs.
                    if (BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_SMATRHOME_OTA) {
                        LogUtils.d("Jasota", "智家ota ");
                    } else if (BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_MESH_OTA) {
                        LogUtils.d("Jasota", "meshOTA ");
                        BusinessManager.getInstance().meshOta(OPGATTAdapter.getInstance().getTopCallBack(), true);
                    }
                    if (BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_SINGLE_OTA) {
                        LogUtils.d("Jasota", "singleOTA ");
                        BusinessManager.getInstance().checkSingleOtaResult(OPGATTAdapter.getInstance().getTopCallBack(), true);
                    }
                } else {
                    // 操作失败，断开蓝牙连接，回调业务
                    LogUtils.d("Jasota", "操作失败");
                    // On a non-zero status, the bridge link is broken and scanning and GATT are
                    // stopped. The adapter is then disconnected and the OTA thread is stopped
                    // after a 320 ms pause. The top callback is told last: 912 under mesh OTA, 911
                    // otherwise.
                    BridgeDevice connectDev = DeviceManager.getInstance().getConnectDevice();
                    if (connectDev != null) {
                        connectDev.gattBreak(new IMsgCallBack() {
                            @Override
                            public void onSuccess(int code, String msg,
                                                  List<?> list) {
                            }
                            @Override
                            public void onFail(int code, String msg,
                                               List<?> list) {
                            }
                        });
                    }
                    OPScanAdapter.getInstance().stopBleScan();// 先执行停止扫描，再执行停止GATT
                    OPScanAdapter.getInstance().setIsCheckingScanList();
                    new PublicManager().SEND_STOP_SCAN();
                    new PublicManager().SEND_STOP_GATT();
                    OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
                    OPGATTAdapter.getInstance().disConnect();
                    try {
                        Thread.sleep(320);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    LogUtils.d("Jasota", "断开gatt连接");
                    OPGATTAdapter.getInstance().setOtaThreadCanRun(false);
                    OPGATTAdapter.getInstance().getTopCallBack().onFail(BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_MESH_OTA ? 912 : 911, null, null);
            }
            break;
            case 921:// 查询智能参数回复
                // The payload after the status byte, from offset 12 to the end, goes to
                // dealSmartParam. A packet of exactly 12 bytes gives an empty array. A shorter
                // packet makes the size negative, which throws before the try block is reached.
                ret = ByteUtil.byteToShort(packet[11]);
                if (ret == 0x00) {
                    LogUtils.d("Jas", "操作成功");
                    byte[] param = new byte[packet.length - 12];
                    System.arraycopy(packet, 12, param, 0, param.length);
                    try {
                        // When the transaction had no device stored, the device is taken from the
                        // cached list by the short address in bytes 0-1. The last match is used,
                        // and address 0 is skipped. If the device is still null, dealSmartParam
                        // throws inside the try and the transaction fails with 917, like any parse
                        // error.
                        if (dev == null) {
                            short dstId = ByteUtil.byteToShort(packet, 0);
                            if(dstId !=0){
                                List<BaseControlDevice> list_information = DeviceManager
                                        .getInstance().getBleList(false);
                                for (int i = 0; i < list_information.size(); i++) {
                                    if (list_information.get(i).getShortID() == dstId) {
                                        dev = list_information.get(i);
                                        LogUtils.d("jas", "查询智能参数事务的dev为null,从设备列表里面获取："+dev.getMac());
                                    }
                                }
                            }
                        }
                        dev.dealSmartParam(param);
                    } catch (Exception e) {
                        LogUtils.d("Jas", "解析失败" + e.getMessage());
                        if (callBack != null) {
                            callBack.onFail(917, null, null);
                        }
                        return;
                    }
                    if (callBack != null) {
                        callBack.onSuccess(200, null, null);
                    }
                } else {
                    LogUtils.d("Jas", "操作失败");
                    if (callBack != null) {
                        callBack.onFail(917, null, null);
                    }
                }
                break;
            case 620:// 查询版本和SourceType
                // Updates the per-source firmware versions of one cached device. Working on a
                // clone leaves the transaction's device untouched. When the clone has no name, the
                // cached list entry with the same address is used itself and is changed in place.
                // Nothing is updated unless the transaction device is a BaseControlDevice whose
                // short address equals bytes 0-1.
                if (ByteUtil.byteToShort(packet[11]) == 0) {
                    LogUtils.d("Jas", "操作成功");
                    if (dev instanceof BaseControlDevice) {
                        LogUtils.d("Jassource", "packet:" + ByteUtil.byteToHexStringNoBlank(packet));
                        BaseControlDevice baseDev = (BaseControlDevice) dev;
                        short dstId = ByteUtil.byteToShort(packet, 0);
                        if (dstId == baseDev.getShortID()) {
                            try {
                                BaseControlDevice cdev = (BaseControlDevice) baseDev.clone();
                                if (cdev.getDeviceName() == null) {
                                    LogUtils.d("jas", "meshota没有其他参数，需要设置");
                                    List<BaseControlDevice> bleList = DeviceManager
                                            .getInstance().getBleList(false);
                                    for (int i = 0; i < bleList.size(); i++) {
                                        if (dstId == bleList.get(i).getShortID()) {
                                            cdev = bleList.get(i);
                                        }
                                    }
                                } else {
                                    LogUtils.d("jas", "普通途径，dev的所有信息都有");
                                }
                                // 每4个字节为一组 sourceType(2) + version(2)
                                int sourceCount = (len - 9) / 4;
                                int svPos = 13;
                                LogUtils.d("Jas", "026c成功查询版本 sourceCount:" + sourceCount + "   svStartPos:13");
                                Map<Integer, SourceTypeVersion> sourceTypeVersionMap = new HashMap<>();
                                for (int i = 0; i < sourceCount && svPos + 4 <= packet.length; i++) {
                                    int sourceType = ByteUtil.byte2ToInt(packet, svPos);
                                    int sourceVersion = ByteUtil.byte2ToInt(packet, svPos + 2);
                                    LogUtils.d("Jas", "026c成功查询版本 sourceType:" + sourceType
                                            + " version:0x" + Integer.toHexString(sourceVersion));
                                    SourceTypeVersion temp = new SourceTypeVersion();
                                    temp.setSourceType(sourceType);
                                    temp.setVersion(sourceVersion);
                                    sourceTypeVersionMap.put(i, temp);
                                    svPos += 4;
                                }
                                for (Map.Entry<Integer, SourceTypeVersion> entry : cdev.getSourceTypeVersionMap().entrySet()) {
                                    LogUtils.d("jas", "026c设备版本信息前:" + entry.getKey() + "    " + entry.getValue().getSourceType() + "   " + entry.getValue().getVersionHex());
                                }
                                // Key 0 is the first group. Versions are merged only when it has
                                // source type 0 and a version of at least 4266 (0x10aa, the
                                // threshold the log names). The device version is then pinned to
                                // 4266 rather than the reported value. A missing first group skips
                                // the update without logging.
                                SourceTypeVersion mainVersion = sourceTypeVersionMap.get(0);
                                if (mainVersion != null) {
                                    if (mainVersion.getSourceType() == 0 && mainVersion.getVersion() >= 4266) {
                                        cdev.setVersion(4266);
                                        cdev.updateSourceTypeVersionMap(sourceTypeVersionMap);
                                    } else {
                                        LogUtils.d("jas", "026b回复的主固件小于10aa，不处理更新版本");
                                    }
                                }
                                LogUtils.d("jas", "026c查询版本回复：" + cdev.getDeviceName() + "   mac：" + cdev.getMac() + "   version:" + cdev.getVersion());
                                for (Map.Entry<Integer, SourceTypeVersion> entry : cdev.getSourceTypeVersionMap().entrySet()) {
                                    LogUtils.d("jas", "026c设备版本信息后:     " + entry.getValue().getSourceType() + "   " + entry.getValue().getVersionHex());
                                }
                                // The Room is cloned and its device list set to null before Gson
                                // serializes the device. The stored JSON therefore carries the
                                // room without its devices, while the cached Room object keeps its
                                // list.
                                if (cdev.getRoom() != null) {
                                    Room room = (Room) cdev.getRoom().clone();// 深拷贝
                                    room.setDevices(null);
                                    cdev.setRoom(room);
                                }
                                // Clearing detailJson before toJson keeps the previous JSON string
                                // from being nested inside the new serialization.
                                cdev.setDetailJson(null);
                                cdev.setDetailJson(new Gson().toJson(cdev));
                                LogUtils.d("jas", "数据长度bleList回复具体：" + JSONObject.toJSONString(cdev));
                                // A device still without a name means no cached entry matched, so
                                // the update is neither saved nor pushed. Otherwise the clone or
                                // the entry is saved to the database and written into the cached
                                // list.
                                if (cdev.getDeviceName() == null) {
                                    LogUtils.d("jas", "升级失败，在blelist没有找到这个shortId的设备");
                                    if (callBack != null) {
                                        callBack.onFail(901, null, null);
                                    }
                                } else {
                                    DataBaseUtil.saveBleDevice(cdev, true, null);
                                    DeviceManager.getInstance().updateBleListItem(cdev);
                                }
                            } catch (CloneNotSupportedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // This onSuccess runs whenever the status byte is 0, after whichever of the
                    // steps above applied.
                    if (callBack != null) {
                        callBack.onSuccess(200, null, null);
                    }
                } else {
                    LogUtils.d("Jas", "操作失败");
                    if (callBack != null) {
                        callBack.onFail(901, null, null);
                    }
                }
                break;
            case 772:
            case 774:
                // Any status other than 0 or 2 is passed on as the failure code itself, unlike the
                // branches that map failures to fixed codes such as 901.
                ret = ByteUtil.byteToShort(packet[11]);
                if (ret == 0x00 || ret == 0x02) {// 以0或者2为成功
                    LogUtils.d("Jas", "操作成功");
                    if (callBack != null) {
                        callBack.onSuccess(200, null, null);
                    }
                } else {
                    LogUtils.d("Jas", "操作失败");
                    if (callBack != null) {
                        callBack.onFail(ret, null, null);
                    }
                }
                break;
            case 531: {// 查询名称
                // The name is read as a 6-byte string starting at offset 11 and returned as the
                // success message. There is no status byte check.
                String value = ByteUtil.byteToString(packet, 11, 6);
                LogUtils.d("Jas", "查询名称成功: " + value);
                if (callBack != null) {
                    callBack.onSuccess(200, value, null);
                }
            }
            break;
            case 652: {// mac更新
                // Status 0 succeeds with 200; any other value becomes the failure code itself. A
                // missing callback is only logged, the same way as in the class/SKU branch below.
                ret = ByteUtil.byteToShort(packet[11]);
                if (ret == 0x00) {
                    LogUtils.d("Jas", "操作成功 mac升级");
                    if (callBack != null) {
                        LogUtils.d("Jas", "操作成功 回调 mac升级");
                        callBack.onSuccess(200, null, null);
                    } else {
                        LogUtils.d("Jas", "操作成功 回调已删除 mac升级");
                    }
                } else {
                    LogUtils.d("Jas", "操作失败 mac升级");
                    if (callBack != null) {
                        LogUtils.d("Jas", "操作失败 回调 mac升级");
                        callBack.onFail(ret, null, null);
                    } else {
                        LogUtils.d("Jas", "操作失败 回调已删除 mac升级");
                    }

                }
            }
            break;
            case 654:// class和SKU更新
                ret = ByteUtil.byteToShort(packet[11]);
                if (ret == 0x00) {
                    LogUtils.d("Jas", "操作成功 class sku升级");
                    if (callBack != null) {
                        LogUtils.d("Jas", "操作成功 回调 class sku升级");
                        callBack.onSuccess(200, null, null);
                    } else {
                        LogUtils.d("Jas", "操作成功 回调已删除 class sku升级");
                    }
                } else {
                    LogUtils.d("Jas", "操作失败 class sku升级");
                    if (callBack != null) {
                        LogUtils.d("Jas", "操作失败 回调 class sku升级");
                        callBack.onFail(ret, null, null);
                    } else {
                        LogUtils.d("Jas", "操作失败 回调已删除 class sku升级");
                    }
                }
                break;
                case 518:
                case 520:
                case 526:
                case 552:
                case 558:
                case 564:
                case 778:
                case 780:
                case 801:
                case 923:
                case 1284:
                case 1286:
                case 1639:
                    // Shared acknowledgement handling for thirteen message types. Byte 11 is the
                    // status: zero succeeds with 200, and any other value goes to onFail as the
                    // code.
                    ret = ByteUtil.byteToShort(packet[11]);
                    if (ret == 0x00) {
                        LogUtils.d("Jas", "操作成功");
                        if (callBack != null) {
                            LogUtils.d("Jas", "操作成功 回调");
                            callBack.onSuccess(200, null, null);
                        } else {
                            LogUtils.d("Jas", "操作成功 回调已删除");
                        }
                    } else {
                        LogUtils.d("Jas", "操作失败");
                        if (callBack != null) {
                            LogUtils.d("Jas", "操作失败 回调");
                            callBack.onFail(ret, null, null);
                        } else {
                            LogUtils.d("Jas", "操作失败 回调已删除");
                        }
                    }
                    break;
                case 1569: {
                    LogUtils.d("Jas", "操作成功");
                    // Returns the two-byte value at offset 12 as a decimal string, e.g. a value of
                    // 5 arrives as "5". No status byte is checked.
                    short shortId = ByteUtil.byteToShort(packet, 12);
                    if (callBack != null) {
                        callBack.onSuccess(200,String.valueOf(shortId), null);
                    }
                }
                    break;
            case 1287: {// 传感器上报有人没人
                // The report branches from here on follow one pattern. The short address in bytes
                // 0-1 must be non-zero. The notify end time is pushed forward, every cached device
                // with that address is written back through updateBleListItem, and activityNotify
                // may broadcast. No transaction callback is used.
                short shortId = ByteUtil.byteToShort(packet, 0);
                short value = ByteUtil.byteToShort(packet[11]);
                if (shortId != 0) {
                    // notify_end_time is stored in milliseconds. With the default cost of 1000 it
                    // becomes one second after the report arrives.
                    SPUtils.put("notify_end_time", System.currentTimeMillis() + (int) (SPUtils.get("notify_cost_time", 1000)));
                    List<BaseControlDevice> bleList = DeviceManager.getInstance().getBleList(false);
                    for (int i = 0; i < bleList.size(); i++) {
                        if (bleList.get(i).getShortID() == shortId) {
                            BaseControlDevice notifyDev = bleList.get(i);
                            if (notifyDev.getRoom() == null) {
                                LogUtils.d("Jas add_quit", notifyDev.getShortID() + " " + notifyDev.getMac() + " 上报 没有房间");
                            } else {
                                LogUtils.d("Jas add_quit", notifyDev.getShortID() + " " + notifyDev.getMac() + " 上报 房间:" + notifyDev.getRoom().getAreaName());
                            }
                            if (notifyDev instanceof SensorMotionDaylight) {
                                SensorMotionDaylight sensor = (SensorMotionDaylight) notifyDev;
                                // Presence is the single byte at offset 11. Only the value 1 means
                                // occupied, and any other value clears it. getNotify is raised
                                // only while BusinessManager allows data processing, whereas
                                // online is set in every case.
                                sensor.setPeopleIn(value == 1);
                                if (BusinessManager.getInstance().isAllowProcessData()) {
                                    notifyDev.setGetNotify(true);
                                }
                                notifyDev.setOnline(true);
                                LogUtils.d("Jas add_quit", notifyDev.getMac() + " 获取传感器上报有人没人:" + sensor.isPeopleIn());
                            }
                            // updateBleListItem runs for every cached entry with a matching
                            // address, including entries that are not SensorMotionDaylight.
                            // activityNotify runs even when no entry matched.
                            DeviceManager.getInstance().updateBleListItem(notifyDev);
                        }
                    }
                    activityNotify(shortId);
                }
            }
            break;
            case 1289: {// 传感器上报照度
                short shortId = ByteUtil.byteToShort(packet, 0);
                // Illuminance is the two-byte value at offset 11; negative readings are stored as
                // 0.
                short value = ByteUtil.byteToShort(packet, 11);
                if (value < 0 || value >= 65535) {
                    value = 0;
                }
                if (shortId != 0) {
                    SPUtils.put("notify_end_time", System.currentTimeMillis() + (int) (SPUtils.get("notify_cost_time", 1000)));
                    List<BaseControlDevice> bleList = DeviceManager.getInstance().getBleList(false);
                    for (int i = 0; i < bleList.size(); i++) {
                        if (bleList.get(i).getShortID() == shortId) {
                            BaseControlDevice notifyDev = bleList.get(i);
                            if (notifyDev.getRoom() == null) {
                                LogUtils.d("Jas add_quit", notifyDev.getShortID() + " " + notifyDev.getMac() + " 上报 没有房间");
                            } else {
                                LogUtils.d("Jas add_quit", notifyDev.getShortID() + " " + notifyDev.getMac() + " 上报 房间:" + notifyDev.getRoom().getAreaName());
                            }
                            if (notifyDev instanceof SensorMotionDaylight) {
                                SensorMotionDaylight sensor = (SensorMotionDaylight) notifyDev;
                                // This report only sets daylight and online. Unlike presence
                                // reports, it leaves getNotify untouched.
                                sensor.setDaylight(value);
                                notifyDev.setOnline(true);
                                LogUtils.d("Jas add_quit", notifyDev.getMac() + " 获取传感器上报照度:" + (int) sensor.getDaylight());
                            }
                            DeviceManager.getInstance().updateBleListItem(notifyDev);
                        }
                    }
                    activityNotify(shortId);
                }
            }
            break;
            case 1301: {// 传感器上报温度
                short shortId = ByteUtil.byteToShort(packet, 0);
                short value = ByteUtil.byteToShort(packet, 11);
                if (shortId != 0) {
                    // 0xFFFF cast to short is -1, so a reading of -1 is replaced by 0. Other
                    // values are divided by ten, so 235 becomes 23.5.
                    if (value == (short) 0xFFFF) {
                        value = 0;
                    }
                    SPUtils.put("notify_end_time", System.currentTimeMillis() + (int) (SPUtils.get("notify_cost_time", 1000)));
                    List<BaseControlDevice> bleList = DeviceManager.getInstance().getBleList(false);
                    for (int i = 0; i < bleList.size(); i++) {
                        if (bleList.get(i).getShortID() == shortId) {
                            BaseControlDevice notifyDev = bleList.get(i);
                            if (notifyDev.getRoom() == null) {
                                LogUtils.d("Jas add_quit", notifyDev.getShortID() + " " + notifyDev.getMac() + " 上报 没有房间");
                            } else {
                                LogUtils.d("Jas add_quit", notifyDev.getShortID() + " " + notifyDev.getMac() + " 上报 房间:" + notifyDev.getRoom().getAreaName());
                            }
                            if (notifyDev instanceof SensorMotionDaylight) {
                                SensorMotionDaylight sensor = (SensorMotionDaylight) notifyDev;
                                sensor.setTemp(value / 10.0);
                                notifyDev.setOnline(true);
                                LogUtils.d("Jas add_quit", notifyDev.getMac() + " 获取传感器上报温度:" + sensor.getTemp());
                            }
                            DeviceManager.getInstance().updateBleListItem(notifyDev);
                        }
                    }
                    activityNotify(shortId);
                }
            }
            break;
            case 1303: {// 传感器上报湿度
                short shortId = ByteUtil.byteToShort(packet, 0);
                // Humidity is one byte. Results below 0 or at 255 and above are replaced with 0,
                // which leaves an accepted range of 0 to 254.
                short value = ByteUtil.byteToShort(packet[11]);
                if (value < 0 || value >= 255) {
                    value = 0;
                }
                if (shortId != 0) {
                    SPUtils.put("notify_end_time", System.currentTimeMillis() + (int) (SPUtils.get("notify_cost_time", 1000)));
                    List<BaseControlDevice> bleList = DeviceManager.getInstance().getBleList(false);
                    for (int i = 0; i < bleList.size(); i++) {
                        if (bleList.get(i).getShortID() == shortId) {
                            BaseControlDevice notifyDev = bleList.get(i);
                            if (notifyDev.getRoom() == null) {
                                LogUtils.d("Jas add_quit", notifyDev.getShortID() + " " + notifyDev.getMac() + " 上报 没有房间");
                            } else {
                                LogUtils.d("Jas add_quit", notifyDev.getShortID() + " " + notifyDev.getMac() + " 上报 房间:" + notifyDev.getRoom().getAreaName());
                            }
                            if (notifyDev instanceof SensorMotionDaylight) {
                                SensorMotionDaylight sensor = (SensorMotionDaylight) notifyDev;
                                sensor.setHumidity(value);
                                notifyDev.setOnline(true);
                                LogUtils.d("Jas add_quit", notifyDev.getMac() + " 获取传感器上报湿度:" + sensor.getHumidity());
                            }
                            DeviceManager.getInstance().updateBleListItem(notifyDev);
                        }
                    }
                    activityNotify(shortId);
                }
            }
            break;
            case 1305: {// 面板在线上报
                short shortId = ByteUtil.byteToShort(packet, 0);
                if (shortId != 0) {
                    SPUtils.put("notify_end_time", System.currentTimeMillis() + (int) (SPUtils.get("notify_cost_time", 1000)));
                    List<BaseControlDevice> bleList = DeviceManager.getInstance().getBleList(false);
                    // A panel is marked online only when the state byte at offset 11 is positive.
                    // A zero or negative state leaves the flag as it was, so this report never
                    // marks a panel offline.
                    short state = ByteUtil.byteToShort(packet[11]);
                    for (int i = 0; i < bleList.size(); i++) {
                        if (bleList.get(i).getShortID() == shortId) {
                            BaseControlDevice notifyDev = bleList.get(i);
                            if (notifyDev instanceof Panel) {
                                LogUtils.d("Jas", "获取在线上报：" + notifyDev.getMac() + " " + shortId);
                                if (state > 0) {
                                    if (BusinessManager.getInstance().isAllowProcessData()) {
                                        notifyDev.setGetNotify(true);
                                    }
                                    notifyDev.setOnline(true);
                                }
                            }
                            DeviceManager.getInstance().updateBleListItem(notifyDev);
                        }
                    }
                    activityNotify(shortId);
                }
            }
            break;
            case 1309: {// 设备上报能耗
                short shortId = ByteUtil.byteToShort(packet, 0);
                // Energy is a four-byte value at offset 11, and negative values become 0. Scaling
                // depends on the stored version. At 4266 or above the value is divided by 1000 and
                // formatted with "#.0", so 12340 becomes 12.34 and then 12.3. Below that version
                // it is divided by 10, so 12340 becomes 1234.0.
                int energy = ByteUtil.byteToInt(packet, 11);
                if (energy < 0 || energy >= Integer.MAX_VALUE) {
                    energy = 0;
                }
                if (shortId != 0) {
                    SPUtils.put("notify_end_time", System.currentTimeMillis() + (int) (SPUtils.get("notify_cost_time", 1000)));
                    List<BaseControlDevice> bleList = DeviceManager.getInstance().getBleList(false);
                    for (int i = 0; i < bleList.size(); i++) {
                        if (bleList.get(i).getShortID() == shortId) {
                            BaseControlDevice notifyDev = bleList.get(i);
                            if (notifyDev.getRoom() == null) {
                                LogUtils.d("Jas add_quit", notifyDev.getShortID() + " " + notifyDev.getMac() + " 上报 没有房间");
                            } else {
                                LogUtils.d("Jas add_quit", notifyDev.getShortID() + " " + notifyDev.getMac() + " 上报 房间:" + notifyDev.getRoom().getAreaName());
                            }
                            LogUtils.d("jas", "上报的energy：" + energy);
                            if (notifyDev.getVersion() >= 4266) {
                                float tempEnergy = (float) (energy / 1000.0);
                                String newEnergy = new DecimalFormat("#.0").format(tempEnergy);
                                notifyDev.setEnergy(Float.parseFloat(newEnergy));
                                LogUtils.d("jas", "2tempEnergy：" + tempEnergy + "   newEnergy:" + newEnergy + "   Energy" + notifyDev.getEnergy());
                            } else {
                                notifyDev.setEnergy((float) (energy / 10.0));
                                LogUtils.d("jas", "3energy：" + notifyDev.getEnergy());
                            }
                            notifyDev.setOnline(true);
                            LogUtils.d("Jas add_quit", notifyDev.getMac() + " 获取设备上报能耗:" + notifyDev.getEnergy());
                            DeviceManager.getInstance().updateBleListItem(notifyDev);
                        }
                    }
                    activityNotify(shortId);
                }
            }
            break;
            case 1335: {// 传感器上报pm2.5
                short shortId = ByteUtil.byteToShort(packet, 0);
                short value = ByteUtil.byteToShort(packet, 11);
                // PM2.5 values outside 0 to 2000 are replaced with 0. They are stored only on
                // SensorDaylightPM25 devices.
                if (value < 0 || value > 2000) {
                    value = 0;
                }
                if (shortId != 0) {
                    SPUtils.put("notify_end_time", System.currentTimeMillis() + (int) (SPUtils.get("notify_cost_time", 1000)));
                    List<BaseControlDevice> bleList = DeviceManager.getInstance().getBleList(false);
                    for (int i = 0; i < bleList.size(); i++) {
                        if (bleList.get(i).getShortID() == shortId) {
                            BaseControlDevice notifyDev = bleList.get(i);
                            if (notifyDev.getRoom() == null) {
                                LogUtils.d("Jas add_quit", notifyDev.getShortID() + " " + notifyDev.getMac() + " 上报 没有房间");
                            } else {
                                LogUtils.d("Jas add_quit", notifyDev.getShortID() + " " + notifyDev.getMac() + " 上报 房间:" + notifyDev.getRoom().getAreaName());
                            }
                            if (notifyDev instanceof SensorDaylightPM25) {
                                SensorDaylightPM25 pmSensor = (SensorDaylightPM25) notifyDev;
                                pmSensor.setPm25(value);
                                notifyDev.setOnline(true);
                                LogUtils.d("Jas add_quit", notifyDev.getMac() + " 获取传感器上报pm2.5:" + pmSensor.getPm25());
                            }
                            DeviceManager.getInstance().updateBleListItem(notifyDev);
                        }
                    }
                    activityNotify(shortId);
                }
            }
            break;
            case 1337: {// 传感器上报voc
                short shortId = ByteUtil.byteToShort(packet, 0);
                // VOC is a single byte with no range check and is stored only on SensorDaylightCO2
                // devices.
                short value = ByteUtil.byteToShort(packet[11]);
                if (shortId != 0) {
                    SPUtils.put("notify_end_time", System.currentTimeMillis() + (int) (SPUtils.get("notify_cost_time", 1000)));
                    List<BaseControlDevice> bleList = DeviceManager.getInstance().getBleList(false);
                    for (int i = 0; i < bleList.size(); i++) {
                        if (bleList.get(i).getShortID() == shortId) {
                            BaseControlDevice notifyDev = bleList.get(i);
                            if (notifyDev.getRoom() == null) {
                                LogUtils.d("Jas add_quit", notifyDev.getShortID() + " " + notifyDev.getMac() + " 上报 没有房间");
                            } else {
                                LogUtils.d("Jas add_quit", notifyDev.getShortID() + " " + notifyDev.getMac() + " 上报 房间:" + notifyDev.getRoom().getAreaName());
                            }
                            if (notifyDev instanceof SensorDaylightCO2) {
                                SensorDaylightCO2 co2Sensor = (SensorDaylightCO2) notifyDev;
                                co2Sensor.setVoc(value);
                                notifyDev.setOnline(true);
                                LogUtils.d("Jas add_quit", notifyDev.getMac() + " 获取传感器上报voc:" + co2Sensor.getVoc());
                            }
                            DeviceManager.getInstance().updateBleListItem(notifyDev);
                        }
                    }
                    activityNotify(shortId);
                }
            }
            break;
            case 1339: {// 传感器上报co2
                short shortId = ByteUtil.byteToShort(packet, 0);
                short value = ByteUtil.byteToShort(packet, 11);
                // CO2 uses the same 0 to 2000 limit as PM2.5 and is stored on the same
                // SensorDaylightCO2 type as VOC.
                if (value < 0 || value > 2000) {
                    value = 0;
                }
                if (shortId != 0) {
                    SPUtils.put("notify_end_time", System.currentTimeMillis() + (int) (SPUtils.get("notify_cost_time", 1000)));
                    List<BaseControlDevice> bleList = DeviceManager.getInstance().getBleList(false);
                    for (int i = 0; i < bleList.size(); i++) {
                        if (bleList.get(i).getShortID() == shortId) {
                            BaseControlDevice notifyDev = bleList.get(i);
                            if (notifyDev.getRoom() == null) {
                                LogUtils.d("Jas add_quit", notifyDev.getShortID() + " " + notifyDev.getMac() + " 上报 没有房间");
                            } else {
                                LogUtils.d("Jas add_quit", notifyDev.getShortID() + " " + notifyDev.getMac() + " 上报 房间:" + notifyDev.getRoom().getAreaName());
                            }
                            if (notifyDev instanceof SensorDaylightCO2) {
                                SensorDaylightCO2 co2Sensor = (SensorDaylightCO2) notifyDev;
                                co2Sensor.setCo2(value);
                                notifyDev.setOnline(true);
                                LogUtils.d("Jas add_quit", notifyDev.getMac() + " 获取传感器上报co2:" + co2Sensor.getCo2());
                            }
                            DeviceManager.getInstance().updateBleListItem(notifyDev);
                        }
                    }
                    activityNotify(shortId);
                }
            }
            break;
            default:
                LogUtils.d("Jas", "没有消息字");
                // Unknown message types fail any waiting transaction with 901.
                if (callBack != null) {
                    callBack.onFail(901, null, null);
                }

                break;
        }
    }

    /**
     * Starts a one-shot thread that broadcasts a "NOTIFY" intent carrying the short address.
     * Nothing starts if a thread is already running or the current target is one of the nine
     * targets excluded in the condition. Reports that arrive while a thread runs are dropped
     * rather than queued. The method is synchronized, so the check and the set of
     * isNotifyThreadRunning happen as one step.
     */
    private synchronized void activityNotify(final short shortId){
        if(!isNotifyThreadRunning && (BusinessManager.getInstance().getCurrentTarget() != BusinessManager.TARGET_PAIR && BusinessManager.getInstance().getCurrentTarget() != BusinessManager.TARGET_REFRESH_DEVICES
         && BusinessManager.getInstance().getCurrentTarget() != BusinessManager.TARGET_FIND_FORGET_DEVICES
                && BusinessManager.getInstance().getCurrentTarget() != BusinessManager.TARGET_IFTTT_SET
                && BusinessManager.getInstance().getCurrentTarget() != BusinessManager.TARGET_GROUP_JOIN_REMOVE_DEVICES
                && BusinessManager.getInstance().getCurrentTarget() != BusinessManager.TARGET_JOIN_GROUP
                && BusinessManager.getInstance().getCurrentTarget() != BusinessManager.TARGET_QUIT_GROUP
                && BusinessManager.getInstance().getCurrentTarget() != BusinessManager.TARGET_GROUP_SET_SCENE
                && BusinessManager.getInstance().getCurrentTarget() != BusinessManager.TARGET_DELELTE_DEVICES_ONE_BY_ONE)){
            isNotifyThreadRunning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The first pass clears allowReceiveNotify, so the body sends once. Both flags
                    // are restored only after the send, which lets the next report start a new
                    // thread.
                    while (allowReceiveNotify){
                        allowReceiveNotify = false;
                        Intent intent = new Intent("NOTIFY");
                        intent.putExtra("shortId", shortId);
                        BroadCastManager.getInstance().sendBroadCast(intent);
                    }
                    isNotifyThreadRunning = false;
                    allowReceiveNotify = true;
                }
            }).start();
        }
    }

    /**
     * Static switch for the mesh OTA watchdog. It is set when progress reaches 98 and cleared
     * either by the watchdog's final query or by the progress-100 branch. The per-second loop
     * stops once it is false.
     */
    private static boolean otaTimeTaskCanRun;
    /**
     * Seconds counted since progress 98. Each watchdog task increments it before checking the
     * switch, and a count of 300 triggers the final version query.
     */
    private int ota99checkTimes;


    /**
     * Applies an unsolicited report to the device whose short address is the single byte at offset
     * 0. The packet is processed once on the object from getDeviceByShortId. That object is then
     * filled with class, SKU, version, name, MAC, room, flags and JSON from the first cached entry
     * with the same non-zero address. The packet is processed again and the object replaces the
     * cached entry. An unknown address is only logged.
     */
    public void processNotifyPacket(byte[] packet) {
        short shortId = ByteUtil.byteToShort(packet[0]);
        // The end time is extended before the lookup, so even a report for an unknown address
        // pushes it forward by notify_cost_time (default 1000 ms).
        SPUtils.put("notify_end_time", System.currentTimeMillis() +  (int) (SPUtils.get("notify_cost_time",  1000)));

        BaseControlDevice dev = DeviceManager.getInstance().getDeviceByShortId(shortId);
        if (dev != null) {
            LogUtils.d("Jas add_quit", "找到这个设备 短地址："+dev.getShortID());
            dev.processNotify(packet);

            // 补全先前的信息给新的类
            List<BaseControlDevice> list_information = DeviceManager
                    .getInstance().getBleList(false);
            for (int i = 0; i < list_information.size(); i++) {
                if (list_information.get(i).getShortID() == dev.getShortID()
                        && dev.getShortID() != 0) {
                    dev.setProductClass(list_information.get(i)
                            .getProductClass());
                    dev.setProductSku(list_information.get(i)
                            .getProductSku());
                    dev.setVersion(list_information.get(i).getVersion());
                    dev.setDeviceName(list_information.get(i).getDeviceName());
                    dev.setMac(list_information.get(i).getMac());
                    dev.setRoom(list_information.get(i).getRoom());
                    dev.setForgetDevice(list_information.get(i).isForgetDevice());
                    dev.setNew(list_information.get(i).isNew());
                    dev.setDetailJson(list_information.get(i).getDetailJson());
                    // dealSeifBusiness and setNotifyInfo run after the copied fields are in place.
                    // The second processNotify then applies the report last, over the copied
                    // state.
                    dev.dealSeifBusiness();

                    dev.setNotifyInfo(list_information.get(i));

                    dev.processNotify(packet);
                    // Only sensors are marked as having notified, and only while data processing
                    // is allowed and the device is online after the report.
                    if (BusinessManager.getInstance().isAllowProcessData()
                            && dev instanceof Sensor) {
                        if (dev.isOnline()) {
                            LogUtils.d("Jas", dev.getMac() + " 获取到notify");
                            dev.setGetNotify(true);
                        }
                    }

                    DeviceManager.getInstance().updateBleListItem(
                            dev);
                    // Only the first cached entry with the address is used; the break ends the
                    // scan there.
                    break;
                }
            }

            // activityNotify runs for any device that was found, even when no cached entry matched
            // and nothing was written back.
            activityNotify(dev.getShortID());


        } else {
            LogUtils.d("Jas", "找不到这个设备 短地址："
                    + shortId);
        }
    }

    /**
     * 概要搜索 返回
     *
     * @param packet
     */
    public void processBriefScanPacket(byte[] packet) {
        // The message type is the single byte at offset 7 and the transaction number is the byte
        // at offset 10. Type 200 returns before any transaction lookup.
        int msgtype = ByteUtil.byteToInt(packet[7]);
        int txNum = ByteUtil.byteToInt(packet[10]);
        if (msgtype == 200) {
            // 进度到98后每秒检查一次，满300秒仍未结束则查询版本确认升级结果
            Runnable otaTimeTask = new Runnable() {

                @Override
                public void run() {
                    // Each run counts one second, even after the switch is off. At 300 it clears
                    // the switch first, so tasks started afterwards return early. It then queries
                    // versions once for the current class and SKU. checkVersion fails with 901 if
                    // any cached device of that class and SKU is not upgraded for the current
                    // source type, and succeeds otherwise. Both paths reset the target to none and
                    // the progress to -1.
                    ota99checkTimes++;
                    LogUtils.d("Jasota", "检查OTA超时第" + ota99checkTimes + "秒");
                    if (!otaTimeTaskCanRun) {
                        return;
                    }
                    if (ota99checkTimes >= 300) {
                        otaTimeTaskCanRun = false;// 只查询一次
                        final IMsgCallBack topCallBack = OPGATTAdapter
                                .getInstance().getTopCallBack();
                        short sCls = OTAMaganer.getInstance().getCurCls();
                        short sSku = OTAMaganer.getInstance().getCurSku();
                        // The query result is not inspected. Success and failure both go to
                        // checkVersion, which judges the upgrade only from the cached list.
                        BusinessManager.getInstance().queryOnlyVersionOrAllSourceTypeCheckVersion(sCls, sSku, true, new IMsgCallBack() {

                            @Override
                            public void onSuccess(int code, String msg,
                                                  List<?> list) {
                                checkVersion(msg, list);
                            }

                            @Override
                            public void onFail(int code, String errorMsg,
                                               List<?> list) {
                                checkVersion(errorMsg, list);
                            }

                            private void checkVersion(String msg, List<?> list) {
                                List<BaseControlDevice> bleList = DeviceManager
                                        .getInstance().getBleList(false);
                                // 只要有一个灯没升级成功，则算总的升级不成功
                                for (int i = 0; i < bleList.size(); i++) {
                                    if (bleList.get(i).getProductClass() == OTAMaganer
                                            .getInstance().getCurCls()
                                            && bleList.get(i).getProductSku() == OTAMaganer
                                            .getInstance().getCurSku()
                                            && !OTAMaganer.getInstance().isDeviceUpgradeSuccess(bleList.get(i), OTAMaganer.getInstance().getCurSourceType())
                                            ) {
                                        BusinessManager.getInstance()
                                                .setCurrentTarget(BusinessManager.TARGET_NONE);
                                        topCallBack.onFail(901,
                                                msg, list);
                                        OTAMaganer.getInstance().setCurPorgress(-1);// 重置curPorgress = -1；
                                        return;
                                    }
                                }
                                BusinessManager.getInstance().setCurrentTarget(BusinessManager.TARGET_NONE);
                                OTAMaganer.getInstance().setCurPorgress(-1);// 重置curPorgress = -1；
                                topCallBack.onSuccess(200, msg, list);
                            }

                        });
                    }
                }
            };
            // Progress is handled only under the mesh OTA target and only when byte 10 equals 4.
            // The percentage in byte 11 is saved in OTAMaganer and broadcast as an "ota" intent
            // with a "progress" extra.
            if (BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_MESH_OTA) {
                // 升级进度
                int stopsingletype = ByteUtil.byteToInt(packet[10]);// 4为mesh升级进度
                int progress=ByteUtil.byteToInt(packet[11]);// 当前升级的进度
                if (stopsingletype == 4) {// mesh升级
                    LogUtils.d("Jasota", "meshota进度:" + progress);
                    Intent mIntent = new Intent("ota");
                    mIntent.putExtra("progress", progress);
                    OTAMaganer.getInstance().setCurPorgress(progress);
                    BroadCastManager.getInstance().sendBroadCast(mIntent);

                    // Reaching 98 resets the counter and arms the watchdog. A thread loops up to
                    // 310 times: each pass sleeps one second and then starts a fresh thread
                    // running otaTimeTask. If 100 never arrives, the task that reaches 300 issues
                    // the final check about 300 s after 98.
                    if (progress == 98) {
                        ota99checkTimes = 0;
                        otaTimeTaskCanRun = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < 310; i++) {
                                    if(otaTimeTaskCanRun){
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // Each tick runs otaTimeTask on a new thread, so a slow
                                        // version query never delays the next tick of this loop.
                                        new Thread(otaTimeTask).start();
                                    }else{
                                        break;
                                    }
                                }
                            }
                        }).start();
                    }

                    // At 100 the handler waits 5 s on the calling thread. It then runs the final
                    // version check only if the watchdog has not already done so, which is the
                    // case while the switch is still on. Unlike the watchdog's check, this one
                    // resets the target to none but leaves the stored progress unchanged.
                    if (progress == 100) {
                        LogUtils.d("Jasota", "mesh升级进度100");
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        final IMsgCallBack topCallBack = OPGATTAdapter
                                .getInstance().getTopCallBack();
                        short sCls = OTAMaganer.getInstance().getCurCls();
                        short sSku = OTAMaganer.getInstance().getCurSku();
                        if (otaTimeTaskCanRun) {
                            LogUtils.d("Jasota", "mesh升级查询版本");
                            BusinessManager.getInstance().queryOnlyVersionOrAllSourceTypeCheckVersion(sCls, sSku, true, new IMsgCallBack() {
                                @Override
                                public void onSuccess(int code, String msg,
                                                      List<?> list) {
                                    LogUtils.d("Jasota", "mesh升级成功后查询版本成功 ");
                                    checkVersion(msg, list);
                                }

                                @Override
                                public void onFail(int code, String errorMsg,
                                                   List<?> list) {
                                    LogUtils.d("Jasota", "mesh升级成功后查询版本失败 ");
                                    checkVersion(errorMsg, list);
                                }

                                private void checkVersion(String msg, List<?> list) {
                                    List<BaseControlDevice> bleList = DeviceManager
                                            .getInstance().getBleList(false);
                                    // 只要有一个灯没升级成功，则算总的升级不成功
                                    for (int i = 0; i < bleList.size(); i++) {
                                        if (bleList.get(i).getProductClass() == OTAMaganer
                                                .getInstance().getCurCls()
                                                && bleList.get(i).getProductSku() == OTAMaganer
                                                .getInstance().getCurSku()
                                                && !OTAMaganer.getInstance().isDeviceUpgradeSuccess(bleList.get(i), OTAMaganer.getInstance().getCurSourceType())
                                                ) {
                                            BusinessManager.getInstance().setCurrentTarget(BusinessManager.TARGET_NONE);
                                            topCallBack.onFail(901, msg, list);
                                            return;
                                        }
                                    }
                                    BusinessManager.getInstance().setCurrentTarget(BusinessManager.TARGET_NONE);
                                    topCallBack.onSuccess(200, msg, list);
                                }
                            });
                        }
                        // Clearing the switch after the optional query makes the watchdog loop
                        // exit on its next check. Any task started afterwards returns without
                        // querying.
                        otaTimeTaskCanRun = false;
                    }
                }
            }
            return;
        }


        // From here the packet is a multicast reply tied to a transaction. devs lists the devices
        // still expected to answer, and each accepted answer removes its device. The callback gets
        // 200 once the list is empty. A reply with no item for its transaction is only logged.
        TransItem item = TransManger.FindItem(txNum);

        if (item != null) {
            List devs = TransManger.FindDevices(txNum);
            // When this flag is set, the branches below stop waiting as soon as every remaining
            // device implements IMethod_LE.
            boolean isNeedRetryForLE = TransManger.FindLERery(txNum);
            if (devs != null)
                LogUtils.d("Jas", "需要回调设备数: " + devs.size());
            IMsgCallBack callBack = TransManger.FindNeedCallback(txNum);
            LogUtils.d("Jas", "泰林上报消息字事务号："+ txNum + " msgtype："+ msgtype + " callBack："+ callBack);

            // A transaction that tracks devices but has no callback is abandoned here, before any
            // message type is examined.
            if (devs != null && callBack == null) {
                LogUtils.d("Jas", "devs == null || callBack != null 条件不满足");
                if (devs == null) {
                    LogUtils.d("Jas", "devs == null");
                } else {
                    LogUtils.d("Jas", "devs != null");
                }
                if (callBack == null) {
                    LogUtils.d("Jas", "callBack == null");
                } else {
                    LogUtils.d("Jas", "callBack != null");
                }
                return;
            }

            // 扫描到设备的回复
            if (msgtype == 225) {
                // Scan result: the MAC comes from offsets 13-18 and the short address is the
                // single byte at 12, not two bytes as in type 514. Both the brief-search deadline
                // (brief_search_cost_time, default 2000 ms) and the notify deadline are extended.
                // The result is acted on only during a brief search business.
                byte macB[] = new byte[6];
                String mac = null;
                System.arraycopy(packet, 13, macB, 0, 6);
                mac = ByteUtil.byteToHexStringNoBlank(macB);
                short shortId = ByteUtil.byteToShort(packet[12]);
                LogUtils.d("Jas", "设备配网-概要搜索的时候，设备列表的数目 " + DeviceManager.getInstance().getBleList(false).size() + " 广播短地址shortId:"+shortId + " 当前macHex:"+mac);
                SPUtils.put("brief_time",
                        System.currentTimeMillis() + (int) (SPUtils.get("brief_search_cost_time", 2000)));
                SPUtils.put("notify_end_time", System.currentTimeMillis()  + (int) (SPUtils.get("notify_cost_time", 1000)));

                if (BusinessManager.getInstance().getCurrentBusiness() == BusinessManager.BUSINESS_BRIEF_SEARCH) {
                    BaseControlDevice dev = new BaseControlDevice();// 生成一个设备，把mac和短地址放进去
                    dev.setMac(mac);
                    dev.setShortID(shortId);
                    boolean isExit = false;
                    for (BaseControlDevice bdevt : DeviceManager
                            .getInstance().getBleList(false)) {
                        if (bdevt.getMac().equalsIgnoreCase(mac)) {
                            dev.setShortID(bdevt.getShortID());
                            if(BusinessManager.getInstance().getNetType() == 0){
                                // For each cached device with the same MAC, the scan device takes
                                // the cached short address. With net type 0, the cached device is
                                // also deleted from the database, the areas are reloaded with a
                                // null callback, and the device is removed from the list by MAC,
                                // in that order.
                                DataBaseUtil.deleteDevice(bdevt);
                                AreaManager.getInstance().init(null);
                                DeviceManager.getInstance().deleteDeviceBymac(mac);
                                LogUtils.d("jas","设备列表存在复用短地址shortId::" + bdevt.getShortID() + bdevt.getDeviceName());
                            }
                            isExit = true;
                        }
                    }

                    // With net type 0, the scan device goes to addOrUpdateBriefScanDevice with
                    // true only when no cached MAC matched. Any other net type instead hands an
                    // uncached MAC to addForgetNewNetDevice and ignores a cached one.
                    if(BusinessManager.getInstance().getNetType() == 0){
                        DeviceManager.getInstance().addOrUpdateBriefScanDevice(
                                dev, !isExit);
                    }else{
                        LogUtils.d("Jas", "收到概要搜索");
                        List<BaseControlDevice> bleDevices = DeviceManager
                                .getInstance().getBleList(false);
                        if(bleDevices.size() == 0){
                            LogUtils.d("Jas", "blelist为空");
                        }
                        boolean isInBleList = false;
                        for (int i = 0; i < bleDevices.size(); i++)
                        {
                            if (bleDevices.get(i).getMac().equalsIgnoreCase(dev.getMac()))
                            {
                                LogUtils.d("Jas", "设备在最终列表中 "+dev.getShortID());
                                isInBleList = true;

                            }
                        }

                        if(!isInBleList){
                            DeviceManager.getInstance().addForgetNewNetDevice(
                                    dev);
                        }
                    }
                }
            }

            if (msgtype == 235) {
                // For type 235, the byte at offset 11 selects the reply kind. 66, 5/6 and 1-3 each
                // run their own block, and any other value is ignored.
                int broad_type = ByteUtil.byteToInt(packet[11]);
                // Detailed-search reply, built like the unicast version reply: device id at byte
                // 12, class at 13, SKU at 15, and version at 17-18 read with byte2ToInt. The MAC
                // comes from the last brief-search entry with that id. Without such an entry no
                // device is built, but the tracking below still runs. A rejected factory type
                // returns at once and skips that tracking.
                if (broad_type == 66) {// 详细搜索回复
                    short device_id = ByteUtil.byteToShort(packet[12]);// 设备id
                    short productClass = ByteUtil.byteToShort(packet, 13);// 类
                    short productSku = ByteUtil.byteToShort(packet, 15);// sku

                    int version = ByteUtil.byte2ToInt(packet, 17);

                    LogUtils.d("jas", "设备配网-设备配网当前回复的详细搜索的设备shortId：" + device_id + " productClass："+productClass + " productSku："+productSku);
                    List<BaseControlDevice> list = DeviceManager
                            .getInstance().getBriefSearchList();
                    for (BaseControlDevice temp : list) {
                        LogUtils.d("jas", "设备配网-详细搜索列表设备详情mac：" + temp.getMac()+" shortId:"+temp.getShortID()+" class:"+temp.getProductClass()+"  sku:"+temp.getProductSku());
                    }
                    String devMac=null;
                    for (int i = 0; i < list.size(); i++)
                        if (list.get(i).getShortID() == device_id)
                            devMac = list.get(i).getMac();

                    if (devMac != null) {
                        LogUtils.d("Jas", "获取到设备：" + devMac + " " + device_id);
                        LogUtils.d("Jas", "factory4");
                        BaseControlDevice factoryDev = DeviceFactory
                                .getInstance().getDevice(productSku, productClass);
                        if(!SKUUtil.isDeviceOfCL(factoryDev)){
                            LogUtils.d("Jas", "不是Acme设备 class = "+factoryDev.getClass().getSimpleName());
                            return;
                        }


                        factoryDev.setProductClass(productClass);
                        factoryDev.setProductSku(productSku);
                        factoryDev.setVersion(version);

                        List<BaseControlDevice> bleDevices = DeviceManager
                                .getInstance().getBleList(false);
                        // Room, online and notify info come from a cached entry with the same id
                        // only when that entry has a room, as in the unicast version branch.
                        for (int i = 0; i < bleDevices.size(); i++) {
                            if (device_id == bleDevices.get(i)
                                    .getShortID()) {
                                if (bleDevices.get(i).getRoom() != null) {
                                    LogUtils.d("Jas", "在缓存中有房间信息 ");
                                    factoryDev.setRoom(bleDevices.get(i)
                                            .getRoom());
                                    factoryDev.setOnline(bleDevices.get(i)
                                            .isOnline());

                                    factoryDev.setNotifyInfo(bleDevices.get(i));

                                }
                            }
                        }

                        LogUtils.d("Jas", "当前目标： " + BusinessManager.getInstance().getCurrentTarget());
                        if (BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_REFRESH_DEVICES) {
                            boolean isExit = false;
                            for (int i = 0; i < bleDevices.size(); i++) {
                                if (devMac.equalsIgnoreCase(bleDevices.get(
                                        i).getMac())) {
                                    isExit = true;
                                }
                            }
                            if (!isExit) {// 不存在是遗忘的，存在是正常的
                                factoryDev.setForgetDevice(true);
                            } else {
                                factoryDev.setForgetDevice(false);
                            }
                        }
                        factoryDev.setShortID(device_id);
                        factoryDev.setMac(devMac);

                        boolean isInDb = false;// 是否在数据库
                        BaseControlDevice dev = new BaseControlDevice();
                        for (int i = 0; i < bleDevices.size(); i++) {
                            if (factoryDev.getMac().equalsIgnoreCase(
                                    bleDevices.get(i).getMac())) {
                                dev = bleDevices.get(i);
                                isInDb = true;
                                break;
                            }
                        }

                        // 设备是新的还是预先存在的
                        factoryDev.setNew(true);
                        LogUtils.d("Jas", devMac + " 是否在数据库 " + isInDb);
                        if (isInDb) {
                            LogUtils.d("Jas", " 数据库内短地址 " + dev.getShortID());
                            if (BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_PAIR
                                    || BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_REFRESH_DEVICES
                                    || BusinessManager.getInstance().getCurrentTarget() == BusinessManager.TARGET_FIND_FORGET_DEVICES) {
                                factoryDev.setNew(false);
                                IftttManager.getInstance()
                                        .deleteDeviceIfttt(dev);
                            }
                        }

                        int currentTarget = BusinessManager.getInstance().getCurrentTarget();
                        LogUtils.d("Jas", "当前业务currentTarget："+currentTarget);

                        // Unlike the unicast branch, naming compares the target with the literals
                        // 2, 0 and 7. For other targets the cached name is kept unless it is null
                        // or empty, in which case a default name plus number is generated.
                        if (currentTarget== 2
                                || currentTarget
                                == 0
                                || currentTarget
                                == 7) {
                            factoryDev.setDeviceDefaultNamePlusNo();
                        } else {
                            // 回调界面，防止名字丢失
                            String deviceName=dev.getDeviceName();
                            if(deviceName == null || "".equals(deviceName))
                            {
                                factoryDev.setDeviceDefaultNamePlusNo();
                            }else{
                                factoryDev.setDeviceName(deviceName);
                            }
                        }

                        factoryDev.setOnline(true);
                        factoryDev.dealSeifBusiness();
                        LogUtils.d("jas", "组播0226查询版本回复：" + factoryDev.getDeviceName() + "   mac：" + factoryDev.getMac() + "   version:" + version);
                        // The device is added to the in-memory list and saved before the area
                        // reload. The list the callback sends therefore already includes it,
                        // unless it has a room.
                        DeviceManager.getInstance().addBleDeviceToList(factoryDev);
                        DataBaseUtil.saveBleDevice(factoryDev, true, null);

                        // 回调蓝牙设备列表
                        resultDevices = new ArrayList<>();
                        resultDevices.addAll(
                                DeviceManager.getInstance().getBleList(false));// 浅复制

                        // Devices already in a room are dropped, with i-- compensating for each
                        // removal so no element is skipped.
                        for (int i = 0; i < resultDevices.size(); i++) {
                            if (resultDevices.get(i).getRoom() != null) {// 在房间内的不回调
                                resultDevices.remove(i);
                                i--;
                            }
                        }
                        /**
                         * 更新区域
                         */
                        AreaManager.getInstance().init(new IMsgCallBack() {
                            @Override
                            public void onSuccess(int code, String msg, List<?> list) {
                                // The list is sent only after AreaManager.init reports success,
                                // and only if the target at that moment is not 19, 10, 11 or 55.
                                // resultDevices is read here rather than captured, so a later
                                // detailed-search reply that arrives first replaces what this
                                // callback sends. A failed area init sends nothing.
                                int tag = BusinessManager.getInstance().getCurrentTarget();
                                LogUtils.d("jas","当前的tag:"+tag);
                                if (!(tag == 19
                                        || tag == 10
                                        || tag == 11
                                        || tag == 55
                                )) {
                                    LogUtils.d("Jas", "回调界面");
                                    if(resultDevices == null){
                                        LogUtils.d("Jas", "回调结果为空");
                                    }else if(resultDevices.size() == 0){
                                        LogUtils.d("Jas", "回调结果为0设备");
                                    }else{
                                        LogUtils.d("Jas", "有回调设备");
                                    }
                                    OPGATTAdapter.getInstance()
                                            .getTopCallBack()
                                            .onSuccess(200, null, resultDevices);
                                } else {
                                    LogUtils.d(
                                            "Jas",
                                            "不回调界面，当前业务："
                                                    + BusinessManager
                                                    .getInstance()
                                                    .getCurrentTarget());
                                }
                            }

                            @Override
                            public void onFail(int code, String errorMsg, List<?> list) {

                            }
                        });
                    } else {
                        LogUtils.d("Jas", "设备mac未找到：" + device_id);
                    }

                    // An empty devs list returns without any callback. Otherwise, with one device
                    // left, a match on byte 12 removes it and cancels the runnable. With several
                    // left, every matching entry is removed and the shorter list is re-registered.
                    if (devs != null) {
                        LogUtils.d("jas","0226组播需要回复的数目："+devs.size());
                        if (devs.size() == 0) {
                            LogUtils.d("Jas", "0226错误设备回复ACK");
                            return;
                        }
                        // When every remaining device implements IMethod_LE, the wait ends at
                        // once: the runnable is removed, the list is cleared and the callback
                        // succeeds. A single non-LE device keeps the normal matching.
                        if (isNeedRetryForLE) {
                            LogUtils.d("Jas", "不对低功耗设备重试");
                            boolean hasBLE = true;
                            for(int i = 0;i < devs.size(); i++){
                                if(!(devs.get(i)  instanceof IMethod_LE)){
                                    hasBLE = false;
                                    break;
                                }
                            }
                            if (hasBLE) {// 全部都是低功耗设备，清除消息队列
                                LogUtils.d("Jas","剩下设备全是低功耗，不再等待");
                                TransManger.RemoveRunnable(txNum);
                                devs.clear();
                                callBack.onSuccess(200, null, null);
                                return;
                            }
                        }

                        // Example: devs [3, 7]. A reply from 7 removes it and re-registers [3]. A
                        // later reply from 3 takes the single-device path, cancels the runnable
                        // and empties the list, and the check below then reports 200.
                        if (devs.size() == 1) {
                            if (ByteUtil.byteToInt(packet[12]) == ((BaseControlDevice) devs
                                    .get(0)).getShortID()) {
                                LogUtils.d("Jas", "全部设备回复");
                                TransManger.RemoveRunnable(txNum);
                                devs.remove(0);
                            }
                        } else {
                            short duplicateShordID = (short) ByteUtil
                                    .byteToInt(packet[12]);
                            for (int i = 0; i < devs.size(); i++) {
                                if (duplicateShordID == ((BaseControlDevice) devs
                                        .get(i)).getShortID()) {
                                    devs.remove(i);
                                    i--;
                                }
                            }

                            // The transaction is re-registered with the shorter list, the same
                            // callback and the item's existing runnable, so that runnable stays in
                            // place for the devices still awaited.
                            TransManger.AddItemForTL(txNum, callBack, devs, true, item.myRunnable);
                        }
                    }else{
                        LogUtils.d("jas","0226组播需要回复的数目为null");
                    }
                    // The callback fires only when this reply emptied the list. A reply from an
                    // unexpected id leaves the count unchanged and only logs how many are still
                    // awaited.
                    if (devs != null && devs.size() == 0) {
                        LogUtils.d("Jas", "0226组播设备全部回复");
                        callBack.onSuccess(200, null, null);
                    }else if (devs != null) {
                        LogUtils.d("Jas", "0226收到设备回复 还有"+devs.size() + "个设备没回");
                    }
                }

                if (broad_type == 5 || broad_type == 6) {// 5：主固件版本 6：子固件版本
                    // Version broadcast layout: short address at byte 12, status at 13,
                    // source-type count at 14, source type at 15-16 and version at 17-18. Type 5
                    // is stored under key 0 and accepted only for source types 0-499 with version
                    // at least 0x10aa. Type 6 is stored under key 1 and needs a source type of 500
                    // or more. Rejected values still count as answers in the tracking below.
                    int shortId = ByteUtil.byteToInt(packet[12]);
                    short returnCode = ByteUtil.byteToShort(packet[13]);// 0代表操作成功

                    if(returnCode == 0x00)
                    {
                        LogUtils.d("Jas", "操作成功");
                        BaseControlDevice sourceDev = DeviceManager
                                .getInstance().getDeviceByShortId((short) shortId);
                        // The instanceof check also filters out a null from getDeviceByShortId, so
                        // an unknown address updates nothing.
                        if(sourceDev instanceof BaseControlDevice)
                        {
                            // The count byte at 14 is stored on the device before the version
                            // checks, so it is recorded even when the reported version is
                            // rejected.
                            sourceDev.setSourcetypeNum(ByteUtil.byteToShort(packet[14]));
                            Map<Integer,SourceTypeVersion> sourceTypeVersionMap = new HashMap<>();
                            int sourcetype = ByteUtil.byte2ToInt(packet, 15);
                            int version = ByteUtil.byte2ToInt(packet, 17);
                            LogUtils.d("Jas", "sourcetype组播信息name：" + sourceDev.getDeviceName() + "      mac:" + sourceDev.getMac()
                                    + "       sourceType:" + sourcetype + " version:0x" + Integer.toHexString(version) + " msgType:" + broad_type);

                            SourceTypeVersion temp = new SourceTypeVersion();
                            temp.setSourceType(sourcetype);
                            temp.setVersion(version);
                            int key;
                            boolean needUpdate;
                            if (broad_type == 5) {
                                key = 0;
                                if((sourcetype < 0) || (sourcetype >= 500) || (version < 0x10aa)){
                                    LogUtils.d("jas","主固件返回数据错误，不更新版本");
                                    needUpdate = false;
                                }else{
                                    needUpdate = true;
                                }
                            } else {
                                key = 1;
                                if (sourcetype < 500) {
                                    LogUtils.d("jas","子固件返回数据错误，不更新版本");
                                    needUpdate = false;
                                } else {
                                    needUpdate = true;
                                }
                            }
                            // The map holds a single entry: key 0 for type 5 or key 1 for type 6.
                            sourceTypeVersionMap.put(key, temp);
                            if(needUpdate){
                                updateVersion(sourceDev, sourceTypeVersionMap);
                            }
                        }
                    }

                    if (devs != null) {
                        LogUtils.d("jas","026c组播需要回复的数目："+devs.size());
                        if (devs.size() == 0) {
                            LogUtils.d("Jas", "026c错误设备回复ACK");
                            return;
                        }
                        if (isNeedRetryForLE) {
                            LogUtils.d("Jas", "不对低功耗设备重试");
                            boolean hasBLE = true;
                            for(int i = 0;i < devs.size(); i++){
                                if(!(devs.get(i)  instanceof IMethod_LE)){
                                    hasBLE = false;
                                    break;
                                }
                            }
                            if (hasBLE) {// 全部都是低功耗设备，清除消息队列
                                LogUtils.d("Jas","剩下设备全是低功耗，不再等待");
                                TransManger.RemoveRunnable(txNum);
                                devs.clear();
                                callBack.onSuccess(200, null, null);
                                return;
                            }
                        }

                        // Same single/several tracking as the detailed-search block. Matching uses
                        // the short address from byte 12 regardless of the status byte.
                        if (devs.size() == 1) {
                            if (shortId == ((BaseControlDevice) devs.get(0))
                                    .getShortID()) {
                                LogUtils.d("Jas", "全部设备回复");
                                TransManger.RemoveRunnable(txNum);
                                devs.remove(0);
                            }
                        } else {
                            for (int i = 0; i < devs.size(); i++) {
                                if (shortId == ((BaseControlDevice) devs
                                        .get(i)).getShortID()) {
                                    devs.remove(i);
                                    i--;
                                }
                            }

                            TransManger.AddItemForTL(txNum, callBack, devs, true, item.myRunnable);
                        }
                    } else {
                        LogUtils.d("jas","026c组播需要回复的数目为null");
                    }
                    if (devs != null && devs.size() == 0){
                        LogUtils.d("Jas", "026c组播设备全部回复");
                        callBack.onSuccess(200, null, null);
                    }else if(devs != null){
                        LogUtils.d("Jas", "026c收到设备回复 还有"+devs.size() + "个设备没回");
                    }
                }

                // Types 1, 2 and 3 count a device as answered only when its address matches and
                // the status byte at 13 is 0 or 2; other statuses leave it awaited. Unlike the
                // blocks above, a null devs skips tracking entirely and there is no low-energy
                // shortcut.
                if (broad_type == 1 || broad_type == 2 || broad_type == 3) {
                    if (devs != null) {
                        int shortId = ByteUtil.byteToInt(packet[12]);
                        int returnCode = ByteUtil.byteToInt(packet[13]);
                        if (devs.size() == 0) {
                            LogUtils.d("Jas", "错误设备回复ACK");
                            return;
                        }
                        if (devs.size() == 1) {
                            if (shortId == ((BaseControlDevice) devs.get(0)).getShortID()
                                    && (returnCode == 0 || returnCode == 2)) {
                                TransManger.RemoveRunnable(txNum);
                                devs.remove(0);
                                LogUtils.d("Jas", "回调删除");
                            }
                        } else {
                            for (int i = 0; i < devs.size(); i++) {
                                if (shortId == ((BaseControlDevice) devs.get(i)).getShortID()
                                        && (returnCode == 0 || returnCode == 2)) {
                                    devs.remove(i);
                                    LogUtils.d("Jas", "正确的回复设备 短地址：" + shortId);
                                    i--;
                                }
                            }
                            TransManger.AddItemForTL(txNum, callBack, devs, true, item.myRunnable);
                        }
                    }
                    if (devs != null && devs.size() == 0) {
                        LogUtils.d("Jas", "组播设备全部回复");
                        callBack.onSuccess(200, null, null);
                    } else if (devs != null) {
                        LogUtils.d("Jas", "收到设备回复 还有" + devs.size() + "个设备没回");
                    }
                }
            }
        } else
            LogUtils.d("Jas", "找不到事务对象");
    }

    /**
     * Applies a multicast version report to a clone of the device. The clone is saved to the
     * database and written into the cached list. A CloneNotSupportedException stops the update
     * after printing the stack trace.
     */
    private void updateVersion(BaseControlDevice dev,Map<Integer,SourceTypeVersion> sourceTypeVersionMap){
        try {
            BaseControlDevice cdev = (BaseControlDevice) dev.clone();
            Map<Integer, SourceTypeVersion> deviceVersionMap = cdev.getSourceTypeVersionMap();
            for(Map.Entry<Integer, SourceTypeVersion> entry : deviceVersionMap.entrySet()){
                LogUtils.d("jas","组播设备版本信息前:"+entry.getKey()+"    "+entry.getValue().getSourceType()+"   "+ entry.getValue().getVersionHex());
            }

            // The version is pinned to 4266 for every accepted report. The energy branch switches
            // to dividing by 1000 at version 4266 or above, so this also changes how later energy
            // reports are scaled.
            cdev.setVersion(4266);
            cdev.updateSourceTypeVersionMap(sourceTypeVersionMap);

            deviceVersionMap = cdev.getSourceTypeVersionMap();
            for(Map.Entry<Integer, SourceTypeVersion> entry : deviceVersionMap.entrySet()){
                LogUtils.d("jas","组播设备版本信息后:"+entry.getKey()+"    "+entry.getValue().getSourceType()+"   "+ entry.getValue().getVersionHex());
            }

            LogUtils.d("jas","组播026c查询版本回复：" + cdev.getDeviceName() + "   mac：" + cdev.getMac() + "   version:" + cdev.getVersion());
            // The cloned Room has its device list set to null, so the serialized JSON carries the
            // room without its devices while the cached Room keeps its list.
            if(cdev.getRoom() != null){
                Room room = (Room) cdev.getRoom().clone();// 深拷贝
                room.setDevices(null);
                cdev.setRoom(room);
            }
            // Clearing detailJson first keeps the old JSON string from being nested inside the new
            // serialization, as in the type 620 branch.
            cdev.setDetailJson(null);
            cdev.setDetailJson(new Gson().toJson(cdev));

            DataBaseUtil.saveBleDevice(cdev, true, null);
            DeviceManager.getInstance().updateBleListItem(cdev);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }


}
