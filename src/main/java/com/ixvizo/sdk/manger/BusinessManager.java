/*
 * Singleton that runs mesh-network operations and keeps their shared state. Each public operation
 * does the same steps in order. It registers the caller's callback as the top callback on
 * OPGATTAdapter, records a TARGET_* code in currentTarget, reloads the network password from
 * SPUtils key "newpwd" into psd, and then branches on scan and connection state. While scan state
 * is 1 or connect state is 0 it fails with 903. At connect state 1 it acts on DeviceManager's
 * connected device straight away. In any other state it calls beginScanAndConnect and acts in that
 * call's success callback. getFireWare chains a firmware download into otaSingleDevice.
 */
package com.ixvizo.sdk.manger;
import com.ixvizo.sdk.bleinterface.IHttpCallBack;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.db.DataBaseUtil;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.model.Ifttt;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SKUUtil;
import com.ixvizo.sdk.util.SPUtils;
import com.ixvizo.sdk.vo.AddQuitGroupParm;
import com.ixvizo.sdk.vo.SaveSceneParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * currentBusiness and currentTarget are instance fields of this single shared instance, so a new
 * operation overwrites the codes left by the one before it.
 */
public class BusinessManager {
    /**
     * BUSINESS_* values go into currentBusiness through setCurrentBusiness; getFireWare is the
     * only shown caller and stores BUSINESS_OTA_DOWNLOAD_FIREWARE there.
     */
    public static final int BUSINESS_NONE = -1;
    public static final int BUSINESS_SCAN_BROADCAST = 0;
    public static final int BUSINESS_BRIEF_SEARCH = 1;
    public static final int BUSINESS_SET_SHORT_ID = 2;
    public static final int BUSINESS_CHANGE_PWD = 3;
    public static final int BUSINESS_DETAIL_SEARCH = 4;
    public static final int BUSINESS_OTA = 5;
    public static final int BUSINESS_DETAIL_SEARCH_SINGLE = 6;
    public static final int BUSINESS_OTA_DOWNLOAD_FIREWARE = 7;
    public static final int BUSINESS_OTA_SEND_FIREWARE = 8;
    public static final int BUSINESS_OTA_READY_MESH_OTA = 9;
    public static final int BUSINESS_OTA_READY_CHECK_SINGLE_OTA_RESULT = 10;
    public static final int BUSINESS_OTA_BEGIN_MESH_OTA = 11;
    public static final int BUSINESS_OTA_READY_TRANS_FW =12;
    public static final int BUSINESS_SOURCETYPE_VERSION_SEARCH = 13; //查询指定设备版本号


    /**
     * TARGET_* values go into currentTarget and are also the keys passed to setTopCallBack;
     * findforgetDevice and queryDevicesVersion read currentTarget back and compare it by plain int
     * value.
     */
    public static final int TARGET_NONE = -1;
    public static final int TARGET_REFRESH_DEVICES = 0;
    public static final int TARGET_CONNECT_NEW_NET = 1;
    public static final int TARGET_PAIR = 2;
    public static final int TARGET_RESTORE = 3;
    public static final int TARGET_ENTER_DEVICE_DETAIL = 4;
    public static final int TARGET_ALL_ROOM_ON_OFF = 5; //开关组灯
    public static final int TARGET_JOIN_GROUP = 6;
    public static final int TARGET_FIND_FORGET_DEVICES = 7;
    public static final int TARGET_ALL_ROOM_DIM = 8; //亮度
    public static final int TARGET_ALL_MESH_ON_OFF = 9;
    public static final int TARGET_MESH_OTA = 10;
    public static final int TARGET_SINGLE_OTA = 11;

    public static final int TARGET_COMMAND_DIRECTLY = 12;//内部定义 直接执行指令
    public static final int TARGET_SMATRHOME_OTA = 14;
    public static final int TARGET_SMATRHOME_BLE_CONFIG = 15;

    public static final int TARGET_IFTTT_SET = 13;
    public static final int TARGET_SIGLE_OPEN_CLOSE = 14;
    public static final int TARGET_DIM_STEP = 15;
    public static final int TARGET_SIGLE_DIM = 16;
    public static final int TARGET_GROUP_SET_SCENE = 17;
    public static final int TARGET_GROUP_CALL_SCENE = 18;
    public static final int TARGET_QUERY_VERSION = 19;
    public static final int TARGET_SIG_IDENTIFY = 19;
    public static final int TARGET_QUIT_GROUP = 20;
    public static final int TARGET_PANEL_BUTTON_CLICK = 21;
    public static final int TARGET_SET_PIR_PARAM = 22;
    public static final int TARGET_DEVICE_NOTIFY = 23;
    public static final int TARGET_GROUP_JOIN_REMOVE_DEVICES = 24;
    public static final int TARGET_READ_SENSOR_DELAY_TIME = 25;


    public static final int TARGET_GROUP_DEL_IFTTT = 26;
    public static final int TARGET_GROUP_ENABLE_DISABLE_IFTTT = 27;

    public static final int TARGET_SIGLE_OPEN_CLOSE_ONE_BY_ONE = 28;
    public static final int TARGET_SIGLE_DIM_ONE_BY_ONE = 29;
    public static final int TARGET_SIGLE_CCT = 30;
    //cct step
    public static final int TARGET_GROUP_CCT_STEP = 31;
    public static final int TARGET_GROUP_CCT = 32;
    public static final int TARGET_SINGLE_CCT_ONE_BY_ONE = 33;

    public static final int TARGET_QUERY_SMART_PARAM = 34;
    public static final int TARGET_DELELTE_DEVICES_ONE_BY_ONE = 35;
    //刷新所有搜索到设备信号强度
    public static final int TARGET_REFRESH_LIST_RSSI = 36;

    public static final int TARGET_CURTAIN_RUN_PERCENT = 37;
    public static final int TARGET_SHUTTER_ANGLE = 38;
    public static final int TARGET_CURTAIN_FORCE = 39;
    public static final int TARGET_CURTAIN_PERCENT_ONE_BY_ONE = 40;
    public static final int TARGET_SHUTTER_ANGLE_ONE_BY_ONE = 41;


    public static final int TARGET_SET_GRADUAL_CHANGE_ENABLE = 42;//设置设备渐变开关
    public static final int TARGET_SET_GRADUAL_TIME = 43;//设置设备单通道递增时间
    public static final int TARGET_IDENTIFY = 44; //简单闪烁
    public static final int TARGET_REBOOT = 45; //重启设备
    public static final int TARGET_SENSOR_DELAY_ONE_BY_ONE = 46; //设置传感器延时
    public static final int TARGET_SET_START_DIM = 47; //设置开灯渐进
    public static final int TARGET_SET_CO2_REPORT = 48;
    public static final int TARGET_SET_VOC_REPORT = 49;
    public static final int TARGET_SET_PM25_REPORT = 50;
    public static final int TARGET_SET_TEMP_HUMIDITY_REPORT = 51;
    public static final int TARGET_SET_LUX_REPORT = 52;
    public static final int TARGET_POWER_ON_LEVEL_ONE_BY_ONE = 53;
    public static final int TARGET_SOURCETYPE_VERSION_QUERY = 54;
    public static final int TARGET_GROUP_SOURCETYPE_VERSION_QUERY = 55;



    /**
     * Password constants kept beside psd; the operations shown here never read them and instead
     * load psd from stored preferences.
     */
    public static final String PSD_INNOVATION = "acef";
    public static String PSD_DEFAULT = "0G4V";
    public static String PSD_SIG = "d1f1f196";
    private String psd;


    /**
     * Every operation shown calls this before it touches the connection, so psd always holds the
     * latest "newpwd" value at the moment an operation starts.
     */
    public void setPsd(String newpsd) {
        LogUtils.d("Jas", "setPsd: " + newpsd);
        this.psd = newpsd;
    }

    /**
     * Holds TYPE_NET_NEW or TYPE_NET_OLD; every operation shown sets it to TYPE_NET_NEW, either by
     * direct assignment or through setNetType.
     */
    private int netType;
    public static final int TYPE_NET_NEW = 1;
    public static final int TYPE_NET_OLD = 0;

    /**
     * The last business and target codes written by any caller; code elsewhere reads them through
     * getters to decide how to handle replies.
     */
    private int currentBusiness;
    private int currentTarget;
    /**
     * Lazily created single instance, returned by getInstance.
     */
    private static BusinessManager businessManager;
    private Ifttt curDeviceIfttt;
    private ArrayList<BaseControlDevice> failDealDevices;
    private Boolean canDownLoadProjectDataCallBack;
    private Boolean canDownloadBasicDatasCallBack;
    private Boolean canUpdateAllDatasCallBack;
    private int curFailTimes;
    private int curUpdateCallBackHashCode;
    private int currentPanelButtonNum;
    private int currentSensorEventNum;
    private int lightJoinQuitGroupRetryTimes;
    private int nowOneByOneNum;
    private int nowSourceTypeNum;
    private int panelJoinQuitRoomFailTimes;
    private String returnMsg;
    private int sensorJoinQuitRoomFailTimes;
    private int setIftttFailTImes;
    private int singleRetryDeviceNum;

    private int currentPanelNum = 0;
    private int currentButtonNo = 0;
    private int curSetIftttDeviceNum = 0;
    private int curDeviceNum = 0;
    /**
     * Callback and result lists start empty on creation, so they are never null for code that adds
     * to them.
     */
    private ArrayList<Object> downloadProjectDataCallBacks = new ArrayList<>();
    private ArrayList<Object> downloadProjectDataRealSuccesss = new ArrayList<>();
    private ArrayList<Object> dealdownloadProjectDataCallBacks = new ArrayList<>();
    private ArrayList<Object> downloadBasicDataCallBacks = new ArrayList<>();
    private ArrayList<Object> uploadProjectDataCallBacks = new ArrayList<>();
    /**
     * Created with each parameter object's no-argument constructor, so these fields are non-null
     * before any group or scene operation stores its own values.
     */
    private AddQuitGroupParm lastAddDelGroupParm = new AddQuitGroupParm();
    private SaveSceneParam lastSaveSceneParam = new SaveSceneParam();
    private ArrayList<BaseControlDevice> singleRetrySuccessList = new ArrayList<>();


    /**
     * Double-checked creation. The outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both passed the outer check from each building an
     * instance.
     */
    public static BusinessManager getInstance() {
        if (businessManager == null) {
            synchronized (BusinessManager.class) {
                if (businessManager == null) {
                    businessManager = new BusinessManager();
                }
            }
        }
        return businessManager;
    }

    /**
     * Logs and then stores the code; the value is not checked against the BUSINESS_* constants, so
     * any int is accepted.
     */
    public void setCurrentBusiness(int currentBusiness) {
        LogUtils.d("Jas", "121 当前业务 " + currentBusiness);
        this.currentBusiness = currentBusiness;
    }

    /**
     * Same pattern as setCurrentBusiness; the value is not checked against the TARGET_* constants.
     */
    public void setCurrentTarget(int currentTarget) {
        LogUtils.d("Jas", "当前业务currentTarget:" + currentTarget);
        this.currentTarget = currentTarget;
    }

    /**
     * Passes an empty SKU list to downloadVersionsBySkuList, and the HTTP result goes straight to
     * back without being changed.
     */
    public void getAllSkuVersions(IHttpCallBack back) {
        new InterFaceManager().downloadVersionsBySkuList(new ArrayList<>(), back);
    }


    /**
     * The download URL and SKU string are both derived from appType and projectId (the URL also
     * uses sourceType). The callback is registered under whatever target is current rather than a
     * fixed one, so an OTA run started earlier keeps its own target.
     */
    public void getFireWare(String mac, short appType, short projectId, short sourceType, IMsgCallBack callBack) {
        final String downLoadUrl = OTAMaganer.getInstance().getSkuFirmAddress(appType, projectId, sourceType);
        String sku = SKUUtil.getStringClassSKu(appType, projectId);
        // getInstance() returns this same object, so this reads this instance's current target.
        OPGATTAdapter.getInstance().setTopCallBack(getInstance().getCurrentTarget(), callBack);
        setCurrentBusiness(BUSINESS_OTA_DOWNLOAD_FIREWARE);
        // The source type is stored before the download starts, so the later OTA steps run by
        // otaSingleDevice can read it from OTAMaganer.
        OTAMaganer.getInstance().setCurSourceType(sourceType);
        // Calls hashCode on callBack without a null check, so this method requires a non-null
        // callback.
        LogUtils.d("Jasota", "开始下载固件 回调=" + callBack.hashCode());
        new InterFaceManager().downloadOtaFirm(downLoadUrl, sku, sourceType, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject, String objectString) {
                // The single-device OTA starts before the local version is updated. The local
                // version then takes the cloud version, so the next comparison of the two for this
                // SKU sees them as equal.
                BusinessManager.getInstance().otaSingleDevice(mac, appType, projectId, sourceType, callBack);
                OTAMaganer.getInstance().setSkuLocalVersion(appType, projectId, sourceType, OTAMaganer.getInstance().getSkuCloudVersion(appType, projectId, sourceType));
            }

            @Override
            public void onFail(int statusCode, String error) {
                // The HTTP status code and error text are dropped; the caller always gets 914 with
                // a null message and null data.
                callBack.onFail(914, null, null);
            }
        });

    }


    /**
     * Sends a mesh-wide on/off through the connected device. Success is reported as soon as the
     * command has been handed to the device, without waiting for any reply from the lights.
     */
    public void allLightOnOff(boolean isOpen, IMsgCallBack callBack) {
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_ALL_MESH_ON_OFF, callBack);
        setCurrentTarget(TARGET_ALL_MESH_ON_OFF);
        setNetType(TYPE_NET_NEW);
        getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        // The checks are ordered: an active scan (state 1) is tested before the connect state, so
        // a scan in progress fails with 903 whatever the connect state is.
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }

        } else if (OPGATTAdapter.getInstance().getConnectState() == 0) {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else if (OPGATTAdapter.getInstance().getConnectState() == 1) {
            // At connect state 1 there may still be no connected device object, so this check
            // fails early; it calls callBack without the null check used elsewhere.
            if (DeviceManager.getInstance().getConnectDevice() == null) {
                callBack.onFail(903, null, null);
                return;
            }
            DeviceManager.getInstance().getConnectDevice().allMeshOnOff(isOpen);
            if (callBack != null) {
                callBack.onSuccess(200, null, null);
            }
        } else {
            // Any other connect state starts scan-and-connect with arguments true, 10000 and 3.
            // The on/off command is sent only after that reports success, and the scan call's own
            // code, message and data are passed to the caller.
            OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> datas) {
                    if (DeviceManager.getInstance().getConnectDevice() != null) {
                        DeviceManager.getInstance().getConnectDevice().allMeshOnOff(isOpen);
                        if (callBack != null) {
                            callBack.onSuccess(code, msg, datas);
                        }
                    } else {
                        // A scan that succeeds but leaves no connected device is still reported as
                        // failure 903.
                        callBack.onFail(903, null, null);
                    }

                }

                @Override
                public void onFail(int code, String msg, List<?> datas) {
                    if (callBack != null) {
                        callBack.onFail(code, msg, datas);
                    }
                }
            }, 10000, 3);
        }
    }


    /**
     * Starts a brief search for devices through the connected device. When already connected, this
     * method blocks the calling thread while results arrive.
     */
    public void findforgetDevice(IMsgCallBack callBack) {
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_REFRESH_DEVICES, callBack);
        netType = TYPE_NET_NEW;
        getInstance().setCurrentTarget(TARGET_REFRESH_DEVICES);
        getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }

        } else if (OPGATTAdapter.getInstance().getConnectState() == 0) {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else if (OPGATTAdapter.getInstance().getConnectState() == 1) {
            if (DeviceManager.getInstance().getConnectDevice() == null) {
                callBack.onFail(903, null, null);
                return;
            }
            // A null argument means no per-call callback for the search itself; results are
            // reported through the top callback registered above.
            DeviceManager.getInstance().getConnectDevice().briefSearch(null);
            try {
                // Blocks the calling thread for 20000 ms so that search replies can arrive before
                // success is reported.
                Thread.sleep(20000l);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Success is reported only if no other operation changed currentTarget during the 20 s
            // wait. For example, if groupDim runs in the meantime, the target becomes
            // TARGET_ALL_ROOM_DIM and this caller gets no callback from here.
            if (getInstance().getCurrentTarget() == TARGET_REFRESH_DEVICES) {
                callBack.onSuccess(200, null, null);
            }
        } else {
            // Before rescanning, the connect state type is set to 2 and the link is dropped. In
            // this path a successful reconnect starts the search but sends no success to callBack
            // here; only failures are forwarded, with the message and data replaced by null.
            OPGATTAdapter.getInstance().setGattConnectStateType(2);
            OPGATTAdapter.getInstance().disConnect();
            OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> datas) {
                    if (DeviceManager.getInstance().getConnectDevice() != null) {
                        DeviceManager.getInstance().getConnectDevice().briefSearch(null);
                    } else {
                        callBack.onFail(903, null, null);
                    }
                }

                @Override
                public void onFail(int code, String msg, List<?> datas) {
                    if (callBack != null) {
                        callBack.onFail(code, null, null);
                    }
                }
            }, 10000, 3);
        }
    }


    /**
     * Queries versions for exactly the given devices. The brief list is rebuilt from the devices
     * argument before detailSearchQuick runs, so an empty list leaves the brief list empty.
     */
    public void queryDevicesVersion(List<BaseControlDevice> devices, final boolean leRetry, IMsgCallBack callBack) {
        // During a mesh or single OTA the target is left unchanged, so OTA reply handling stays
        // active while versions are queried.
        if (getInstance().getCurrentTarget() == TARGET_MESH_OTA || getInstance().getCurrentTarget() == TARGET_SINGLE_OTA) {
            // an OTA run keeps its own target
        } else {
            getInstance().setCurrentTarget(TARGET_QUERY_VERSION);
        }
        // The callback is always registered under TARGET_QUERY_VERSION, even when currentTarget
        // stays on an OTA target.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_QUERY_VERSION, callBack);
        netType = TYPE_NET_NEW;
        getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }

        } else if (OPGATTAdapter.getInstance().getConnectState() == 0) {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else if (OPGATTAdapter.getInstance().getConnectState() == 1) {
            // The brief list is cleared first so that devices from earlier searches are not
            // included in this query.
            DeviceManager.getInstance().initBriefList();
            for (int i = 0; i < devices.size(); i++) {
                DeviceManager.getInstance().addOrUpdateBriefScanDevice(devices.get(i), false);
            }
            if (DeviceManager.getInstance().getConnectDevice() != null) {
                // The connected path always passes true here and ignores leRetry; only the
                // scan-and-connect path below uses the caller's leRetry value.
                DeviceManager.getInstance().getConnectDevice().detailSearchQuick(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String msg, List<?> datas) {
                        if (callBack != null) {
                            callBack.onSuccess(200, msg, datas);
                        }
                    }

                    @Override
                    public void onFail(int code, String msg, List<?> datas) {
                        // A failed detail search is still reported as success 200 with whatever
                        // message and data it produced, so callers must check the data rather than
                        // rely on the code.
                        if (callBack != null) {
                            callBack.onSuccess(200, msg, datas);
                        }
                    }
                });
            } else {
                callBack.onFail(903, null, null);
            }
        } else {
            // The reconnect path does not disconnect first, unlike findforgetDevice and
            // restoreDeviceAll.
            OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> datas) {
                    DeviceManager.getInstance().initBriefList();
                    for (int i = 0; i < devices.size(); i++) {
                        DeviceManager.getInstance().addOrUpdateBriefScanDevice(devices.get(i), false);
                    }
                    if (DeviceManager.getInstance().getConnectDevice() != null) {
                        DeviceManager.getInstance().getConnectDevice().detailSearchQuick(leRetry, new IMsgCallBack() {
                            @Override
                            public void onSuccess(int code, String msg, List<?> datas) {
                                if (callBack != null) {
                                    // Unlike the connected path, this one forwards the search's
                                    // own success code instead of a fixed 200.
                                    callBack.onSuccess(code, msg, datas);
                                }
                            }

                            @Override
                            public void onFail(int code, String msg, List<?> datas) {
                                if (callBack != null) {
                                    callBack.onSuccess(200, msg, datas);
                                }
                            }
                        });
                    } else {
                        callBack.onFail(903, null, null);
                    }
                }

                @Override
                public void onFail(int code, String msg, List<?> datas) {
                    if (callBack != null) {
                        callBack.onFail(code, null, null);
                    }
                }
            }, 10000, 3);
        }
    }


    /**
     * Restores all devices. Local devices and IFTTT rules are deleted, the in-memory brief list is
     * emptied, the areas are reinitialised and then the BLE list, and only after that is
     * restoreAllDevice sent with the caller's callback.
     */
    public void restoreDeviceAll(IMsgCallBack callBack) {
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_RESTORE, callBack);
        netType = TYPE_NET_NEW;
        getInstance().setCurrentTarget(TARGET_RESTORE);
        getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }

        } else if (OPGATTAdapter.getInstance().getConnectState() == 0) {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else if (OPGATTAdapter.getInstance().getConnectState() == 1) {
            // Local data is wiped before the restore command is sent, so it is gone even if the
            // restore that follows never completes.
            DataBaseUtil.deleteAllDevices(false);
            DataBaseUtil.deleteAllIfttts();
            DataBaseUtil.deleteAllBaseControlDeviceIfttts();
            DeviceManager.getInstance().emptyBriefList();
            // Both init steps have empty onFail bodies, so if either fails callBack is never
            // called from this method.
            AreaManager.getInstance().init(new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> datas) {
                    DeviceManager.getInstance().initBleList(new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> datas) {
                            // The connected device is used without a null check; this relies on
                            // the connection still being there after both init steps.
                            DeviceManager.getInstance().getConnectDevice().restoreAllDevice(callBack);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> datas) {

                        }
                    });

                }

                @Override
                public void onFail(int code, String msg, List<?> datas) {

                }
            });
        } else {
            // Before rescanning, the current link is dropped with connect state type 2, as in
            // findforgetDevice; after reconnecting, the same wipe-then-reinit sequence runs.
            OPGATTAdapter.getInstance().setGattConnectStateType(2);
            OPGATTAdapter.getInstance().disConnect();
            OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> datas) {
                    LogUtils.d("Jas", "扫描后登录成功，开始设备复位");
                    DataBaseUtil.deleteAllDevices(false);
                    DataBaseUtil.deleteAllIfttts();
                    DataBaseUtil.deleteAllBaseControlDeviceIfttts();
                    DeviceManager.getInstance().emptyBriefList();
                    AreaManager.getInstance().init(new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> datas) {
                            DeviceManager.getInstance().initBleList(new IMsgCallBack() {
                                @Override
                                public void onSuccess(int code, String msg, List<?> datas) {
                                    DeviceManager.getInstance().getConnectDevice().restoreAllDevice(callBack);
                                }

                                @Override
                                public void onFail(int code, String msg, List<?> datas) {

                                }
                            });

                        }

                        @Override
                        public void onFail(int code, String msg, List<?> datas) {

                        }
                    });
                }

                @Override
                public void onFail(int code, String msg, List<?> datas) {
                    if (callBack != null) {
                        callBack.onFail(code, msg, datas);
                    }
                }
            }, 10000, 3);
        }
    }


    /**
     * Dims one group through the connected device. groupAddress and bright are passed through
     * unchanged, with no range check here.
     */
    public void groupDim(int groupAddress, int bright, IMsgCallBack callBack) {
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_ALL_ROOM_DIM, callBack);
        netType = TYPE_NET_NEW;
        getInstance().setCurrentTarget(TARGET_ALL_ROOM_DIM);
        getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }

        } else if (OPGATTAdapter.getInstance().getConnectState() == 0) {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else if (OPGATTAdapter.getInstance().getConnectState() == 1) {
            if (DeviceManager.getInstance().getConnectDevice() == null) {
                callBack.onFail(903, null, null);
                return;
            }
            // As in allLightOnOff, success 200 is reported right after the command is handed to
            // the device.
            DeviceManager.getInstance().getConnectDevice().allGroupDim(groupAddress, bright);
            if (callBack != null) {
                callBack.onSuccess(200, null, null);
            }
        } else {
            // The reconnect path does not disconnect first, and it forwards the scan call's own
            // success code, message and data to the caller.
            OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> datas) {
                    if (DeviceManager.getInstance().getConnectDevice() != null) {
                        DeviceManager.getInstance().getConnectDevice().allGroupDim(groupAddress, bright);
                        if (callBack != null) {
                            callBack.onSuccess(code, msg, datas);
                        }
                    } else {
                        callBack.onFail(903, null, null);
                    }

                }

                @Override
                public void onFail(int code, String msg, List<?> datas) {
                    if (callBack != null) {
                        callBack.onFail(code, msg, datas);
                    }
                }
            }, 10000, 3);
        }


    }
}
