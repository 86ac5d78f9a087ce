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
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import android.content.Intent;
import com.google.gson.Gson;
import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMethod_GradualChange;
import com.ixvizo.sdk.bleinterface.IMethod_Report_Lux;
import com.ixvizo.sdk.bleinterface.IMethod_Report_TempHumidty;
import com.ixvizo.sdk.bleinterface.IMethod_Sensor;
import com.ixvizo.sdk.device.BaseBLEDevice;
import com.ixvizo.sdk.device.BridgeDevice;
import com.ixvizo.sdk.device.Light;
import com.ixvizo.sdk.device.LightCurtainMotor;
import com.ixvizo.sdk.device.LightCurtainMotorShutter;
import com.ixvizo.sdk.device.Panel;
import com.ixvizo.sdk.device.PanelEuScene;
import com.ixvizo.sdk.device.Sensor;
import com.ixvizo.sdk.device.SensorDaylightCO2;
import com.ixvizo.sdk.device.SensorDaylightPM25;
import com.ixvizo.sdk.device.SensorMotionDaylight;
import com.ixvizo.sdk.device.SensorMotionDaylightMicrowave;
import com.ixvizo.sdk.model.Button;
import com.ixvizo.sdk.model.ButtonCanEnable;
import com.ixvizo.sdk.model.DeviceIfttt;
import com.ixvizo.sdk.model.IftttDaylight;
import com.ixvizo.sdk.model.IftttMotion;
import com.ixvizo.sdk.model.IftttMotionCutrain;
import com.ixvizo.sdk.model.Room;
import com.ixvizo.sdk.model.SensorEvent;
import com.ixvizo.sdk.model.TriggerActionIfttt;
import com.ixvizo.sdk.util.FastPacketUtil;
import com.ixvizo.sdk.util.PhoneUtil;
import com.ixvizo.sdk.util.business.ListUtil;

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
    public static final int TARGET_SIGLE_OPEN_CLOSE = 56;
    public static final int TARGET_DIM_STEP = 57;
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
    public static String PSD_DEFAULT = "30473456"; // the four bytes "0G4V", in the hex sendPwd decodes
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
    private static volatile BusinessManager businessManager;
    private Ifttt curDeviceIfttt;
    private ArrayList<BaseControlDevice> failDealDevices;
    private volatile Boolean canDownLoadProjectDataCallBack;
    private volatile Boolean canDownloadBasicDatasCallBack;
    private volatile Boolean canUpdateAllDatasCallBack;
    private int curFailTimes;
    private int curUpdateCallBackHashCode;
    private int currentPanelButtonNum;
    private int currentSensorEventNum;
    private int lightJoinQuitGroupRetryTimes;
    private int nowOneByOneNum;
    private int nowSourceTypeNum;
    private int panelJoinQuitRoomFailTimes;
    private volatile String returnMsg;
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
    private List<Object> downloadProjectDataCallBacks = Collections.synchronizedList(new ArrayList<>());
    private List<Object> downloadProjectDataRealSuccesss = Collections.synchronizedList(new ArrayList<>());
    private List<Object> dealdownloadProjectDataCallBacks = Collections.synchronizedList(new ArrayList<>());
    private List<Object> downloadBasicDataCallBacks = Collections.synchronizedList(new ArrayList<>());
    private List<Object> uploadProjectDataCallBacks = Collections.synchronizedList(new ArrayList<>());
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
            public void onSuccess(JSONObject jsonObject, String msg) {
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

        } else if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) {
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

        } else if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) {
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
            OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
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

        } else if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) {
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

        } else if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) {
            // Local data is wiped before the restore command is sent, so it is gone even if the
            // restore that follows never completes.
            DataBaseUtil.deleteAllDevices(false);
            DataBaseUtil.deleteAllIfttts();
            DataBaseUtil.deleteAllBaseControlDeviceIfttts();
            DeviceManager.getInstance().emptyBriefList();
            // A failure of either init step is passed on to callBack.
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
                            if (callBack != null) {
                                callBack.onFail(code, msg, datas);
                            }
                        }
                    });

                }

                @Override
                public void onFail(int code, String msg, List<?> datas) {
                    if (callBack != null) {
                        callBack.onFail(code, msg, datas);
                    }
                }
            });
        } else {
            // Before rescanning, the current link is dropped with connect state type 2, as in
            // findforgetDevice; after reconnecting, the same wipe-then-reinit sequence runs.
            OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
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
                                    if (callBack != null) {
                                        callBack.onFail(code, msg, datas);
                                    }
                                }
                            });

                        }

                        @Override
                        public void onFail(int code, String msg, List<?> datas) {
                            if (callBack != null) {
                                callBack.onFail(code, msg, datas);
                            }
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

        } else if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) {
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

    /*
     * Runs the SDK's Bluetooth operations: firmware update of one device, group on/off, connecting for
     * device details or a new network, and adding or removing a device from a group. Every entry point
     * follows the same gate. It registers the caller's callback with OPGATTAdapter, sets netType and
     * the current target, and reloads the password stored under "newpwd". It then fails with 903 while
     * a scan or GATT connect is under way, acts at once when connected, or else calls
     * beginScanAndConnect with a 10000 ms timeout and does the work in its success callback. Target
     * and business values live on the getInstance() singleton, so calls share and overwrite them.
     */
    //处理蓝牙连接与返回结果

    /**
     * With a mac given, the scanner is pinned to that mac, cls and sku and scan type 1 is used.
     * Without one, any device is accepted with scan type 3. The business is set to 12 before the
     * scan and GATT states are checked.
     */
    public void otaSingleDevice(final String mac, final short cls, final short sku, final short sourceType, final IMsgCallBack callBack) {
        // This method never sets the target itself, so the top callback is keyed by whatever
        // target an earlier call left behind.
        OPGATTAdapter.getInstance().setTopCallBack(BusinessManager.getInstance().getCurrentTarget(), callBack);
        netType = 1;
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        int scanType;
        if (mac != null) {
            LogUtils.d("Jasota", "准备固定mac连接");
            OPScanAdapter.getInstance().isConfirmMac(true);
            OPScanAdapter.getInstance().setConfirmConnectMac(mac);
            OPScanAdapter.getInstance().setConfirmConnectCls(cls);
            OPScanAdapter.getInstance().setConfirmConnectSku(sku);
            // Connect state type 2 is set before the forced disconnect, so the next connection is
            // made through the pinned scan.
            OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
            OPGATTAdapter.getInstance().disConnect();
            scanType = 1;
        } else {
            LogUtils.d("Jasota", "任意mac连接");
            OPScanAdapter.getInstance().isConfirmMac(false);
            scanType = 3;
        }
        BusinessManager.getInstance().setCurrentBusiness(BUSINESS_OTA_READY_TRANS_FW);
        // A scan already running rejects the request with 903 rather than starting a second scan.
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            LogUtils.d("Jas", "正在scanning");
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            // Per the log, state 0 means a GATT connection is still being made, so this call is
            // rejected rather than queued.
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                LogUtils.d("Jas", "gatt正在连接");
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            } else {
                // State 1 is the branch that sends commands straight to the connected device
                // without scanning.
                if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) {
                    //发送OTA指令
                    if (DeviceManager.getInstance().getConnectDevice() == null) {
                        callBack.onFail(903, null, null);
                        return;
                    }
                    // Resolves the DeviceManager entry for the connected device's mac and sends it
                    // the start-OTA command for this sourceType.
                    DeviceManager.getInstance().getDeviceByMac(DeviceManager.getInstance().getConnectDevice().getMac()).sendStartOTACommand(sourceType);
                    // A background thread waits 3000 ms after the start command, then starts the
                    // transfer without blocking the caller's thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                // An interrupt only prints the stack trace; the transfer still
                                // starts.
                                e.printStackTrace();
                            }
                            DeviceManager.getInstance().getConnectDevice().otaSingleDevice(cls, sku, sourceType, callBack);
                            // Only this already-connected path registers the caller as the GATT
                            // business callback, and it does so after the transfer has begun.
                            OPGATTAdapter.getInstance().setBusinessCallBack(callBack);
                        }
                    }).start();
                } else {
                    // Any other connect state scans and connects first; the start command and the
                    // delayed transfer then run in the success callback, mirroring the connected
                    // branch.
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> list) {
                            if (DeviceManager.getInstance().getConnectDevice() != null) {
                                //请求开始OTA接口
                                DeviceManager.getInstance().getDeviceByMac(DeviceManager.getInstance().getConnectDevice().getMac()).sendStartOTACommand(sourceType);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(3000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        DeviceManager.getInstance().getConnectDevice().otaSingleDevice(cls, sku, sourceType, callBack);
                                    }
                                }).start();
                            } else {
                                callBack.onFail(903, null, null);
                            }
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> list) {
                            if (callBack != null) {
                                // Scan or connect failures reach the caller with their original
                                // code, message and list.
                                callBack.onFail(code, msg, list);
                            }
                        }
                    }, 10000, scanType);
                }
            }
        }
    }

    /**
     * 群组开关灯
     *
     * @param roomGpNo 区域或群组id
     * @param onoff    开关灯
     * @param callBack 回调
     */
    public void groupOnOff(final int roomGpNo, final boolean onoff, final IMsgCallBack callBack) {
        // The top callback and the current target are both set to 5 for group switching.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_ALL_ROOM_ON_OFF, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_ALL_ROOM_ON_OFF);


        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            LogUtils.d("Jas", "正在scanning");
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                LogUtils.d("Jas", "gatt正在连接");
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) {
                    if (DeviceManager.getInstance().getConnectDevice() == null) {
                        callBack.onFail(903, null, null);
                        return;
                    }
                    // Success 200 is reported as soon as allGroupOnOff returns; this code does not
                    // wait for a reply from the lamps.
                    DeviceManager.getInstance().getConnectDevice().allGroupOnOff(roomGpNo, onoff);
                    if (callBack != null)
                        callBack.onSuccess(200, null, null);
                } else {
                    // After a successful scan and connect, the same group command is sent and the
                    // scan's own code, message and list are passed on.
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> list) {
                            if (DeviceManager.getInstance().getConnectDevice() != null) {
                                DeviceManager.getInstance().getConnectDevice().allGroupOnOff(roomGpNo, onoff);
                                if (callBack != null)
                                    callBack.onSuccess(code, msg, list);
                            } else {
                                callBack.onFail(903, null, null);
                            }
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> list) {
                            if (callBack != null) {
                                callBack.onFail(code, msg, list);
                            }
                        }
                    }, 10000, 3);
                }
            }
        }
    }


    /**
     * 连接新设备,获取详细信息
     *
     * @param callBack      回调
     * @param isConnect     是否设置顶层回调并包装回调
     * @param connectTarget 当前业务目标
     */
    public void connectDeviceDetail(final IMsgCallBack callBack, boolean isConnect, final int connectTarget) {
        // isConnect decides whether the callback is registered as top callback 4 and whether scan
        // results are wrapped.
        if (isConnect)
            OPGATTAdapter.getInstance().setTopCallBack(TARGET_ENTER_DEVICE_DETAIL, callBack);
        netType = 1;
        // The target comes from the caller, unlike the fixed targets of the other methods.
        BusinessManager.getInstance().setCurrentTarget(connectTarget);

        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            if (callBack != null) {
                // The log tags "3", "2" and "1" tell apart a running scan, a pending GATT connect
                // and a failed scan-and-connect.
                LogUtils.d("Jas", "3");
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                if (callBack != null) {
                    LogUtils.d("Jas", "2");
                    callBack.onFail(903, null, null);
                }
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) {
                    // An existing connection counts as success right away; no detail request is
                    // sent from here.
                    if (callBack != null) {
                        callBack.onSuccess(200, null, null);
                    }
                } else {
                    if (isConnect) {
                        // The wrapper turns any scan success into code 200 with a null message and
                        // list, and passes failures through unchanged.
                        OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                            @Override
                            public void onSuccess(int code, String msg, List<?> list) {
                                if (callBack != null)
                                    callBack.onSuccess(200, null, null);
                            }

                            @Override
                            public void onFail(int code, String msg, List<?> list) {
                                if (callBack != null) {
                                    LogUtils.d("Jas", "1 ");
                                    callBack.onFail(code, msg, list);
                                }
                            }
                        }, 10000, 3);
                    } else {
                        // Without isConnect, the caller's callback receives the scanner's results
                        // exactly as they are.
                        OPScanAdapter.getInstance().beginScanAndConnect(true, callBack, 10000, 3);
                    }
                }
            }
        }
    }



    public void connectNewNet(final IMsgCallBack callBack, boolean isConnect) {
        // The top callback, keyed 1, is set only when a callback exists and isConnect is true.
        if (callBack != null && isConnect)
            OPGATTAdapter.getInstance().setTopCallBack(TARGET_CONNECT_NEW_NET, callBack);
        netType = 1;
        // Fixes the target to 1 whatever the earlier target was.
        BusinessManager.getInstance().setCurrentTarget(TARGET_CONNECT_NEW_NET);

        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) {
                    if (callBack != null) {
                        callBack.onSuccess(200, null, null);
                    }
                } else {
                    if (isConnect) {
                        OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                            @Override
                            public void onSuccess(int code, String msg, List<?> list) {
                                if (callBack != null)
                                    callBack.onSuccess(200, null, null);
                            }

                            @Override
                            public void onFail(int code, String msg, List<?> list) {
                                if (callBack != null) {
                                    // Unlike connectDeviceDetail, a failure here is always
                                    // reported as 903, keeping only the scanner's message and
                                    // list.
                                    callBack.onFail(903, msg, list);
                                }
                            }
                        }, 10000, 3);
                    } else {
                        // Unwrapped path: success and failure codes from the scanner reach the
                        // caller directly.
                        OPScanAdapter.getInstance().beginScanAndConnect(true, callBack, 10000, 3);
                    }
                }
            }
        }
    }



    /**
     * 添加设备群组
     *
     * @param device    设备对象
     * @param isJoin    是否加入群组 (true加入，false退出)
     * @param gpNo      群组号码
     * @param isWindows 窗口参数，传给面板和灯的加入退出处理
     * @param callBack  回调接口
     */
    public void addDelGroup(final BaseControlDevice device, final boolean isJoin, final int gpNo, final int isWindows, final IMsgCallBack callBack) {
        // The arguments are recorded before any state check, so they are kept even when the call
        // fails straight away.
        lastAddDelGroupParm.setDevice(device);
        lastAddDelGroupParm.setJoinGroup(isJoin);
        lastAddDelGroupParm.setGpNo(gpNo);
        lastAddDelGroupParm.setIsWindow(isWindows);
        netType = 1;
        // A current target of 24 is kept as it is; otherwise it becomes 6 for join and 20 for
        // quit. For example, target 24 with isJoin true stays 24.
        if (BusinessManager.getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES){
            if (isJoin)
                BusinessManager.getInstance().setCurrentTarget(TARGET_JOIN_GROUP);
            else
                BusinessManager.getInstance().setCurrentTarget(TARGET_QUIT_GROUP);
        }


        // With target 24, the top callback is left as it was and this caller is not registered.
        if (BusinessManager.getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES)
            OPGATTAdapter.getInstance().setTopCallBack(BusinessManager.getInstance().getCurrentTarget(), callBack);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));

        currentPanelNum = 0;
        currentButtonNo = 0;



        // Joining a device whose room group number equals the current room's succeeds with 200 and
        // sends nothing. The target is cleared to -1 unless it is 24. A device with no room skips
        // this shortcut.
        if (isJoin && device.getRoom() != null && device.getRoom().getGpNo() == AreaManager.getInstance().getCurrentRoom().getGpNo()) {
            if (BusinessManager.getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES)
                setCurrentTarget(TARGET_NONE);
            callBack.onSuccess(200, null, null);
            return;
        }


        // A sensor join goes to joinQuitSensor at once, before any scan or connect-state check; a
        // sensor quit goes through the checks below.
        if (device instanceof Sensor && isJoin) {
            joinQuitSensor(device, isJoin, callBack);
        } else {
            if (OPScanAdapter.getInstance().getScanState() == 1) {
                // These early failures clear the target to -1 even when it was 24.
                setCurrentTarget(TARGET_NONE);
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                    setCurrentTarget(TARGET_NONE);
                    if (callBack != null) {
                        callBack.onFail(903, null, null);
                    }
                } else if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED && BusinessManager.getInstance().getCurrentTarget() != TARGET_PAIR) {
                    if (device instanceof Panel) {
                        joinQuitPanel(device, isJoin, isWindows, callBack);
                    } else if (device instanceof Sensor) {
                        joinQuitSensor(device, isJoin, callBack);
                    } else {
                        joinQuitLight(isJoin, device, isWindows, gpNo, callBack);
                    }
                } else {
                    //断开后重新扫描连接，再执行加入或退出群组
                    OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
                    OPGATTAdapter.getInstance().disConnect();
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> list) {
                            if (device instanceof Panel) {
                                joinQuitPanel(device, isJoin, isWindows, callBack);
                            } else if (device instanceof Sensor) {
                                joinQuitSensor(device, isJoin, callBack);
                            } else if (device instanceof Light) {
                                joinQuitLight(isJoin, device, isWindows, gpNo, callBack);
                            }
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> list) {
                            // A failed reconnect clears the target to -1 on this instance before
                            // the caller hears of the failure.
                            BusinessManager.this.setCurrentTarget(TARGET_NONE);
                            if (callBack != null) {
                                callBack.onFail(code, msg, list);
                            }
                        }
                    }, 10000, 3);
                }
            }
        }
    }



    /*
     * Adds a sensor to the current room, or takes it out, over the mesh, keeping the group records in
     * the database in line. To add it, the code gathers the group numbers used by panel buttons and
     * sensor events on devices that already have a room. It refuses with 908 if any of this sensor's
     * event groups is among them, and otherwise calls JOIN_ROOM. To remove it, the code takes the
     * room's lights out of each sensor event group that has IFTTT records, one group at a time. It
     * tries a group broadcast first, then sends to each light in turn, and calls QUIT_ROOM after the
     * last group. The fields hold counters and indexes that the nested callbacks share, so only one
     * join or quit may run at a time.
     */
    /**
     * Holds the state of one sensor join or quit in progress; the anonymous callbacks below read and
     * change these fields instead of passing values to each other.
     */




    /**
     * 组操作，传感器加组或撤组
     */
    private void joinQuitSensor(BaseControlDevice device, boolean enterOrquit, IMsgCallBack callBack) {
        LogUtils.d("Jas", device.getMac() + " 传感器加退组: ");

        // The counter is a field shared with earlier runs, so it is reset before any callback can
        // read it.
        sensorJoinQuitRoomFailTimes = 0;
        // Keeps only devices whose room is non-null, since only those own event groups that could
        // clash with this sensor's.
        List<BaseControlDevice> panelBaseControlDevices = new ArrayList<>();//已分配房间的设备列表
        List<BaseControlDevice> bleList = DeviceManager.getInstance().getBleList(false);
        for (int i = 0; i < bleList.size(); i++) {
            if (bleList.get(i).getRoom() != null) {
                panelBaseControlDevices.add(bleList.get(i));
            }
        }

        // Only the quit branch reads this refreshed list, where it supplies the room's lights.
        List<BaseControlDevice> allDevices = AreaManager.getInstance().getCurrentRoom().REFRESH_DATA(true, (short) 0, (short) 0);
        List<BaseControlDevice> lightBaseControlDevices = new ArrayList<>();//灯类设备列表


        /**
         * 传感器加组
         */
        if (enterOrquit) {//加组
            // Group numbers of every panel button and sensor event on roomed devices; duplicates
            // are kept because only membership is tested.
            List<Integer> allEventGp = new ArrayList<>();//所有面板事件组,所有传感器事件组
            for (int i = 0; i < panelBaseControlDevices.size(); i++) {
                if (panelBaseControlDevices.get(i) instanceof Panel) {//面板
                    List<Button> buttons = ((Panel) panelBaseControlDevices.get(i)).getButtons();
                    for (int j = 0; j < buttons.size(); j++) {
                        allEventGp.add(buttons.get(j).getGpNo());
                    }
                }
                if (panelBaseControlDevices.get(i) instanceof Sensor) {//传感器
                    List<SensorEvent> sensorEvents = ((Sensor) panelBaseControlDevices.get(i)).getSensorEvents();
                    for (int j = 0; j < sensorEvents.size(); j++) {
                        allEventGp.add(sensorEvents.get(j).getGpNo());
                    }
                }
            }



            // Both loops compare every event of this sensor with every gathered group, so the
            // device must be a Sensor. For example, if a panel button already uses group 5 and
            // this sensor has an event on group 5, the code reports 908 before anything is sent.
            // If this sensor already has a room, its own events are in the gathered list too.
            for (int i = 0; i < ((Sensor) device).getSensorEvents().size(); i++) {//若是事件组已存在
                for (int j = 0; j < allEventGp.size(); j++) {
                    if (((Sensor) device).getSensorEvents().get(i).getGpNo() == allEventGp.get(j)) {
                        // Every path that finishes resets the current target to -1 unless it
                        // equals 24, and then reports to callBack.
                        if(getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES){
                            setCurrentTarget(TARGET_NONE);
                        }
                        callBack.onFail(908, null, null);
                        return;
                    }
                }
            }
            // Reached only when no group clashes; a successful join is reported to the caller as
            // 200.
            device.JOIN_ROOM(new IMsgCallBack() {

                @Override
                public void onSuccess(int errorCode, String errorMsg, List<?> t) {
                    LogUtils.d("Jas", "传感器加组成功");
                    if(getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES){
                        setCurrentTarget(TARGET_NONE);
                    }
                    callBack.onSuccess(200, null, null);
                }

                @Override
                public void onFail(int errorCode, String errorMsg, List<?> t) {
                    LogUtils.d("Jas", "传感器加组失败");
                    if(getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES){
                        setCurrentTarget(TARGET_NONE);
                    }
                    callBack.onFail(errorCode, errorMsg, t);
                }
            });



            /**
             * 传感器撤组
             */
        } else {


            // The quit branch casts to SensorMotionDaylight, which is narrower than the Sensor
            // cast in the join branch.
            SensorMotionDaylight sensorMotionDaylight = (SensorMotionDaylight) device;
            currentSensorEventNum = 0;
            List<SensorEvent> hasSetIftttSensorEvents = new ArrayList<>();
            List<SensorEvent> sensorEvents = sensorMotionDaylight.getSensorEvents();
            for (int i = 0; i < sensorEvents.size(); i++) {
                // An event counts as configured only when the database returns at least one
                // DeviceIfttt for its group; a null result and an empty result are treated the
                // same.
                List<DeviceIfttt> baseControlDeviceIfttt = DataBaseUtil.getBaseControlDeviceIftttBySensorGpNo(sensorEvents.get(i).getGpNo());
                if (baseControlDeviceIfttt != null && baseControlDeviceIfttt.size() > 0) {//这里区分出哪些事件组配置过ifttt
                    hasSetIftttSensorEvents.add(sensorEvents.get(i));
                }
            }
            // Only Light instances from the refreshed room list are taken out of the event groups.
            for (int i = 0; i < allDevices.size(); i++) {
                if (allDevices.get(i) instanceof Light) {//是灯信息
                    lightBaseControlDevices.add(allDevices.get(i));
                }
            }


            // Groups are removed only when at least one event is configured; otherwise the code
            // skips straight to QUIT_ROOM.
            if (hasSetIftttSensorEvents.size() > 0) {//需要逐个退组
                // At least one light in the current room must be online, or the code reports 910
                // without touching any group.
                if (DeviceManager.getInstance().isRoomLightOnline(AreaManager.getInstance().getCurrentRoom().getRoomId())) {//有灯在线
                    LogUtils.d("Jas", "需要退出" + hasSetIftttSensorEvents.size() + "个传感器事件组");
                    if(getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES){
                        // Sends the progress text built from the step resource; with three
                        // configured events the first message carries 1 and 3.
                        Intent intent = new Intent("progress_detail");
                        intent.putExtra("key_progress_detail",
                                String.format(BLEApplication.getInstance().getString(R.string.step), currentSensorEventNum + 1, hasSetIftttSensorEvents.size()));
                        BroadCastManager.getInstance().sendBroadCast(intent);
                        LogUtils.d("Jas", "(step " + (currentSensorEventNum + 1) + " of " + hasSetIftttSensorEvents.size() + ")");
                    }
                    // The first broadcast takes the room's lights out of the first configured
                    // event group, and the room's group number is passed with it. This one
                    // callback object handles every later group and every retry.
                    DeviceManager.getInstance().getConnectDevice().allGroupQuitGroup(lightBaseControlDevices, AreaManager.getInstance().getCurrentRoom().getGpNo(), hasSetIftttSensorEvents.get(currentSensorEventNum).getGpNo(), new IMsgCallBack() {
                        // Holds this callback so the next group's broadcast can be given the same
                        // object; both onSuccess and onFail set it before it is used.
                        public IMsgCallBack topSuccess;

                        @Override
                        public void onSuccess(int errorCode, String errorMsg, List<?> t) {
                            topSuccess = this;
                            sensorQuitSuccess();
                        }

                        // Finishes one group: it deletes every DeviceIfttt whose sensor group
                        // matches, and also the matching IFTTT rules when the record has a
                        // non-zero rule id. It then moves to the next group or ends the quit.
                        private void sensorQuitSuccess() {
                            sensorJoinQuitRoomFailTimes = 0;
                            List<DeviceIfttt> all = DataBaseUtil.getBaseControlDeviceIftttList();
                            for (int j = 0; j < all.size(); j++) {
                                if (all.get(j).getSensorGpNo() == hasSetIftttSensorEvents.get(currentSensorEventNum).getGpNo()) {
                                    LogUtils.d("Jas", currentSensorEventNum + " 删除灯和ifttt的关系 设备短地址：" + (int) all.get(j).getDeviceShortId() + " 事件组：" + hasSetIftttSensorEvents.get(currentSensorEventNum).getGpNo());
                                    DataBaseUtil.deleteBaseControlDeviceIfttt(all.get(j));
                                    if (all.get(j).getRuleInstID() != 0) {
                                        DataBaseUtil.deleteIftttByRuleInstIdAndSensor(all.get(j).getRuleInstID(), all.get(j).getSensorGpNo());
                                    }
                                }
                            }
                            // The index moves on only after the deletes, because the loop above
                            // reads the current group through it.
                            currentSensorEventNum++;


                            /**
                             * 设置间隔时间
                             */
                            if (currentSensorEventNum < hasSetIftttSensorEvents.size()) {//不是最后一个
                                try {
                                    Thread.sleep(320L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // The light list is rebuilt because per-light retries may have
                                // removed confirmed lights from it, and the next group needs every
                                // light in the room.
                                lightBaseControlDevices.clear();
                                List<BaseControlDevice> allDevices = AreaManager.getInstance().getCurrentRoom().REFRESH_DATA(true, (short) 0, (short) 0);
                                //然后，如果没有异常出现，则跳到下一个
                                for (int i = 0; i < allDevices.size(); i++) {
                                    if (allDevices.get(i) instanceof Light) {//是灯信息
                                        lightBaseControlDevices.add(allDevices.get(i));
                                    }
                                }

                                // If the connection is gone between groups, the code stops and
                                // reports 901.
                                if (DeviceManager.getInstance().getConnectDevice() == null) {
                                    if(getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES){
                                        setCurrentTarget(TARGET_NONE);
                                    }
                                    callBack.onFail(901, null, null);
                                } else {

                                    if(getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES){
                                        Intent progressIntent = new Intent("progress_detail");
                                        progressIntent.putExtra("key_progress_detail",
                                                String.format(BLEApplication.getInstance().getString(R.string.step), currentSensorEventNum + 1, hasSetIftttSensorEvents.size()));
                                        BroadCastManager.getInstance().sendBroadCast(progressIntent);
                                        LogUtils.d("Jas", "(step " + (currentSensorEventNum + 1) + " of " + hasSetIftttSensorEvents.size() + ")");
                                    }
                                    // Passing topSuccess means this group's result comes back into
                                    // the same onSuccess and onFail, which carries the chain
                                    // forward.
                                    DeviceManager.getInstance().getConnectDevice().allGroupQuitGroup(lightBaseControlDevices, AreaManager.getInstance().getCurrentRoom().getGpNo(),
                                            hasSetIftttSensorEvents.get(currentSensorEventNum).getGpNo(), topSuccess);
                                }

                            } else {//最后一个
                                // After the last group the mesh is stopped, if a connection
                                // exists, before the sensor leaves the room; success is reported
                                // as 200.
                                if (DeviceManager.getInstance().getConnectDevice() != null)
                                    DeviceManager.getInstance().getConnectDevice().stopMesh();
                                device.QUIT_ROOM(new IMsgCallBack() {
                                    @Override
                                    public void onSuccess(int errorCode, String errorMsg, List<?> t) {
                                        if(getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES){
                                            setCurrentTarget(TARGET_NONE);
                                        }
                                        callBack.onSuccess(200, null, null);

                                    }

                                    @Override
                                    public void onFail(int errorCode, String errorMsg, List<?> t) {

                                    }
                                });
                            }
                        }

                        @Override
                        public void onFail(int errorCode, String errorMsg, List<?> t) {
                            // Kept here as well, so that a group which only succeeds after a retry
                            // still has topSuccess set.
                            topSuccess = this;
                            /**
                             * 重试
                             */
                            sensorJoinQuitRoomFailTimes++;
                            // The first and second failures resend the same group after 320 ms,
                            // and the third turns to per-light sends. That makes three broadcast
                            // attempts per group at most.
                            if (sensorJoinQuitRoomFailTimes < 3) {
                                try {
                                    Thread.sleep(320L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                LogUtils.d("Jas", "传感器退组重试" + sensorJoinQuitRoomFailTimes + "次");
                                if (DeviceManager.getInstance().getConnectDevice() == null) {
                                    if(getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES){
                                        setCurrentTarget(TARGET_NONE);
                                    }
                                    callBack.onFail(901, null, null);
                                } else {
                                    DeviceManager.getInstance().getConnectDevice().allGroupQuitGroup(lightBaseControlDevices, AreaManager.getInstance().getCurrentRoom().getGpNo(),
                                            hasSetIftttSensorEvents.get(currentSensorEventNum).getGpNo(), this);
                                }
                            } else if (sensorJoinQuitRoomFailTimes == 3) {//重试达到3次

                                /**
                                 * 单播重试
                                 */
                                if (lightBaseControlDevices.size() > 0 && lightBaseControlDevices.size() <= ((Integer) SPUtils.get("single_retry_num_retry", 5)).intValue()) {
                                    // Each round starts from the first light with an empty success
                                    // list.
                                    singleRetryDeviceNum = 0;
                                    singleRetrySuccessList.clear();
                                    LogUtils.d("Jas", "单播重试：" + lightBaseControlDevices.get(singleRetryDeviceNum).getMac());

                                    // Sends a group delete to one light; the next light is sent to
                                    // only after this callback returns, so the sends never
                                    // overlap.
                                    lightBaseControlDevices.get(singleRetryDeviceNum).sendDelGroup(hasSetIftttSensorEvents.get(currentSensorEventNum).getGpNo(), new IMsgCallBack() {

                                        @Override
                                        public void onSuccess(int errorCode, String errorMsg, List<?> t) {
                                            singleRetrySuccessList.add(lightBaseControlDevices.get(singleRetryDeviceNum));
                                            singleNext(errorMsg);
                                        }


                                        // Both onSuccess and onFail call this, so each light gets
                                        // exactly one attempt whether it answers or not.
                                        private void singleNext(String errorMsg) {
                                            singleRetryDeviceNum++;
                                            if (singleRetryDeviceNum < lightBaseControlDevices.size()) {//继续

                                                LogUtils.d("Jas", "单播重试：" + lightBaseControlDevices.get(singleRetryDeviceNum).getMac());
                                                lightBaseControlDevices.get(singleRetryDeviceNum).sendDelGroup(hasSetIftttSensorEvents.get(currentSensorEventNum).getGpNo(), this);
                                            } else {//重试结束
                                                /**
                                                 * 筛出单播重试没成功的
                                                 */
                                                for (int k = 0; k < lightBaseControlDevices.size(); k++) {
                                                    for (int j = 0; j < singleRetrySuccessList.size(); j++) {
                                                        if (singleRetrySuccessList.get(j).getMac().equalsIgnoreCase(lightBaseControlDevices.get(k).getMac())) {
                                                            LogUtils.d("Jas", "设备单播重试成功：" + lightBaseControlDevices.get(k).getMac());
                                                            lightBaseControlDevices.remove(k);
                                                            k--;
                                                            break;
                                                        }
                                                    }
                                                }
                                                // If every light confirmed, the group counts as
                                                // removed; sensorQuitSuccess then resets the failure
                                                // count and moves on.
                                                if (lightBaseControlDevices.size() == 0) {//重试成功
                                                    sensorQuitSuccess();
                                                } else {
                                                    // Lights that did not confirm are stored with
                                                    // setNoResDevices and returned with 901, or the code
                                                    // reports 903 if the connection is gone.
                                                    panelJoinQuitRoomFailTimes = 0;
                                                    if (DeviceManager.getInstance().getConnectDevice() == null) {
                                                        if(getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES){
                                                            setCurrentTarget(TARGET_NONE);
                                                        }
                                                        callBack.onFail(903, null, null);
                                                    } else {
                                                        DeviceManager.getInstance().setNoResDevices(lightBaseControlDevices);
                                                        if(getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES){
                                                            setCurrentTarget(TARGET_NONE);
                                                        }
                                                        callBack.onFail(901, errorMsg, lightBaseControlDevices);
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFail(int errorCode, String errorMsg, List<?> t) {
                                            singleNext(errorMsg);
                                        }
                                    });

                                } else {
                                    // There were no lights or too many for per-light sends, so the
                                    // broadcast's own error code is passed on with the list of
                                    // lights.
                                    sensorJoinQuitRoomFailTimes = 0;
                                    if (DeviceManager.getInstance().getConnectDevice() == null) {
                                        if(getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES){
                                            setCurrentTarget(TARGET_NONE);
                                        }
                                        callBack.onFail(901, null, null);
                                    } else {
                                        DeviceManager.getInstance().setNoResDevices(lightBaseControlDevices);
                                        if(getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES){
                                            setCurrentTarget(TARGET_NONE);
                                        }
                                        callBack.onFail(errorCode, errorMsg, lightBaseControlDevices);
                                    }
                                }
                            } else {
                                // Any count above 3 ends the same way as the case with no
                                // per-light sends: the counter is reset, 901 is reported if
                                // disconnected, and otherwise the broadcast error is reported with
                                // the lights.
                                sensorJoinQuitRoomFailTimes = 0;
                                if (DeviceManager.getInstance().getConnectDevice() == null) {
                                    if(getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES){
                                        setCurrentTarget(TARGET_NONE);
                                    }
                                    callBack.onFail(901, null, null);
                                } else {
                                    DeviceManager.getInstance().setNoResDevices(lightBaseControlDevices);
                                    if(getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES){
                                        setCurrentTarget(TARGET_NONE);
                                    }
                                    callBack.onFail(errorCode, errorMsg, lightBaseControlDevices);
                                }
                            }
                        }
                    });
                } else {
                    // No light in the room is online, so no group is changed and the code reports
                    // 910.
                    if(getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES){
                        setCurrentTarget(TARGET_NONE);
                    }
                    callBack.onFail(910, null, null);
                }

            } else {//不需要退组，直接撤房
                // No event group has IFTTT records, so nothing needs removing from the lights and
                // the sensor leaves the room at once.
                LogUtils.d("Jas", "没有需要退出的传感器事件组");
                device.QUIT_ROOM(new IMsgCallBack() {
                    @Override
                    public void onSuccess(int errorCode, String errorMsg, List<?> t) {
                        if(getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES){
                            setCurrentTarget(TARGET_NONE);
                        }
                        callBack.onSuccess(200, null, null);

                    }
                    @Override
                    public void onFail(int errorCode, String errorMsg, List<?> t) {

                    }
                });
            }




        }
    }


    /**
     * The fields below carry the state of one running join or quit across asynchronous callbacks.
     * joinQuitPanel resets two of them when it starts, so a second run begun while another is still
     * waiting on callbacks would overwrite the first run's counters.
     */

    /**
     * Preconditions: device must be a Panel, the current room must exist, and the panel needs at
     * least one command button, because index 0 is read before any send. isWindowVisibility is
     * only passed on to the add-group sends. Outcomes reach endMeshHeadGroup as onSuccess with
     * code 200, or as onFail with a code and, for group-send failures, the list of lights that did
     * not answer.
     */
    private void joinQuitPanel(final BaseControlDevice device, final boolean isJoin, final int isWindowVisibility, final IMsgCallBack endMeshHeadGroup) {

        // The version check runs before anything touches the mesh; an outdated device ends at once
        // with code 901.
        if (!DeviceManager.getInstance().isDeviceVersionLatest(device)) {
            // This pattern repeats at every exit: the target is reset to -1 unless it currently
            // equals 24. The same test also decides whether progress broadcasts are sent, so with
            // target 24 the run sends no broadcasts and leaves the target unchanged.
            if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                BusinessManager.this.setCurrentTarget(TARGET_NONE);
            }
            endMeshHeadGroup.onFail(901, null, null);
            return;
        }

        // At least one light of the current room must be online, otherwise the run ends with 910.
        // This is the first place that needs getCurrentRoom() to be non-null.
        if (!DeviceManager.getInstance().isRoomLightOnline(AreaManager.getInstance().getCurrentRoom().getRoomId())) {
            if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                BusinessManager.this.setCurrentTarget(TARGET_NONE);
            }
            endMeshHeadGroup.onFail(910, null, null);
            return;
        }

        // Both counters are reset before any callback reads them. A leftover index from an earlier
        // run would point at the wrong button, and a leftover fail count would skip the resend
        // attempts.
        currentPanelButtonNum = 0;
        panelJoinQuitRoomFailTimes = 0;
        // The cast runs only after both checks have passed. A device that is not a Panel throws
        // ClassCastException here instead of reaching the callback.
        final Panel panel = (Panel) device;
        // Holds every BLE device that already has a room. It feeds only the group-number conflict
        // check of the join path.
        List<BaseControlDevice> panelDevices = new ArrayList<>();
        final List<BaseControlDevice> needGroupOperationLight;

        //devices already in a room
        List<BaseControlDevice> bleDevices = DeviceManager.getInstance().getBleList(false);
        // Every device with a non-null room is collected here, whether it is a panel, a sensor or
        // a light; the type filter comes later, in the gpNos loop.
        for (int i = 0; i < bleDevices.size(); i++) {
            if (bleDevices.get(i).getRoom() != null) {
                panelDevices.add(bleDevices.get(i));
            }
        }

        //Light
        List<BaseControlDevice> roomDevices = AreaManager.getInstance().getCurrentRoom().REFRESH_DATA(true, (short) 0, (short) 0);//灯的信息
        List<BaseControlDevice> bleLightNoCasual = new ArrayList<>();
        // REFRESH_DATA returns the room's devices, and only Light instances are kept. Any other
        // type returned for the room is ignored by every group send in this method.
        for (int i = 0; i < roomDevices.size(); i++) {
            if (roomDevices.get(i) instanceof Light) {
                bleLightNoCasual.add(roomDevices.get(i));
            }
        }
        // needGroupOperationLight is a separate copy of the first light snapshot.
        // finalNeedGroupOperationLight below is the same object as bleLightNoCasual and is later
        // cleared, refilled and trimmed by the fallback. Because of that, the link rows saved in
        // panelAddSuccess still cover every light even when some lights were reached only one at a
        // time.
        needGroupOperationLight = new ArrayList<>();
        needGroupOperationLight.addAll(bleLightNoCasual);

        // When the room has no lights, all group work, link rows and progress broadcasts are
        // skipped, and the run goes straight to JOIN_ROOM or QUIT_ROOM in the final else branch.
        if (bleLightNoCasual.size() > 0) {
            LogUtils.d("Jas", "房间内灯具数：" + bleLightNoCasual.size());

            if (isJoin) {
                //panel and sensor gpNos
                List<Integer> gpNos = new ArrayList<>();
                // Collects the group numbers of every panel button and every sensor event among
                // the devices that have a room. Duplicates are kept because only membership
                // matters to the check below.
                for (int i = 0; i < panelDevices.size(); i++) {
                    if (panelDevices.get(i) instanceof Panel) {
                        List<Button> buttons = ((Panel) panelDevices.get(i)).getButtons();
                        for (int j = 0; j < buttons.size(); j++) {
                            LogUtils.d("Jasgpno", "panel:" + (panelDevices.get(i)).getMac() + " " + j + " gpNo:" + buttons.get(j).getGpNo());
                            gpNos.add(buttons.get(j).getGpNo());
                        }
                    }
                    if (panelDevices.get(i) instanceof Sensor) {
                        List<SensorEvent> sensorEvents = ((Sensor) panelDevices.get(i)).getSensorEvents();
                        for (int j = 0; j < sensorEvents.size(); j++) {
                            LogUtils.d("Jasgpno", "sensor:" + (panelDevices.get(i)).getMac() + " " + j + " gpNo:" + sensorEvents.get(j).getGpNo());
                            gpNos.add(sensorEvents.get(j).getGpNo());
                        }
                    }
                }

                //fail if a button's gpNo is already in use
                for (int i = 0; i < panel.getButtons().size(); i++) {
                    // Every button of the joining panel is checked, not only its command buttons.
                    // For example, panel buttons with gpNo 5 and 6 and a sensor event with gpNo 6
                    // fail on the second button. The first conflict ends the run with 908, before
                    // any broadcast or mesh send.
                    for (int j = 0; j < gpNos.size(); j++) {
                        if (panel.getButtons().get(i).getGpNo() == gpNos.get(j)) {
                            LogUtils.d("Jasgpno", "加入设备：" + device.getMac() + " 按钮名：" + panel.getButtons().get(i).getName() + " 冲突的gpNo：" + panel.getButtons().get(i).getGpNo());
                            if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                BusinessManager.this.setCurrentTarget(TARGET_NONE);
                            }
                            endMeshHeadGroup.onFail(908, null, null);
                            return;
                        }
                    }
                }
                // A join handles a single step, so the broadcast text is the R.string.step format
                // filled with 1 and 1.
                if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                    Intent progressIntent = new Intent("progress_detail");
                    String progressDetail = String.format(BLEApplication.getInstance().getString(R.string.step), 1, 1);
                    progressIntent.putExtra("key_progress_detail", progressDetail);
                    LogUtils.d("Jas", "(step 1 of 1)");
                    BroadCastManager.getInstance().sendBroadCast(progressIntent);
                }

                // Only an alias of bleLightNoCasual, not a copy, so every clear, refill and remove
                // below changes the list that the later failure reports hand out.
                final List<BaseControlDevice> finalNeedGroupOperationLight = bleLightNoCasual;
                // Broadcasts add-group for the room group and the first command button's group to
                // all listed lights. This callback object is passed again for resends and for any
                // further command button, so its counters and fields persist across those sends.
                DeviceManager.getInstance().getConnectDevice().allGroupJoinGroup(finalNeedGroupOperationLight, AreaManager.getInstance().getCurrentRoom().getGpNo(), isWindowVisibility, panel.getCommandButtons().get(currentPanelButtonNum).getGpNo(), new IMsgCallBack() {
                    // Holds this callback. It is set before every path that can reach
                    // panelAddSuccess, so the next command button's send reuses the same handler.
                    public IMsgCallBack topOnsuccess;

                    @Override
                    public void onSuccess(int code, String msg, List<?> data) {
                        // The broadcast succeeded for every light, so the link rows are saved and
                        // the run moves on.
                        topOnsuccess = this;
                        panelAddSuccess();
                    }

                    // Reached either from a broadcast success or from the per-light chain once
                    // every remaining light has confirmed. It always reads the group number of the
                    // command button at currentPanelButtonNum, so that index must not move before
                    // the rows are saved.
                    private void panelAddSuccess() {
                        LogUtils.d("Jas", "按钮编号：" + panel.getCommandButtons().get(currentPanelButtonNum).getButtonNo() + " " + panel.getCommandButtons().get(currentPanelButtonNum).getGpNo());
                        // A success clears the failure count, so the next button gets its own two
                        // resends and its own fallback.
                        panelJoinQuitRoomFailTimes = 0;
                        //保存面板按键组的关系
                        synchronized (DataBaseUtil.class) {
                            // The lock on DataBaseUtil.class keeps these inserts from interleaving
                            // with other code that locks the same class. One row is written per
                            // light of the original snapshot, each row pairing the light's short
                            // ID with the command button's gpNo.
                            for (int i = 0; i < needGroupOperationLight.size(); i++) {
                                DeviceIfttt baseControlDeviceIftt = new DeviceIfttt();
                                baseControlDeviceIftt.setDeviceShortId(needGroupOperationLight.get(i).getShortID());
                                baseControlDeviceIftt.setGpNo(panel.getCommandButtons().get(currentPanelButtonNum).getGpNo());
                                LogUtils.d("Jas", currentPanelButtonNum + " 存储灯和ifttt关系 设备短地址：" + needGroupOperationLight.get(i).getShortID() + " 按键组：" + panel.getCommandButtons().get(currentPanelButtonNum).getGpNo());
                                DataBaseUtil.saveBaseControlDeviceIfttt(baseControlDeviceIftt, true, null);
                            }
                        }

                        // The counter starts at 0 and is 1 after the first command button, so the
                        // test below is false at this point and the run goes on to the else
                        // branch. The if branch repeats the cycle for a further button: pause,
                        // reload the lights, report the step and send again.
                        currentPanelButtonNum++;
                        if (currentPanelButtonNum < 1) {
                            try {
                                Thread.sleep(320);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The shared list is cleared and refilled from a fresh REFRESH_DATA.
                            // Since it is the same object that the fallback trims, this also
                            // brings back lights that an earlier fallback removed.
                            finalNeedGroupOperationLight.clear();
                            List<BaseControlDevice> roomDevices = AreaManager.getInstance().getCurrentRoom().REFRESH_DATA(true, (short) 0, (short) 0);//灯的信息
                            for (int i = 0; i < roomDevices.size(); i++) {
                                if (roomDevices.get(i) instanceof Light) {
                                    finalNeedGroupOperationLight.add(roomDevices.get(i));
                                }
                            }
                            // The connection can drop while callbacks are pending, so it is
                            // checked again before each further send. Without it the run fails
                            // with 901.
                            if (DeviceManager.getInstance().getConnectDevice() == null) {
                                if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                    BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                }
                                endMeshHeadGroup.onFail(901, null, null);
                            } else {
                                if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                    Intent progressIntent = new Intent("progress_detail");
                                    // The step shown is the next button's position. For the second
                                    // command button the counter is 1, so the label reads step 2.
                                    String progressDetail = String.format(BLEApplication.getInstance().getString(R.string.step), (currentPanelButtonNum + 1), 1);
                                    progressIntent.putExtra("key_progress_detail", progressDetail);
                                    BroadCastManager.getInstance().sendBroadCast(progressIntent);
                                    LogUtils.d("Jas", "(step " + (currentPanelButtonNum + 1) + " of 1)");
                                }
                                DeviceManager.getInstance().getConnectDevice().allGroupJoinGroup(finalNeedGroupOperationLight, AreaManager.getInstance().getCurrentRoom().getGpNo(), isWindowVisibility, panel.getCommandButtons().get(currentPanelButtonNum).getGpNo(), topOnsuccess);
                            }
                        } else {
                            // The mesh is stopped before JOIN_ROOM, and the failure count is
                            // cleared. Only JOIN_ROOM's onSuccess reports 200 to the caller.
                            if (DeviceManager.getInstance().getConnectDevice() != null) {
                                DeviceManager.getInstance().getConnectDevice().stopMesh();
                            }
                            panelJoinQuitRoomFailTimes = 0;
                            device.JOIN_ROOM(new IMsgCallBack() {
                                @Override
                                public void onSuccess(int code, String msg, List<?> data) {
                                    // Final success of the join, after group sends and link rows;
                                    // the target rule applies here as at every other exit.
                                    if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                        BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                    }
                                    endMeshHeadGroup.onSuccess(200, null, null);
                                }

                                @Override
                                public void onFail(int code, String msg, List<?> data) {
                                    if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                        BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                    }
                                    endMeshHeadGroup.onFail(code, msg, data);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFail(int code, String msg, List<?> data) {
                        // onFail also stores this callback, because after a fallback in which
                        // every light confirmed, panelAddSuccess may send the next button with
                        // topOnsuccess.
                        topOnsuccess = this;
                        // Example: the first failure makes the count 1 and the second makes it 2,
                        // and both resend after 320 ms. The third makes it 3 and starts the
                        // per-light fallback. So a broadcast is tried three times in all before
                        // single sends.
                        panelJoinQuitRoomFailTimes++;
                        if (panelJoinQuitRoomFailTimes < 3) {
                            try {
                                // Blocks the callback thread for 320 ms before the resend.
                                Thread.sleep(320);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            LogUtils.d("Jas", "面板加组重试" + panelJoinQuitRoomFailTimes + "次");
                            if (DeviceManager.getInstance().getConnectDevice() == null) {
                                if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                    BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                }
                                endMeshHeadGroup.onFail(901, null, null);
                            } else {
                                // The resend goes to the same light list and group and passes this
                                // callback, so the next result lands back here with the count
                                // kept.
                                DeviceManager.getInstance().getConnectDevice().allGroupJoinGroup(finalNeedGroupOperationLight, AreaManager.getInstance().getCurrentRoom().getGpNo(), isWindowVisibility, panel.getCommandButtons().get(currentPanelButtonNum).getGpNo(), this);
                            }
                        } else if (panelJoinQuitRoomFailTimes == 3) {
                            // The per-light fallback runs only when there is at least one light
                            // and no more than the stored limit under key single_retry_num_retry,
                            // default 5. With the default, 4 lights get single sends, while 6
                            // lights skip them and are reported as failed right away.
                            if (finalNeedGroupOperationLight.size() > 0 && finalNeedGroupOperationLight.size() <= ((int) SPUtils.get("single_retry_num_retry", 5))) {
                                singleRetryDeviceNum = 0;
                                singleRetrySuccessList.clear();
                                // The chain starts at index 0 with cleared successes. Each answer
                                // then triggers the next send, so the lights are addressed
                                // strictly one after another.
                                LogUtils.d("Jas", "单播重试：" + finalNeedGroupOperationLight.get(singleRetryDeviceNum).getMac());
                                finalNeedGroupOperationLight.get(singleRetryDeviceNum).sendAddGroup(panel.getCommandButtons().get(currentPanelButtonNum).getGpNo(), isWindowVisibility, new IMsgCallBack() {
                                    @Override
                                    public void onSuccess(int code, String msg, List<?> data) {
                                        // The light at the current index is recorded before
                                        // singleNext moves the index on.
                                        singleRetrySuccessList.add(finalNeedGroupOperationLight.get(singleRetryDeviceNum));
                                        singleNext(msg);
                                    }

                                    // Sends to the next light, or, after the last one, removes
                                    // every confirmed light from the shared list. The lights left
                                    // over are the ones that did not answer.
                                    private void singleNext(String msg) {
                                        singleRetryDeviceNum++;
                                        if (singleRetryDeviceNum < finalNeedGroupOperationLight.size()) {
                                            LogUtils.d("Jas", "单播重试：" + finalNeedGroupOperationLight.get(singleRetryDeviceNum).getMac());
                                            finalNeedGroupOperationLight.get(singleRetryDeviceNum).sendAddGroup(panel.getCommandButtons().get(currentPanelButtonNum).getGpNo(), isWindowVisibility, this);
                                        } else {
                                            // Removal matches MACs without regard to case. After a
                                            // removal, i-- re-reads the element that has shifted
                                            // into that slot. Example: with [A, B, C] where B
                                            // confirmed, B is removed at i=1, i drops back to 0
                                            // and then visits C at index 1, leaving [A, C].
                                            for (int i = 0; i < finalNeedGroupOperationLight.size(); i++) {
                                                for (int j = 0; j < singleRetrySuccessList.size(); j++) {
                                                    if (singleRetrySuccessList.get(j).getMac().equalsIgnoreCase(finalNeedGroupOperationLight.get(i).getMac())) {
                                                        LogUtils.d("Jas", "设备单播重试成功：" + finalNeedGroupOperationLight.get(i).getMac());
                                                        finalNeedGroupOperationLight.remove(i);
                                                        i--;
                                                        break;
                                                    }
                                                }
                                            }
                                            // If every light confirmed, the fallback counts as a
                                            // broadcast success, and panelAddSuccess saves the
                                            // rows and continues.
                                            if (finalNeedGroupOperationLight.size() == 0) {
                                                panelAddSuccess();
                                            } else {
                                                // Some lights are still missing. If the connection
                                                // is gone the run fails with 903; otherwise the
                                                // remaining list is stored through setNoResDevices
                                                // and returned with 901 and the message of the last
                                                // answer.
                                                panelJoinQuitRoomFailTimes = 0;
                                                if (DeviceManager.getInstance().getConnectDevice() == null) {
                                                    if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                                        BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                                    }
                                                    endMeshHeadGroup.onFail(903, null, null);
                                                } else {
                                                    DeviceManager.getInstance().setNoResDevices(finalNeedGroupOperationLight);
                                                    if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                                        BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                                    }
                                                    endMeshHeadGroup.onFail(901, msg, finalNeedGroupOperationLight);
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFail(int code, String msg, List<?> data) {
                                        // A failed light still advances the chain, so one silent
                                        // light cannot stall the others. It stays in the list and
                                        // is reported at the end.
                                        singleNext(msg);
                                    }
                                });

                            } else {
                                // No lights, or more lights than the fallback limit: the
                                // broadcast's own failure code and message are returned together
                                // with the whole light list.
                                panelJoinQuitRoomFailTimes = 0;
                                if (DeviceManager.getInstance().getConnectDevice() == null) {
                                    if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                        BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                    }
                                    endMeshHeadGroup.onFail(901, null, null);
                                } else {
                                    DeviceManager.getInstance().setNoResDevices(finalNeedGroupOperationLight);
                                    if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                        BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                    }
                                    endMeshHeadGroup.onFail(code, msg, finalNeedGroupOperationLight);
                                }
                            }
                        } else {
                            // A count above 3 skips both resends and the fallback and reports
                            // failure at once, with the same 901 rule when the connection is gone.
                            panelJoinQuitRoomFailTimes = 0;
                            if (DeviceManager.getInstance().getConnectDevice() == null) {
                                if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                    BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                }
                                endMeshHeadGroup.onFail(903, null, null);
                            } else {
                                DeviceManager.getInstance().setNoResDevices(finalNeedGroupOperationLight);
                                if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                    BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                }
                                endMeshHeadGroup.onFail(code, msg, finalNeedGroupOperationLight);
                            }
                        }
                    }
                });
            } else {
                //找到有ifttt的按键
                // The scene buttons that still have link rows. In this first pass they only set
                // the total step count of the progress broadcasts.
                List<Button> buttons = new ArrayList<>();
                List<Button> allSceneButtons = panel.getSceneButtons();
                for (int i = 0; i < allSceneButtons.size(); i++) {
                    // A null or empty result means the button has no links, so it adds no step.
                    List<DeviceIfttt> baseControlDeviceIftt = DataBaseUtil.getBaseControlDeviceIftttByGpNo(allSceneButtons.get(i).getGpNo());
                    if (baseControlDeviceIftt != null) {
                        if (baseControlDeviceIftt.size() > 0) {
                            buttons.add(allSceneButtons.get(i));
                        }
                    }
                }

                // The quit counts one step for the command button plus one per linked scene
                // button. For example, with 2 linked scene buttons the broadcast text reads step 1
                // of 3.
                if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                    //发出广播
                    Intent progressIntent = new Intent("progress_detail");
                    String progressDetail = String.format(BLEApplication.getInstance().getString(R.string.step), 1, buttons.size() + 1);
                    progressIntent.putExtra("key_progress_detail", progressDetail);
                    BroadCastManager.getInstance().sendBroadCast(progressIntent);
                    LogUtils.d("Jas", "(step 1 of " + (buttons.size() + 1) + ")");
                }

                // The same alias as in the join path: this list is cleared, refilled and trimmed,
                // and it is the list handed to the failure reports.
                final List<BaseControlDevice> finalNeedGroupOperationLight = bleLightNoCasual;
                // Broadcasts quit-group for the room group and the first command button's group.
                // Unlike the join, there is no visibility argument.
                DeviceManager.getInstance().getConnectDevice().allGroupQuitGroup(finalNeedGroupOperationLight, AreaManager.getInstance().getCurrentRoom().getGpNo(), panel.getCommandButtons().get(currentPanelButtonNum).getGpNo(), new IMsgCallBack() {
                    // Holds this callback so that further command-button sends, including those
                    // after a fallback, reuse the same handler.
                    public IMsgCallBack topSuccess;

                    @Override
                    public void onSuccess(int code, String msg, List<?> data) {
                        topSuccess = this;
                        panelQuitGroupSuccess();
                    }

                    // Loads all link rows and deletes those whose gpNo equals the current command
                    // button's group. When a row has a non-zero RuleInstID, the rule rows with
                    // that ID are deleted as well; a zero ID deletes only the link row.
                    private void panelQuitGroupSuccess() {
                        panelJoinQuitRoomFailTimes = 0;
                        List<DeviceIfttt> baseControlDeviceIftt = DataBaseUtil.getBaseControlDeviceIftttList();
                        for (int j = 0; j < baseControlDeviceIftt.size(); j++) {
                            if (baseControlDeviceIftt.get(j).getGpNo() == panel.getCommandButtons().get(currentPanelButtonNum).getGpNo()) {
                                LogUtils.d("Jas", currentPanelButtonNum + " 删除灯和ifttt的关系 设备短地址：" + baseControlDeviceIftt.get(j).getDeviceShortId() + " 按键组：" + panel.getCommandButtons().get(currentPanelButtonNum).getGpNo());
                                //删除按键组关系表中的关系
                                DataBaseUtil.deleteBaseControlDeviceIfttt((baseControlDeviceIftt.get(j)));
                                //删除ifttt表中对应的值
                                if (baseControlDeviceIftt.get(j).getRuleInstID() != 0) {
                                    DataBaseUtil.deleteIftttByRuleInstId(baseControlDeviceIftt.get(j).getRuleInstID());
                                }
                            }
                        }

                        // As in the join, the counter reaches 1 after the first command button, so
                        // the test is false here and the else branch moves on to the scene
                        // buttons.
                        currentPanelButtonNum++;
                        if (currentPanelButtonNum < 1) {
                            try {
                                Thread.sleep(320);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            finalNeedGroupOperationLight.clear();
                            List<BaseControlDevice> roomDevices = AreaManager.getInstance().getCurrentRoom().REFRESH_DATA(true, (short) 0, (short) 0);//灯的信息
                            for (int i = 0; i < roomDevices.size(); i++) {
                                if (roomDevices.get(i) instanceof Light) {
                                    finalNeedGroupOperationLight.add(roomDevices.get(i));
                                }
                            }
                            if (DeviceManager.getInstance().getConnectDevice() == null) {
                                if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                    BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                }
                                endMeshHeadGroup.onFail(901, null, null);
                            } else {
                                if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                    Intent progressIntent = new Intent("progress_detail");
                                    String progressDetail = String.format(BLEApplication.getInstance().getString(R.string.step), (currentPanelButtonNum + 1), buttons.size() + 1);
                                    progressIntent.putExtra("key_progress_detail", progressDetail);
                                    BroadCastManager.getInstance().sendBroadCast(progressIntent);
                                    LogUtils.d("Jas", "(step " + (currentPanelButtonNum + 1) + " of " + (buttons.size() + 1) + ")");
                                }
                                DeviceManager.getInstance().getConnectDevice().allGroupQuitGroup(finalNeedGroupOperationLight, AreaManager.getInstance().getCurrentRoom().getGpNo(), panel.getCommandButtons().get(currentPanelButtonNum).getGpNo(), topSuccess);
                            }
                        } else {
                            // From here on the counter indexes sceneButtons. The step labels add 2
                            // to it so the command step stays counted; for example, the first
                            // scene button of 2 shows step 2 of 3.
                            currentPanelButtonNum = 0;
                            List<Button> sceneButtons = new ArrayList<Button>();
                            List<Button> sceneButtonsTemp = panel.getSceneButtons();
                            for (int i = 0; i < sceneButtonsTemp.size(); i++) {
                                //恢复按键名称
                                sceneButtonsTemp.get(i).REFRESH_NAME(panel, BLEApplication.getInstance().getString(R.string.button) + (sceneButtonsTemp.get(i).getButtonNo() + 1), null);
                                // The linked scene buttons are collected again, after the command
                                // group's rows were deleted. The result can differ from the
                                // earlier buttons list, which only fed the first progress total.
                                List<DeviceIfttt> baseControlDeviceIfttList = DataBaseUtil.getBaseControlDeviceIftttByGpNo(sceneButtonsTemp.get(i).getGpNo());
                                if (baseControlDeviceIfttList != null) {
                                    if (baseControlDeviceIfttList.size() > 0) {
                                        sceneButtons.add(sceneButtonsTemp.get(i));
                                    }
                                }
                            }

                            // The light list is reloaded before the scene sends, which also
                            // restores any lights trimmed by a command-button fallback.
                            finalNeedGroupOperationLight.clear();
                            List<BaseControlDevice> roomDevices = AreaManager.getInstance().getCurrentRoom().REFRESH_DATA(true, (short) 0, (short) 0);//灯的信息
                            for (int i = 0; i < roomDevices.size(); i++) {
                                if (roomDevices.get(i) instanceof Light) {
                                    finalNeedGroupOperationLight.add(roomDevices.get(i));
                                }
                            }

                            // Scene groups are quit one by one. If no scene button has links, the
                            // run goes straight to QUIT_ROOM in the else branch.
                            if (sceneButtons.size() > 0) {
                                LogUtils.d("Jas", "需要退出" + sceneButtons.size() + "个场景按键");

                                if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                    Intent progressIntent = new Intent("progress_detail");
                                    String progressDetail = String.format(BLEApplication.getInstance().getString(R.string.step), (currentPanelButtonNum + 2), sceneButtons.size() + 1);
                                    progressIntent.putExtra("key_progress_detail", progressDetail);
                                    BroadCastManager.getInstance().sendBroadCast(progressIntent);
                                    LogUtils.d("Jas", "(step " + (currentPanelButtonNum + 2) + " of " + (sceneButtons.size() + 1) + ")");
                                }

                                // Quit-group for the first linked scene button. The new callback
                                // below handles the resends and the following scene buttons.
                                DeviceManager.getInstance().getConnectDevice().allGroupQuitGroup(finalNeedGroupOperationLight, AreaManager.getInstance().getCurrentRoom().getGpNo(), sceneButtons.get(currentPanelButtonNum).getGpNo(), new IMsgCallBack() {
                                    // Holds this scene callback so that later scene-button sends
                                    // reuse it with its counters intact.
                                    public IMsgCallBack sceneTopSuccess;

                                    @Override
                                    public void onSuccess(int code, String msg, List<?> data) {
                                        sceneTopSuccess = this;
                                        panelQuitSceneButtonSuccess();
                                    }

                                    // Clears the failure count and deletes the link rows of the
                                    // current scene button's group, together with any non-zero
                                    // linked rule, in the same way as for the command button.
                                    private void panelQuitSceneButtonSuccess() {
                                        panelJoinQuitRoomFailTimes = 0;
                                        List<DeviceIfttt> baseControlDeviceIftt = DataBaseUtil.getBaseControlDeviceIftttList();
                                        for (int j = 0; j < baseControlDeviceIftt.size(); j++) {
                                            if (baseControlDeviceIftt.get(j).getGpNo() == sceneButtons.get(currentPanelButtonNum).getGpNo()) {
                                                LogUtils.d("Jas", currentPanelButtonNum + " 删除灯和ifttt的关系 设备短地址：" + baseControlDeviceIftt.get(j).getDeviceShortId() + " 按键组：" + sceneButtons.get(currentPanelButtonNum).getGpNo());
                                                //删除按键组关系表中的关系
                                                DataBaseUtil.deleteBaseControlDeviceIfttt((baseControlDeviceIftt.get(j)));
                                                //删除ifttt表中对应的值
                                                if (baseControlDeviceIftt.get(j).getRuleInstID() != 0) {
                                                    DataBaseUtil.deleteIftttByRuleInstId(baseControlDeviceIftt.get(j).getRuleInstID());
                                                }
                                            }
                                        }

                                        currentPanelButtonNum++;
                                        // Unlike the command loop, this one walks every linked
                                        // scene button, pausing 320 ms and reloading the lights
                                        // before each send.
                                        if (currentPanelButtonNum < sceneButtons.size()) {
                                            try {
                                                Thread.sleep(320);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            finalNeedGroupOperationLight.clear();
                                            List<BaseControlDevice> roomDevices = AreaManager.getInstance().getCurrentRoom().REFRESH_DATA(true, (short) 0, (short) 0);//灯的信息
                                            for (int i = 0; i < roomDevices.size(); i++) {
                                                if (roomDevices.get(i) instanceof Light) {
                                                    finalNeedGroupOperationLight.add(roomDevices.get(i));
                                                }
                                            }
                                            // A connection lost between scene buttons ends the run
                                            // with 901, even though the earlier groups were
                                            // already quit and their rows deleted.
                                            if (DeviceManager.getInstance().getConnectDevice() == null) {
                                                if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                                    BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                                }
                                                endMeshHeadGroup.onFail(901, null, null);
                                            } else {
                                                if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                                    Intent progressIntent = new Intent("progress_detail");
                                                    String progressDetail = String.format(BLEApplication.getInstance().getString(R.string.step), (currentPanelButtonNum + 2), sceneButtons.size() + 1);
                                                    progressIntent.putExtra("key_progress_detail", progressDetail);
                                                    BroadCastManager.getInstance().sendBroadCast(progressIntent);
                                                    LogUtils.d("Jas", "(step " + (currentPanelButtonNum + 2) + " of " + (sceneButtons.size() + 1) + ")");
                                                }
                                                // The next scene button is sent with the same
                                                // callback, so the loop runs through the callback
                                                // chain and does not return to this method.
                                                DeviceManager.getInstance().getConnectDevice().allGroupQuitGroup(finalNeedGroupOperationLight, AreaManager.getInstance().getCurrentRoom().getGpNo(), sceneButtons.get(currentPanelButtonNum).getGpNo(), sceneTopSuccess);
                                            }
                                        } else {
                                            //退出房间
                                            if (DeviceManager.getInstance().getConnectDevice() != null) {
                                                // After the last scene group the mesh is stopped and
                                                // QUIT_ROOM is called; its onSuccess gives the
                                                // caller 200.
                                                DeviceManager.getInstance().getConnectDevice().stopMesh();
                                            }
                                            panelJoinQuitRoomFailTimes = 0;
                                            device.QUIT_ROOM(new IMsgCallBack() {
                                                @Override
                                                public void onSuccess(int code, String msg, List<?> data) {
                                                    if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                                        BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                                    }
                                                    endMeshHeadGroup.onSuccess(200, null, null);
                                                }

                                                @Override
                                                public void onFail(int code, String msg, List<?> data) {

                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onFail(int code, String msg, List<?> data) {
                                        // Stores this callback before retrying, so
                                        // panelQuitSceneButtonSuccess can continue after a
                                        // fallback in which every light confirmed.
                                        sceneTopSuccess = this;
                                        panelJoinQuitRoomFailTimes++;
                                        // The same schedule as the other failures: two resends 320
                                        // ms apart, then the fallback on the third failure.
                                        if (panelJoinQuitRoomFailTimes < 3) {
                                            try {
                                                Thread.sleep(320);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            LogUtils.d("Jas", "面板退组重试" + panelJoinQuitRoomFailTimes + "次");

                                            if (DeviceManager.getInstance().getConnectDevice() == null) {
                                                if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                                    BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                                }
                                                endMeshHeadGroup.onFail(901, null, null);
                                            } else {
                                                DeviceManager.getInstance().getConnectDevice().allGroupQuitGroup(finalNeedGroupOperationLight, AreaManager.getInstance().getCurrentRoom().getGpNo(), sceneButtons.get(currentPanelButtonNum).getGpNo(), this);
                                            }
                                        } else if (panelJoinQuitRoomFailTimes == 3) {
                                            // The fallback uses sendDelGroup on each light with
                                            // the current scene button's group and the same size
                                            // limit of one to single_retry_num_retry, default 5.
                                            if (finalNeedGroupOperationLight.size() > 0 && finalNeedGroupOperationLight.size() <= ((int) SPUtils.get("single_retry_num_retry", 5))) {
                                                singleRetryDeviceNum = 0;
                                                singleRetrySuccessList.clear();
                                                LogUtils.d("Jas", "单播重试：" + finalNeedGroupOperationLight.get(singleRetryDeviceNum).getMac());
                                                finalNeedGroupOperationLight.get(singleRetryDeviceNum).sendDelGroup(sceneButtons.get(currentPanelButtonNum).getGpNo(), new IMsgCallBack() {
                                                    @Override
                                                    public void onSuccess(int code, String msg, List<?> data) {
                                                        // Records the confirming light by the current index
                                                        // before moving on.
                                                        singleRetrySuccessList.add(finalNeedGroupOperationLight.get(singleRetryDeviceNum));
                                                        singleNext(msg);
                                                    }

                                                    // Same chain as in the join: send to the next light,
                                                    // or, after the last one, drop the confirmed lights
                                                    // by MAC and decide the outcome.
                                                    private void singleNext(String msg) {
                                                        singleRetryDeviceNum++;
                                                        if (singleRetryDeviceNum < finalNeedGroupOperationLight.size()) {
                                                            LogUtils.d("Jas", "单播重试：" + finalNeedGroupOperationLight.get(singleRetryDeviceNum).getMac());
                                                            finalNeedGroupOperationLight.get(singleRetryDeviceNum).sendDelGroup(sceneButtons.get(currentPanelButtonNum).getGpNo(), this);
                                                        } else {
                                                            // The i-- after each removal keeps the scan from
                                                            // skipping the element that moves into the freed
                                                            // slot.
                                                            for (int i = 0; i < finalNeedGroupOperationLight.size(); i++) {
                                                                for (int j = 0; j < singleRetrySuccessList.size(); j++) {
                                                                    if (singleRetrySuccessList.get(j).getMac().equalsIgnoreCase(finalNeedGroupOperationLight.get(i).getMac())) {
                                                                        LogUtils.d("Jas", "设备单播重试成功：" + finalNeedGroupOperationLight.get(i).getMac());
                                                                        finalNeedGroupOperationLight.remove(i);
                                                                        i--;
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                            // If every light confirmed, the scene button counts
                                                            // as done and the loop continues with its row
                                                            // deletion.
                                                            if (finalNeedGroupOperationLight.size() == 0) {
                                                                panelQuitSceneButtonSuccess();
                                                            } else {
                                                                // The remaining lights are returned with 901 and the
                                                                // last message, or the run ends with 903 when the
                                                                // connection is gone.
                                                                panelJoinQuitRoomFailTimes = 0;
                                                                if (DeviceManager.getInstance().getConnectDevice() == null) {
                                                                    if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                                                        BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                                                    }
                                                                    endMeshHeadGroup.onFail(903, null, null);
                                                                } else {
                                                                    DeviceManager.getInstance().setNoResDevices(finalNeedGroupOperationLight);
                                                                    if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                                                        BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                                                    }
                                                                    endMeshHeadGroup.onFail(901, msg, finalNeedGroupOperationLight);
                                                                }
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onFail(int code, String msg, List<?> data) {
                                                        // A single failed delete advances the chain; that
                                                        // light stays in the list that is reported.
                                                        singleNext(msg);
                                                    }
                                                });
                                            } else {
                                                // When the list is empty or over the limit there is
                                                // no fallback, and the last failure code is returned
                                                // with the full light list.
                                                panelJoinQuitRoomFailTimes = 0;
                                                if (DeviceManager.getInstance().getConnectDevice() == null) {
                                                    if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                                        BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                                    }
                                                    endMeshHeadGroup.onFail(901, null, null);
                                                } else {
                                                    DeviceManager.getInstance().setNoResDevices(finalNeedGroupOperationLight);
                                                    if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                                        BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                                    }
                                                    endMeshHeadGroup.onFail(code, msg, finalNeedGroupOperationLight);
                                                }
                                            }
                                        } else {
                                            // Counts beyond 3 report failure at once.
                                            panelJoinQuitRoomFailTimes = 0;
                                            if (DeviceManager.getInstance().getConnectDevice() == null) {
                                                if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                                    BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                                }
                                                endMeshHeadGroup.onFail(901, null, null);
                                            } else {
                                                DeviceManager.getInstance().setNoResDevices(finalNeedGroupOperationLight);
                                                if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                                    BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                                }
                                                endMeshHeadGroup.onFail(code, msg, finalNeedGroupOperationLight);
                                            }
                                        }
                                    }
                                });
                            } else {
                                //退出房间
                                if (DeviceManager.getInstance().getConnectDevice() != null) {
                                    // No scene groups to quit, so the mesh is stopped and the
                                    // device leaves the room directly.
                                    DeviceManager.getInstance().getConnectDevice().stopMesh();
                                }
                                LogUtils.d("Jas", "没有需要退出的场景按键组");
                                device.QUIT_ROOM(new IMsgCallBack() {
                                    @Override
                                    public void onSuccess(int code, String msg, List<?> data) {
                                        if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                            BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                        }
                                        // The quit has finished without any scene-group work, and
                                        // the caller gets 200.
                                        endMeshHeadGroup.onSuccess(200, null, null);
                                    }

                                    @Override
                                    public void onFail(int code, String msg, List<?> data) {

                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onFail(int code, String msg, List<?> data) {
                        // Stores this callback so that the command-button loop can reuse it after
                        // a fallback.
                        topSuccess = this;
                        panelJoinQuitRoomFailTimes++;
                        // Two resends of the command button's quit-group, each after a 320 ms
                        // pause, precede the fallback.
                        if (panelJoinQuitRoomFailTimes < 3) {
                            try {
                                Thread.sleep(320);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            LogUtils.d("Jas", "面板退组重试" + panelJoinQuitRoomFailTimes + "次");

                            if (DeviceManager.getInstance().getConnectDevice() == null) {
                                if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                    BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                }
                                endMeshHeadGroup.onFail(901, null, null);
                            } else {
                                // The resend passes this callback so the next result returns here
                                // with the failure count kept.
                                DeviceManager.getInstance().getConnectDevice().allGroupQuitGroup(finalNeedGroupOperationLight, AreaManager.getInstance().getCurrentRoom().getGpNo(), panel.getCommandButtons().get(currentPanelButtonNum).getGpNo(), this);
                            }
                        } else if (panelJoinQuitRoomFailTimes == 3) {
                            // Per-light sendDelGroup for the command button's group, used when the
                            // list holds between one and the stored limit of lights.
                            if (finalNeedGroupOperationLight.size() > 0 && finalNeedGroupOperationLight.size() <= ((int) SPUtils.get("single_retry_num_retry", 5))) {
                                singleRetryDeviceNum = 0;
                                singleRetrySuccessList.clear();
                                LogUtils.d("Jas", "单播重试：" + finalNeedGroupOperationLight.get(singleRetryDeviceNum).getMac());
                                finalNeedGroupOperationLight.get(singleRetryDeviceNum).sendDelGroup(panel.getCommandButtons().get(currentPanelButtonNum).getGpNo(), new IMsgCallBack() {
                                    @Override
                                    public void onSuccess(int code, String msg, List<?> data) {
                                        // Records the confirming light before the index moves.
                                        singleRetrySuccessList.add(finalNeedGroupOperationLight.get(singleRetryDeviceNum));
                                        singleNext(msg);
                                    }

                                    // Walks the lights one by one and then removes the confirmed
                                    // ones, matched by MAC without regard to case.
                                    private void singleNext(String msg) {
                                        singleRetryDeviceNum++;
                                        if (singleRetryDeviceNum < finalNeedGroupOperationLight.size()) {
                                            LogUtils.d("Jas", "单播重试：" + finalNeedGroupOperationLight.get(singleRetryDeviceNum).getMac());
                                            finalNeedGroupOperationLight.get(singleRetryDeviceNum).sendDelGroup(panel.getCommandButtons().get(currentPanelButtonNum).getGpNo(), this);
                                        } else {
                                            // Example: with [A, B] and both confirmed, A is
                                            // removed, i drops back so that B, now at index 0, is
                                            // checked and removed, leaving an empty list.
                                            for (int i = 0; i < finalNeedGroupOperationLight.size(); i++) {
                                                for (int j = 0; j < singleRetrySuccessList.size(); j++) {
                                                    if (singleRetrySuccessList.get(j).getMac().equalsIgnoreCase(finalNeedGroupOperationLight.get(i).getMac())) {
                                                        LogUtils.d("Jas", "设备单播重试成功：" + finalNeedGroupOperationLight.get(i).getMac());
                                                        finalNeedGroupOperationLight.remove(i);
                                                        i--;
                                                        break;
                                                    }
                                                }
                                            }
                                            // All lights confirmed, so the command group counts as
                                            // quit, and panelQuitGroupSuccess deletes its rows and
                                            // moves on to the scene buttons.
                                            if (finalNeedGroupOperationLight.size() == 0) {
                                                panelQuitGroupSuccess();
                                            } else {
                                                // Lights that stayed silent are logged by count,
                                                // then reported with 901, or the run ends with 903
                                                // when the connection is gone.
                                                LogUtils.d("Jas", "失败设备个数: " + finalNeedGroupOperationLight.size());
                                                panelJoinQuitRoomFailTimes = 0;
                                                if (DeviceManager.getInstance().getConnectDevice() == null) {
                                                    if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                                        BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                                    }
                                                    endMeshHeadGroup.onFail(903, null, null);
                                                } else {
                                                    DeviceManager.getInstance().setNoResDevices(finalNeedGroupOperationLight);
                                                    if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                                        BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                                    }
                                                    endMeshHeadGroup.onFail(901, msg, finalNeedGroupOperationLight);
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFail(int code, String msg, List<?> data) {
                                        // A failed single delete still moves the chain on; the
                                        // light remains in the reported list.
                                        singleNext(msg);
                                    }
                                });
                            } else {
                                // No fallback was possible, so the broadcast's failure code and
                                // the full list go to the caller.
                                panelJoinQuitRoomFailTimes = 0;
                                if (DeviceManager.getInstance().getConnectDevice() == null) {
                                    if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                        BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                    }
                                    endMeshHeadGroup.onFail(901, null, null);
                                } else {
                                    DeviceManager.getInstance().setNoResDevices(finalNeedGroupOperationLight);
                                    if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                        BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                    }
                                    endMeshHeadGroup.onFail(code, msg, finalNeedGroupOperationLight);
                                }
                            }
                        } else {
                            // Counts beyond 3 report failure directly, with 901 when the
                            // connection is gone.
                            panelJoinQuitRoomFailTimes = 0;
                            if (DeviceManager.getInstance().getConnectDevice() == null) {
                                if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                    BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                }
                                endMeshHeadGroup.onFail(901, null, null);
                            } else {
                                DeviceManager.getInstance().setNoResDevices(finalNeedGroupOperationLight);
                                if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                    BusinessManager.this.setCurrentTarget(TARGET_NONE);
                                }
                                endMeshHeadGroup.onFail(code, msg, finalNeedGroupOperationLight);
                            }
                        }
                    }
                });
            }
        } else {
            // Without lights there are no group sends, link rows or progress broadcasts; only
            // JOIN_ROOM or QUIT_ROOM runs, and its onSuccess gives the caller 200.
            if (isJoin) {
                device.JOIN_ROOM(new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String msg, List<?> data) {
                        if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                            BusinessManager.this.setCurrentTarget(TARGET_NONE);
                        }
                        endMeshHeadGroup.onSuccess(200, null, null);
                    }

                    @Override
                    public void onFail(int code, String msg, List<?> data) {
                        if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                            BusinessManager.this.setCurrentTarget(TARGET_NONE);
                        }
                        endMeshHeadGroup.onFail(code, msg, data);
                    }
                });
            } else {
                // The quit without lights leaves any existing link rows of the panel's buttons in
                // the database, because the row deletions happen only in the group-send callbacks.
                device.QUIT_ROOM(new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String msg, List<?> data) {
                        if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                            BusinessManager.this.setCurrentTarget(TARGET_NONE);
                        }
                        endMeshHeadGroup.onSuccess(200, null, null);
                    }

                    @Override
                    public void onFail(int code, String msg, List<?> data) {

                    }
                });
            }
        }
    }

    /*
     * Runs the app's BLE business flows over one shared scanner and GATT connection: a scan that logs
     * in and starts a brief search, a light's join or quit sequence for the current room, and one-shot
     * group, on/off and dimming commands. Each public entry point first records a target code (and
     * usually a top callback) on the adapters and sets the password. It then either sends on the
     * connection it already has, scans and connects before sending, or fails at once with code 903.
     * The join sequence is a chain of callbacks. Its position and retry count live in instance fields,
     * so each step continues from where the previous callback left them.
     */


    /**
     * Starts a fresh scan that ends in a login. With isAutoConnect, the top callback is registered
     * under target 2, and a successful login leads to a brief search whose result goes to that
     * callback. Without it, the top callback is handed straight to the scan and receives the bare
     * scan/login result.
     */
    public void startBleScan(final IMsgCallBack topCallBack, boolean isAutoConnect) {
        // Connect state is forced to 0 before the disconnect below, so the adapter does not treat
        // the old link as usable while the new scan runs.
        OPGATTAdapter.getInstance().setConnectState(0);
        if (isAutoConnect) {
            OPGATTAdapter.getInstance().setTopCallBack(TARGET_PAIR, topCallBack);
        }
        // Marks this flow with netType 0; the direct command methods set 1.
        netType = 0;
        BusinessManager.getInstance().setCurrentTarget(TARGET_PAIR);
        LogUtils.d("Tavo", "老网密码：" + PSD_DEFAULT);
        BusinessManager.getInstance().setPsd(PSD_DEFAULT);
        OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
        // Drops any current link so the following scan-and-connect logs in again, using
        // PSD_DEFAULT set just above.
        OPGATTAdapter.getInstance().disConnect();
        if (isAutoConnect) {
            OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> data) {
                    LogUtils.d("Tavo", "扫描后登录成功，开始概要搜索");
                    // Broadcasts the same log text as an intent with action "LOG_GET" and extra
                    // "log", so listeners on the broadcast manager can show it.
                    Intent intent = new Intent("LOG_GET");
                    intent.putExtra("log", "扫描后登录成功，开始概要搜索");
                    BroadCastManager.getInstance().sendBroadCast(intent);
                    LogUtils.d("tavo", "设备配网-1广播搜索设备数目：" + DeviceManager.getInstance().getScanList().size());
                    // The brief search runs on whatever device the scan connected to, and
                    // topCallBack gets its outcome rather than the login result.
                    DeviceManager.getInstance().getConnectDevice().briefSearch(topCallBack);
                }

                @Override
                public void onFail(int code, String msg, List<?> data) {
                    // On scan or login failure both the target and the business are cleared to -1
                    // before the caller hears of it, so later flows do not see a stale target 2.
                    BusinessManager.getInstance().setCurrentTarget(TARGET_NONE);
                    BusinessManager.getInstance().setCurrentBusiness(BUSINESS_NONE);
                    topCallBack.onFail(code, msg, data);
                }
            }, 10000, 3);
        } else {
            OPScanAdapter.getInstance().beginScanAndConnect(true, topCallBack, 10000, 3);
        }
    }

    /**
     * Group of the last add-group send of a light's join walk: the current panel's button group
     * once that was sent, else the room group gpno.
     */
    private int lastSentGroup(List panels, int gpno) {
        return currentButtonNo > 0 ? ((Panel) panels.get(currentPanelNum)).getCommandButtons().get(currentButtonNo - 1).getGpNo() : gpno;
    }

    /**
     * Adds a light to a group and to the room (joinQuit true), or resets it and removes it from
     * the room (joinQuit false). Every device step gets up to 3 attempts. Target 24 suppresses the
     * progress broadcasts and is left in place at the end; any other target is cleared to -1 when
     * the sequence finishes or gives up.
     */
    private void joinQuitLight(final boolean joinQuit, final BaseControlDevice device, final int groupType, final int gpno, final IMsgCallBack callBack) {
        if (joinQuit) {// 加组
            // With BLEApplication.mode 1, or a device that is not marked forgotten, the add-group
            // sequence starts at once. Otherwise the else branch first sends reset type 3 and
            // starts the same sequence only after that reset succeeds.
            if (BLEApplication.mode == 1 || !device.isForgetDevice()) { //老设备，不需要先复位
                LogUtils.d("Tavo", "老设备，直接加入房间");
                // The panels come from the current room, and each is later cast to Panel. Total
                // progress steps are panels.size() + 1: one for the room group gpno, then one for
                // each panel's first button group.
                final List panels = AreaManager.getInstance().getCurrentRoom().REFRESH_DATA(PanelEuScene.class);
                if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                    Intent intent = new Intent("progress_detail");
                    // The step text is built from the R.string.step format with the step number
                    // and the total. For 2 panels the first message counts step 1 of 3.
                    intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), 1, panels.size() + 1));
                    BroadCastManager.getInstance().sendBroadCast(intent);
                    LogUtils.d("Tavo", "(step " + 1 + " of " + (panels.size() + 1) + ")");
                }
                // The anonymous callback created here is passed again (as this) for every
                // button-group send, so a single onSuccess drives the whole walk over the panels.
                device.sendAddGroup(gpno, groupType, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String msg, List<?> data) {
                        // The shared retry counter is cleared on every success, so each send gets
                        // its own three attempts.
                        lightJoinQuitGroupRetryTimes = 0;
                        try {
                            // Waits 320 ms on the callback thread before the next send, so
                            // consecutive group commands are at least that far apart.
                            Thread.sleep(320);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Trace for 2 panels: the gpno reply arrives with panel 0 and button 0, so
                        // panel 0's button group is sent as step 2 of 3. Its reply takes the else
                        // branch, which saves its ifttt and moves to panel 1, where step 3 of 3 is
                        // sent. The last reply moves to panel 2, which ends in JOIN_ROOM.
                        if (currentPanelNum < panels.size()) {
                            List<Button> buttonList = ((Panel) panels.get(currentPanelNum)).getCommandButtons();
                            // Only button index 0 of each panel is ever sent. After
                            // currentButtonNo++ the next reply for this panel lands in the else
                            // branch.
                            if (currentButtonNo < 1) {
                                final Button button = buttonList.get(currentButtonNo);
                                if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                    Intent intent = new Intent("progress_detail");
                                    // Step number = (currentButtonNo + 1) + currentPanelNum + 1.
                                    // With button 0 this is currentPanelNum + 2, because step 1
                                    // was the room group.
                                    intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), (currentButtonNo + 1) + currentPanelNum + 1, panels.size() + 1));
                                    BroadCastManager.getInstance().sendBroadCast(intent);
                                    LogUtils.d("Tavo", "(step " + ((currentButtonNo + 1) + currentPanelNum + 1) + " of " + (panels.size() + 1) + ")");
                                }
                                // Sends the button's group number and reuses this callback, so its
                                // reply re-enters this same method with the counters already
                                // advanced.
                                device.sendAddGroup(button.getGpNo(), groupType, this);

                                if (currentButtonNo > 0) {
                                    final Button buttonLast = buttonList.get(currentButtonNo - 1);
                                    BLEApplication.getOPThreadPool().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            DeviceIfttt ifttt = new DeviceIfttt();
                                            ifttt.setDeviceShortId(device.getShortID());
                                            ifttt.setGpNo(buttonLast.getGpNo());
                                            LogUtils.d("Tavo", "保存灯和ifttt关系 设备短地址：" + (int) device.getShortID() + " 按键组：" + buttonLast.getGpNo());
                                            DataBaseUtil.saveBaseControlDeviceIfttt(ifttt, true, null);
                                        }
                                    });
                                }
                                currentButtonNo++;
                            } else {
                                // The button sent on the previous reply has now been confirmed, so
                                // the light-to-button-group relation is stored. The database write
                                // runs on the app thread pool instead of the BLE callback.
                                final Button buttonLast = buttonList.get(currentButtonNo - 1);
                                BLEApplication.getOPThreadPool().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        DeviceIfttt ifttt = new DeviceIfttt();
                                        ifttt.setDeviceShortId(device.getShortID());
                                        ifttt.setGpNo(buttonLast.getGpNo());
                                        LogUtils.d("Tavo", "保存灯和ifttt关系 设备短地址：" + (int) device.getShortID() + " 按键组：" + buttonLast.getGpNo());
                                        DataBaseUtil.saveBaseControlDeviceIfttt(ifttt, true, null);
                                    }
                                });
                                // Moves to the next panel. The direct call to onSuccess then
                                // either sends that panel's button or finishes the sequence,
                                // without waiting for another device reply.
                                currentButtonNo = 0;
                                currentPanelNum++;
                                onSuccess(200, null, null);
                            }
                        } else {
                            // After every panel's button group succeeded, the device joins the
                            // room. Only that success reaches the caller, always with code 200.
                            device.JOIN_ROOM(new IMsgCallBack() {
                                @Override
                                public void onSuccess(int code, String msg, List<?> data) {
                                    // Target 24 is kept so the caller that set it still sees it;
                                    // any other target is cleared once the join completes.
                                    if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                        setCurrentTarget(TARGET_NONE);
                                    }
                                    callBack.onSuccess(200, null, null);
                                }

                                @Override
                                public void onFail(int code, String msg, List<?> data) {
                                    if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                        setCurrentTarget(TARGET_NONE);
                                    }
                                    callBack.onFail(code, msg, data);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFail(int code, String msg, List<?> data) {
                        // A failed send is retried with the group it sent (the room group gpno, or
                        // the panel's button group once that was sent) and the same callback.
                        // After three failures in a row the counter is cleared and the failure is
                        // passed on unchanged.
                        lightJoinQuitGroupRetryTimes++;
                        if (lightJoinQuitGroupRetryTimes < 3) {
                            device.sendAddGroup(lastSentGroup(panels, gpno), groupType, this);
                        } else {
                            lightJoinQuitGroupRetryTimes = 0;
                            if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                setCurrentTarget(TARGET_NONE);
                            }

                            callBack.onFail(code, msg, data);
                        }
                    }
                });
            } else {
                LogUtils.d("Tavo", "遗漏设备，需要先复位");
                // Reset type 3 comes before joining for a device marked forgotten. The callback
                // keeps its own retry count, and true is passed on every reset call here.
                device.sendReset(3, new IMsgCallBack() {
                    // Per-callback counter, so each joinQuitLight call starts its reset attempts
                    // at zero.
                    private int resetRetryTimes;

                    @Override
                    public void onSuccess(int code, String msg, List<?> data) {
                        resetRetryTimes = 0;
                        LogUtils.d("Tavo", "设置复位成功，开始加入新组 短地址：" + (int) device.getShortID());
                        // The panels are read only after the reset succeeds, so the add sequence
                        // uses the room's panels as they are at that moment.
                        final List panels = AreaManager.getInstance().getCurrentRoom().REFRESH_DATA(PanelEuScene.class);
                        if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                            Intent intent = new Intent("progress_detail");
                            intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), 1, panels.size() + 1));
                            LogUtils.d("Tavo", "(step " + 1 + " of " + (panels.size() + 1) + ")");
                            BroadCastManager.getInstance().sendBroadCast(intent);
                        }
                        // Cleared before the first add so attempts left over from an earlier
                        // sequence do not shorten this one.
                        lightJoinQuitGroupRetryTimes = 0;
                        // Same add-group walk as the non-reset branch: room group first, then each
                        // panel's first button group, then JOIN_ROOM.
                        device.sendAddGroup(gpno, groupType, new IMsgCallBack() {
                            @Override
                            public void onSuccess(int code, String msg, List<?> data) {
                                lightJoinQuitGroupRetryTimes = 0;
                                try {
                                    Thread.sleep(320);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (currentPanelNum < panels.size()) {
                                    List<Button> buttonList = ((Panel) panels.get(currentPanelNum)).getCommandButtons();
                                    if (currentButtonNo < 1) {
                                        final Button button = buttonList.get(currentButtonNo);
                                        if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                            Intent intent = new Intent("progress_detail");
                                            intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), (currentButtonNo + 1) + currentPanelNum + 1, panels.size() + 1));
                                            BroadCastManager.getInstance().sendBroadCast(intent);
                                            LogUtils.d("Tavo", "(step " + ((currentButtonNo + 1) + currentPanelNum + 1) + " of " + (panels.size() + 1) + ")");
                                        }
                                        // Reuses this callback so the next reply re-enters here
                                        // with the advanced panel and button indexes.
                                        device.sendAddGroup(button.getGpNo(), groupType, this);
                                        if (currentButtonNo > 0) {
                                            final Button buttonLast = buttonList.get(currentButtonNo - 1);
                                            BLEApplication.getOPThreadPool().execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DeviceIfttt ifttt = new DeviceIfttt();
                                                    ifttt.setDeviceShortId(device.getShortID());
                                                    ifttt.setGpNo(buttonLast.getGpNo());
                                                    LogUtils.d("Tavo", "保存灯和ifttt关系 设备短地址：" + (int) device.getShortID() + " 按键组：" + buttonLast.getGpNo());
                                                    DataBaseUtil.saveBaseControlDeviceIfttt(ifttt, true, null);
                                                }
                                            });
                                        }
                                        currentButtonNo++;
                                    } else {
                                        // Saves the relation for the button confirmed by this
                                        // reply before moving to the next panel.
                                        final Button buttonLast = buttonList.get(currentButtonNo - 1);
                                        BLEApplication.getOPThreadPool().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                DeviceIfttt ifttt = new DeviceIfttt();
                                                ifttt.setDeviceShortId(device.getShortID());
                                                ifttt.setGpNo(buttonLast.getGpNo());
                                                LogUtils.d("Tavo", "保存灯和ifttt关系 设备短地址：" + (int) device.getShortID() + " 按键组：" + buttonLast.getGpNo());
                                                DataBaseUtil.saveBaseControlDeviceIfttt(ifttt, true, null);
                                            }
                                        });
                                        currentButtonNo = 0;
                                        currentPanelNum++;
                                        // Re-enters onSuccess directly to send the next panel's
                                        // button or reach JOIN_ROOM; it pauses another 320 ms
                                        // first.
                                        onSuccess(200, null, null);
                                    }
                                } else {
                                    device.JOIN_ROOM(new IMsgCallBack() {
                                        @Override
                                        public void onSuccess(int code, String msg, List<?> data) {
                                            if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                                setCurrentTarget(TARGET_NONE);
                                            }

                                            callBack.onSuccess(200, null, null);
                                        }

                                        @Override
                                        public void onFail(int code, String msg, List<?> data) {
                                            if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                                setCurrentTarget(TARGET_NONE);
                                            }
                                            callBack.onFail(code, msg, data);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFail(int code, String msg, List<?> data) {
                                // Retries the group it sent (the room group gpno, or the panel's
                                // button group once that was sent) up to three attempts in total
                                // before the caller gets the last failure.
                                lightJoinQuitGroupRetryTimes++;
                                if (lightJoinQuitGroupRetryTimes < 3) {
                                    device.sendAddGroup(lastSentGroup(panels, gpno), groupType, this);
                                } else {
                                    if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                        setCurrentTarget(TARGET_NONE);
                                    }
                                    callBack.onFail(code, msg, data);

                                }
                            }
                        });
                    }

                    @Override
                    public void onFail(int code, String msg, List<?> data) {
                        // Retries reset type 3 with this same callback, so the count carries
                        // across attempts and the third failure is final.
                        resetRetryTimes++;
                        if (resetRetryTimes < 3) {
                            device.sendReset(3, this, true);
                        } else {
                            resetRetryTimes = 0;
                            if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                setCurrentTarget(TARGET_NONE);
                            }
                            callBack.onFail(code, msg, data);
                        }
                    }
                }, true);
            }
        } else {
            // Quitting uses reset type 1. Only after the reset succeeds are the device's ifttt
            // rows deleted and QUIT_ROOM sent.
            device.sendReset(1, new IMsgCallBack() {
                private int resetRetryTimes;

                @Override
                public void onSuccess(int code, String msg, List<?> data) {
                    resetRetryTimes = 0;
                    LogUtils.d("Tavo", "设置复位成功，删除设备所有的ifttt 短地址：" + (int) device.getShortID());
                    // Stored relations are removed only after the device has accepted the reset,
                    // so a failed reset leaves them in place.
                    DataBaseUtil.deleteDeviceIftttByDevice(device);
                    device.QUIT_ROOM(new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            // The target is cleared as in the join path, unless it is 24, before
                            // the caller is told of success with code 200.
                            if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                                setCurrentTarget(TARGET_NONE);
                            }

                            callBack.onSuccess(200, null, null);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {

                        }
                    });
                }

                @Override
                public void onFail(int code, String msg, List<?> data) {
                    // Up to three reset attempts with this callback; after the last failure the
                    // counter is cleared and the failure is passed on.
                    resetRetryTimes++;
                    if (resetRetryTimes < 3) {
                        device.sendReset(1, this, true);
                    } else {
                        resetRetryTimes = 0;
                        if (getInstance().getCurrentTarget() != TARGET_GROUP_JOIN_REMOVE_DEVICES) {
                            setCurrentTarget(TARGET_NONE);
                        }
                        callBack.onFail(code, msg, data);
                    }
                }
            }, true);
        }
    }


    /**
     * Sends a raw command with the given message type and payload to group gpNo through the
     * connected device, under target 12. Scan state 1 or connect state 0 fail at once with 903.
     * Connect state 1 sends immediately. Any other state scans and connects first (same 10000 and
     * 3 arguments as startBleScan) and then sends.
     */
    public void groupCommandDirectly(final int gpNo, final byte[] msgTypeByte, final byte[] commandByte, final IMsgCallBack callBack) {
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_COMMAND_DIRECTLY, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_COMMAND_DIRECTLY);
        if (OPScanAdapter.getInstance().getScanState() != 1) {
            // The password comes from SPUtils under "newpwd", defaulting to the empty string. It
            // is set only when no scan is in state 1.
            getInstance().setPsd((String) SPUtils.get("newpwd", ""));
            if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTING) {
                if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTED) {
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            // A scan can succeed yet leave no connected device; that case is
                            // reported as 903 instead of sending.
                            if (DeviceManager.getInstance().getConnectDevice() == null) {
                                callBack.onFail(903, null, null);
                            } else {
                                // Success is reported right after commandDirectly is called, so it
                                // means the command was handed to the device object, not that the
                                // device answered.
                                DeviceManager.getInstance().getConnectDevice().commandDirectly(gpNo, msgTypeByte, commandByte);
                                if (callBack != null) {
                                    callBack.onSuccess(code, msg, data);
                                }
                            }

                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            if (callBack != null) {
                                callBack.onFail(code, msg, data);
                            }
                        }
                    }, 10000, 3);
                } else {
                    if (DeviceManager.getInstance().getConnectDevice() == null) {
                        callBack.onFail(903, null, null);
                    } else {
                        DeviceManager.getInstance().getConnectDevice().commandDirectly(gpNo, msgTypeByte, commandByte);
                        if (callBack != null) {
                            // On an existing link success always carries code 200 with no message
                            // or data, unlike the scan path, which forwards the scan's own code.
                            callBack.onSuccess(200, null, null);
                        }
                    }

                }
            } else {
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            }
        } else {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        }
    }

    /**
     * 同步设置场景
     */
    private void setSceneAndSetIfttt(Room room, int sceneNo, int mode, int sceneGroup, IMsgCallBack back) {
        // Collects only the Light instances among the room's devices returned by
        // REFRESH_DATA(true, 0, 0). Other device types are left out of the scene update.
        List<BaseControlDevice> lightList = new ArrayList<>();
        List<BaseControlDevice> devices = room.REFRESH_DATA(true, (short) 0, (short) 0);
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i) instanceof Light) {
                lightList.add(devices.get(i));
            }
        }

            // The scene update goes through the connected device, using the room's group number
            // narrowed to short and the given scene group.
            DeviceManager.getInstance().getConnectDevice().addUpdateScene(lightList, (short) room.getGpNo(), sceneGroup, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> data) {

                }

                @Override
                public void onFail(int code, String msg, List<?> data) {

                }
            });
    }

    /**
     * Turns one device on (1) or off (0) under TARGET_SIGLE_OPEN_CLOSE, using the same scan-state and
     * connect-state rules as groupCommandDirectly. The device call gets a null callback, so
     * success means the command was sent, not confirmed.
     */
    public void deviceOpenClose(final boolean openClose, final BaseControlDevice device, final IMsgCallBack callBack) {
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_SIGLE_OPEN_CLOSE, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_SIGLE_OPEN_CLOSE);
        // Unlike groupCommandDirectly, the password is set before the scan-state check, so even a
        // call rejected with 903 updates it.
        getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() != 1) {
            if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTING) {
                if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTED) {
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            if (openClose) {
                                device.sendDeviceOpenClose(1, null);
                            } else {
                                device.sendDeviceOpenClose(0, null);
                            }
                            // The scan's own code, message and data are forwarded, not a fixed
                            // 200.
                            callBack.onSuccess(code, msg, data);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            callBack.onFail(code, msg, data);
                        }
                    }, 10000, 3);
                } else {
                    if (openClose) {
                        device.sendDeviceOpenClose(1, null);
                    } else {
                        device.sendDeviceOpenClose(0, null);
                    }
                    callBack.onSuccess(200, null, null);
                }
            } else {
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            }
        } else {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        }
    }

    /**
     * Steps a light's brightness under TARGET_DIM_STEP. The first argument of SEND_BRIGHT_STEP is 0 for
     * up and 1 for down, and the remaining 50, 20 and 1 are the same in both directions.
     * Connection handling and the 903 failures match deviceOpenClose.
     */
    public void deviceDimStep(final boolean stepUp, final Light light, final IMsgCallBack callBack) {
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_DIM_STEP, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_DIM_STEP);
        getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() != 1) {
            if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTING) {
                if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTED) {
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            if (stepUp) {
                                // No callback is given to the light, so the caller's success below
                                // only confirms the step was sent after the scan connected.
                                light.SEND_BRIGHT_STEP(0, 50, 20, 1, null);
                            } else {
                                light.SEND_BRIGHT_STEP(1, 50, 20, 1, null);
                            }
                            if (callBack != null) {
                                callBack.onSuccess(code, msg, data);
                            }
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            if (callBack != null) {
                                callBack.onFail(code, msg, data);
                            }
                        }
                    }, 10000, 3);
                } else {
                    if (stepUp) {
                        light.SEND_BRIGHT_STEP(0, 50, 20, 1, null);
                    } else {
                        light.SEND_BRIGHT_STEP(1, 50, 20, 1, null);
                    }
                    if (callBack != null) {
                        // On an existing link success is reported right after sending, with code
                        // 200 and no data.
                        callBack.onSuccess(200, null, null);
                    }
                }
            } else {
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            }
        } else {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        }
    }

    /*
     * Runs three control operations on the lighting mesh: setting one light's brightness, saving a
     * scene for every light in a room group, and sending an IFTTT rule to its action devices. Each
     * operation does the same setup first. It registers the caller's callback with OPGATTAdapter under
     * an operation code, sets that code as the current target, and loads the password stored under
     * "newpwd". It then checks the scan and connection state. If the connect state is 1 the command is
     * sent at once, if it is another value other than 0 a scan-and-connect runs first, and otherwise
     * 903 is reported. Scene saving adds a retry ladder of group re-sends, then per-device unicast,
     * then a failure that lists the lights that never answered.
     */
    /**
     * Results go back only through the IMsgCallBack the caller passes in, never as return values, and
     * other managers are reached through their getInstance() singletons.
     */


    /**
     * <p>Description:单灯调节亮度 </p>
     *
     * @param light 当前控制灯
     * @param bright       亮度值
     * @param callBack     返回数据
     */
    //单灯调节亮度
    public void deviceDimSet(int bright, Light light, IMsgCallBack callBack){
        // The callback is registered under code 16 and the same code becomes the current target
        // before any state check, so both are in place even when the call ends with 903.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_SIGLE_DIM, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_SIGLE_DIM);
        // SPUtils.get returns Object, so the stored password is cast to String before being handed
        // on.
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));

        // 检查扫描与连接状态
        if (OPScanAdapter.getInstance().getScanState() != 1) {
            // A scan state of 1 ends the call with 903 at once, without looking at the connection.
            if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTING) {
                // A connect state of 0 falls through to 903 below, state 1 sends directly, and any
                // other value triggers a scan-and-connect first.
                if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTED){
                    // The brightness command waits until beginScanAndConnect (called with true,
                    // 10000 and 3) reports success, and the scan's own success code, message and
                    // data are then forwarded to the caller.
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int succCode, String msg, List<?> object) {
                            // The command is sent with a null callback, so the success reported
                            // next reflects the connection, not a reply from the light.
                            light.SEND_BRIGHT_SET(bright, null);
                            // Every path in this method checks callBack for null before using it.
                            if (callBack != null) {
                                callBack.onSuccess(succCode, msg, object);
                            }
                        }

                        @Override
                        public void onFail(int failCode, String msg, List<?> object) {
                            // A scan or connect failure is passed through with its original code,
                            // message and data.
                            if (callBack != null) {
                                callBack.onFail(failCode, msg, object);
                            }
                        }
                    }, 10000, 3);
                } else {
                    // Already connected with state 1, so the command goes out and 200 is reported
                    // straight away without waiting for any reply.
                    light.SEND_BRIGHT_SET(bright, null);
                    if (callBack != null) {
                        callBack.onSuccess(200, null, null);
                    }
                }
            } else {
                // Connect state 0 is reported as 903.
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            }
        } else {
            // Reached when the scan state is 1.
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        }
    }


    /**
     * <p>Description:为房间群组内的灯保存场景</p>
     *
     * @param roomGpNo  需要保存场景的群组ID（房间ID）
     * @param scene    需要保存到某个组中的场景的值
     * @param callBack 返回数据
     */

    public void setGroupDeviceSetScene(final int roomGpNo, final int scene,final IMsgCallBack callBack) {
        //保存上次执行场景信息
        lastSaveSceneParam.setGpNo(roomGpNo);
        // These are stored before any check, so lastSaveSceneParam holds this request even if the
        // call fails at once.
        lastSaveSceneParam.setScene(scene);
        lastSaveSceneParam.setCallBack(callBack);
        netType = 1;
        // Code 17 marks the scene-save operation, and every end of it resets the current target to
        // -1.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_GROUP_SET_SCENE, callBack);
        BusinessManager.getInstance().setCurrentTarget(TARGET_GROUP_SET_SCENE);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));

        //需要发送指令的设备集合
        final List<BaseControlDevice> needAckDevices = new ArrayList<BaseControlDevice>();

        // Same gate as deviceDimSet, except that the 903 failures here also reset the current
        // target to -1.
        if (OPScanAdapter.getInstance().getScanState() != 1) {
            if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTING) {
                // A connect state other than 0 and 1 scans and connects first, and state 1 runs
                // the same logic directly in the else branch below.
                if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTED){
                    //扫描并连接
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        //失败次数
                        public int setGroupDeviceSceneFailTimes = 0;

                        @Override
                        public void onSuccess(int succCode, String msg, List<?> data) {
                            // The current room must have at least one online light, otherwise the
                            // call ends with 910.
                            if (DeviceManager.getInstance()
                                    .isRoomLightOnline(AreaManager.getInstance().getCurrentRoom().getRoomId())) {
                                //房间数据刷新，并获取当前房间在线设备集合
                                List<BaseControlDevice> devices = AreaManager.getInstance().getCurrentRoom()
                                        .REFRESH_DATA(true, (short) 0, (short) 0);

                                // Only Light instances become targets. needAckDevices is created
                                // outside the callbacks so that group re-sends and the unicast
                                // pass all share and shrink the same list.
                                for (int i = 0; i < devices.size(); i++) {
                                    if (devices.get(i) instanceof Light) {
                                        needAckDevices.add(devices.get(i));
                                    }
                                }

                                // The group save covers every light in roomGpNo, and this callback
                                // is passed again as this on each re-send, so its counter keeps
                                // counting across attempts.
                                DeviceManager.getInstance().getConnectDevice()
                                        .allGroupSaveScene(needAckDevices, roomGpNo, scene,
                                                new IMsgCallBack() {
                                                    @Override
                                                    public void onSuccess(int succCode, String msg,
                                                                          List<?> object) {
                                                        // On success the mesh on the connected device is
                                                        // stopped if that device still exists, then the
                                                        // target is cleared and the result forwarded.
                                                        if (DeviceManager.getInstance().getConnectDevice()
                                                                != null) {
                                                            DeviceManager.getInstance().getConnectDevice()
                                                                    .stopMesh();
                                                        }
                                                        setCurrentTarget(TARGET_NONE);
                                                        callBack.onSuccess(succCode, msg, object);

                                                    }

                                                    @Override
                                                    public void onFail(int failCode, String msg,
                                                                       List<?> object) {
                                                        // Waits 320 ms before deciding how to retry, which
                                                        // blocks whichever thread delivered the failure.
                                                        try {
                                                            Thread.sleep(320L);
                                                        } catch (InterruptedException e) {
                                                            e.printStackTrace();
                                                        }
                                                        // Failures 1 and 2 re-send the group command,
                                                        // failure 3 falls back to unicast or gives up, and
                                                        // any higher count reports failure. For example,
                                                        // three failures in a row count 1, 2 and 3, and only
                                                        // the third triggers the fallback.
                                                        setGroupDeviceSceneFailTimes =
                                                                setGroupDeviceSceneFailTimes + 1;
                                                        //未收到所有回复时重发
                                                        if (setGroupDeviceSceneFailTimes
                                                                < 3){
                                                            // If the connected device has gone, the retry is
                                                            // abandoned with 903.
                                                            if (DeviceManager.getInstance()
                                                                    .getConnectDevice() == null) {
                                                                setCurrentTarget(TARGET_NONE);
                                                                callBack.onFail(903, null,
                                                                        null);
                                                                return;
                                                            }
                                                            // The same list, group, scene and callback are
                                                            // reused, so the counter continues from its current
                                                            // value.
                                                            DeviceManager.getInstance()
                                                                    .getConnectDevice()
                                                                    .allGroupSaveScene(needAckDevices,
                                                                            roomGpNo, scene, this);
                                                        } else if (setGroupDeviceSceneFailTimes
                                                                == 3){
                                                            //补发集控无响应设备下发场景
                                                            if (needAckDevices.size() <= 0 || needAckDevices.size()
                                                                    > (int) SPUtils.get("single_retry_num_retry", 5))
                                                            {
                                                                // Reached when the list is empty or has more lights
                                                                // than the stored "single_retry_num_retry" value,
                                                                // which defaults to 5. With the default, 6 lights
                                                                // give up here and 5 lights get unicast. The counter
                                                                // is reset so that a later failure on this callback
                                                                // starts again at 1.
                                                                setGroupDeviceSceneFailTimes = 0;
                                                                if (DeviceManager.getInstance()
                                                                        .getConnectDevice() == null) {
                                                                    setCurrentTarget(TARGET_NONE);
                                                                    // With no connected device left this reports 901
                                                                    // with no device list.
                                                                    callBack.onFail(901, null, null);
                                                                    return;
                                                                }
                                                                // The unanswered lights are recorded through
                                                                // setNoResDevices before the failure is reported
                                                                // with the group command's own failCode and msg.
                                                                DeviceManager.getInstance().setNoResDevices(needAckDevices);
                                                                setCurrentTarget(TARGET_NONE);
                                                                callBack.onFail(failCode, msg, needAckDevices);
                                                            }else{
                                                                //单播重试
                                                                singleRetryDeviceNum = 0;
                                                                // The unicast pass sends to one light at a time, and
                                                                // each reply, success or failure, triggers the next
                                                                // send, so lights are retried one after another and
                                                                // never in parallel.
                                                                singleRetrySuccessList.clear();
                                                                LogUtils.d("Jas", "单播重试：" + needAckDevices.get(singleRetryDeviceNum).getMac());
                                                                // Only the scene value goes to sendAddUpdateScene,
                                                                // and roomGpNo is not passed.
                                                                needAckDevices.get(singleRetryDeviceNum).sendAddUpdateScene(scene,
                                                                        new IMsgCallBack() {
                                                                            @Override
                                                                            public void onSuccess(int retryCode, String msg, List<?> object) {
                                                                                // The light at the current index is recorded before
                                                                                // singleNext advances the index.
                                                                                singleRetrySuccessList.add(needAckDevices.get(singleRetryDeviceNum));
                                                                                singleNext(msg);
                                                                            }

                                                                            @Override
                                                                            public void onFail(int failCode, String msg, List<?> object) {
                                                                                singleNext(msg);
                                                                            }

                                                                            // Advances to the next light and re-sends with this
                                                                            // same callback. After the last light, it drops the
                                                                            // lights that answered and decides the final result.
                                                                            private void singleNext(String msg) {
                                                                                singleRetryDeviceNum++;
                                                                                if (singleRetryDeviceNum < needAckDevices.size()) {
                                                                                    LogUtils.d("Jas", "单播重试：" + needAckDevices.get(singleRetryDeviceNum).getMac());
                                                                                    needAckDevices.get(singleRetryDeviceNum).sendAddUpdateScene(scene, this);
                                                                                } else {
                                                                                    // Removal is by case-insensitive MAC match, and i--
                                                                                    // undoes the shift caused by remove. For example,
                                                                                    // with lights A, B, C and only B answering, i=1
                                                                                    // removes B, i goes back to 0, and the loop's i++
                                                                                    // moves on to C, which now sits at index 1.
                                                                                    for (int i = 0; i < needAckDevices.size(); i++) {
                                                                                        for (int j = 0; j < singleRetrySuccessList.size(); j++) {
                                                                                            if (singleRetrySuccessList.get(j).getMac().equalsIgnoreCase(needAckDevices.get(i).getMac())) {
                                                                                                LogUtils.d("Jas", "设备单播重试成功：" + needAckDevices.get(i).getMac());
                                                                                                needAckDevices.remove(i);
                                                                                                i--;
                                                                                                break;
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                    // Every light answered, so the mesh is stopped and
                                                                                    // success is reported. The code is the succCode from
                                                                                    // the scan-and-connect callback and the message is
                                                                                    // from the last unicast reply.
                                                                                    if (needAckDevices.size() == 0) {
                                                                                        if (DeviceManager.getInstance().getConnectDevice() != null)
                                                                                            DeviceManager.getInstance().getConnectDevice().stopMesh();
                                                                                        setCurrentTarget(TARGET_NONE);
                                                                                        callBack.onSuccess(succCode, msg, null);
                                                                                    } else{
                                                                                        // Some lights still did not answer, so the counter
                                                                                        // is reset, 903 is reported if no connected device
                                                                                        // remains, and otherwise the remaining list is
                                                                                        // recorded and reported with 901.
                                                                                        setGroupDeviceSceneFailTimes = 0;
                                                                                        if (DeviceManager.getInstance().getConnectDevice() == null) {
                                                                                            setCurrentTarget(TARGET_NONE);
                                                                                            callBack.onFail(903, null, null);
                                                                                            return;
                                                                                        }
                                                                                        DeviceManager.getInstance().setNoResDevices(needAckDevices);
                                                                                        setCurrentTarget(TARGET_NONE);
                                                                                        callBack.onFail(901, msg, needAckDevices);
                                                                                    }
                                                                                }
                                                                            }
                                                                        });
                                                            }
                                                        } else{
                                                            // Reached only when the counter has passed 3. The
                                                            // counter is reset and the full remaining list is
                                                            // reported with the group failure's code.
                                                            setGroupDeviceSceneFailTimes = 0;
                                                            DeviceManager.getInstance().setNoResDevices(needAckDevices);
                                                            setCurrentTarget(TARGET_NONE);
                                                            callBack.onFail(failCode, msg, needAckDevices);
                                                        }


                                                    }

                                                });
                            } else {

                                // No online light in the room, so the group command is never sent.
                                setCurrentTarget(TARGET_NONE);
                                callBack.onFail(910, null, null);
                            }

                        }

                        @Override
                        public void onFail(int failCode, String msg, List<?> object) {
                            // A scan or connect failure clears the target and is passed through
                            // unchanged.
                            setCurrentTarget(TARGET_NONE);
                            callBack.onFail(failCode, msg, object);
                        }
                    }, 10000, 3);
                } else {
                    // Already connected with state 1, so this runs the same online check, target
                    // selection, group save and retry ladder without scanning first.
                    if (DeviceManager.getInstance()
                            .isRoomLightOnline(AreaManager.getInstance().getCurrentRoom().getRoomId())) {
                        //房间数据刷新，并获取当前房间在线设备集合
                        List<BaseControlDevice> devices = AreaManager.getInstance().getCurrentRoom()
                                .REFRESH_DATA(true, (short) 0, (short) 0);

                        for (int i = 0; i < devices.size(); i++) {
                            if (devices.get(i) instanceof Light) {
                                needAckDevices.add(devices.get(i));
                            }
                        }

                        DeviceManager.getInstance().getConnectDevice()
                                .allGroupSaveScene(needAckDevices, roomGpNo, scene,
                                        new IMsgCallBack() {
                                            //失败次数
                                            public int setGroupDeviceSceneFailTimes = 0;
                                            @Override
                                            public void onSuccess(int succCode, String msg,
                                                                  List<?> object) {
                                                // Success stops the mesh on the connected device
                                                // when it exists, then clears the target before
                                                // forwarding the result.
                                                if (DeviceManager.getInstance().getConnectDevice()
                                                        != null) {
                                                    DeviceManager.getInstance().getConnectDevice()
                                                            .stopMesh();
                                                }
                                                setCurrentTarget(TARGET_NONE);
                                                callBack.onSuccess(succCode, msg, object);

                                            }

                                            @Override
                                            public void onFail(int failCode, String msg,
                                                               List<?> object) {
                                                try {
                                                    // Same 320 ms pause before counting the failure and
                                                    // choosing a retry step.
                                                    Thread.sleep(320L);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                setGroupDeviceSceneFailTimes =
                                                        setGroupDeviceSceneFailTimes + 1;
                                                //未收到所有回复时重发
                                                if (setGroupDeviceSceneFailTimes
                                                        < 3){
                                                    // A vanished connected device ends the retries with
                                                    // 903 before a re-send is tried.
                                                    if (DeviceManager.getInstance()
                                                            .getConnectDevice() == null) {
                                                        setCurrentTarget(TARGET_NONE);
                                                        callBack.onFail(903, null,
                                                                null);
                                                        return;
                                                    }
                                                    DeviceManager.getInstance()
                                                            .getConnectDevice()
                                                            .allGroupSaveScene(needAckDevices,
                                                                    roomGpNo, scene, this);
                                                } else if (setGroupDeviceSceneFailTimes
                                                        == 3){
                                                    //补发集控无响应设备下发场景
                                                    if (needAckDevices.size() <= 0 || needAckDevices.size()
                                                            > (int) SPUtils.get("single_retry_num_retry", 5))
                                                    {
                                                        // The list is empty or larger than
                                                        // "single_retry_num_retry" (default 5), so unicast
                                                        // is skipped and the counter reset.
                                                        setGroupDeviceSceneFailTimes = 0;
                                                        if (DeviceManager.getInstance()
                                                                .getConnectDevice() == null) {
                                                            setCurrentTarget(TARGET_NONE);
                                                            callBack.onFail(901, null, null);
                                                            return;
                                                        }
                                                        DeviceManager.getInstance().setNoResDevices(needAckDevices);
                                                        setCurrentTarget(TARGET_NONE);
                                                        callBack.onFail(failCode, msg, needAckDevices);
                                                    }else{
                                                        //单播重试
                                                        singleRetryDeviceNum = 0;
                                                        // Starts a fresh sequential unicast pass over the
                                                        // lights still in needAckDevices, from index 0 and
                                                        // with an empty success list.
                                                        singleRetrySuccessList.clear();
                                                        LogUtils.d("Jas", "单播重试：" + needAckDevices.get(singleRetryDeviceNum).getMac());
                                                        needAckDevices.get(singleRetryDeviceNum).sendAddUpdateScene(scene,
                                                                new IMsgCallBack() {
                                                                    @Override
                                                                    public void onSuccess(int succCode, String msg, List<?> object) {
                                                                        // The success is recorded against the light at the
                                                                        // current index, which singleNext then moves past.
                                                                        singleRetrySuccessList.add(needAckDevices.get(singleRetryDeviceNum));
                                                                        singleNext(msg);
                                                                    }

                                                                    @Override
                                                                    public void onFail(int failCode, String msg, List<?> object) {
                                                                        singleNext(msg);
                                                                    }

                                                                    private void singleNext(String msg) {
                                                                        singleRetryDeviceNum++;
                                                                        if (singleRetryDeviceNum < needAckDevices.size()) {
                                                                            LogUtils.d("Jas", "单播重试：" + needAckDevices.get(singleRetryDeviceNum).getMac());
                                                                            needAckDevices.get(singleRetryDeviceNum).sendAddUpdateScene(scene, this);
                                                                        } else {
                                                                            // Same case-insensitive MAC pruning, with i--
                                                                            // keeping the index correct after each removal.
                                                                            for (int i = 0; i < needAckDevices.size(); i++) {
                                                                                for (int j = 0; j < singleRetrySuccessList.size(); j++) {
                                                                                    if (singleRetrySuccessList.get(j).getMac().equalsIgnoreCase(needAckDevices.get(i).getMac())) {
                                                                                        LogUtils.d("Jas", "设备单播重试成功：" + needAckDevices.get(i).getMac());
                                                                                        needAckDevices.remove(i);
                                                                                        i--;
                                                                                        break;
                                                                                    }
                                                                                }
                                                                            }
                                                                            if (needAckDevices.size() == 0) {
                                                                                if (DeviceManager.getInstance().getConnectDevice() != null)
                                                                                    DeviceManager.getInstance().getConnectDevice().stopMesh();
                                                                                setCurrentTarget(TARGET_NONE);
                                                                                // Here success is always reported as 200, since no
                                                                                // scan callback code exists in this branch.
                                                                                callBack.onSuccess(200, msg, null);
                                                                            } else{
                                                                                // Lights remain unanswered, so after the counter
                                                                                // reset they are recorded and reported with 901, or
                                                                                // 903 if the device is gone.
                                                                                setGroupDeviceSceneFailTimes = 0;
                                                                                if (DeviceManager.getInstance().getConnectDevice() == null) {
                                                                                    setCurrentTarget(TARGET_NONE);
                                                                                    callBack.onFail(903, null, null);
                                                                                    return;
                                                                                }
                                                                                DeviceManager.getInstance().setNoResDevices(needAckDevices);
                                                                                setCurrentTarget(TARGET_NONE);
                                                                                callBack.onFail(901, msg, needAckDevices);
                                                                            }
                                                                        }
                                                                    }
                                                                });
                                                    }
                                                } else{
                                                    // A count above 3 resets the counter and reports the
                                                    // remaining lights with the group failure's code.
                                                    setGroupDeviceSceneFailTimes = 0;
                                                    DeviceManager.getInstance().setNoResDevices(needAckDevices);
                                                    setCurrentTarget(TARGET_NONE);
                                                    callBack.onFail(failCode, msg, needAckDevices);
                                                }


                                            }

                                        });
                    } else {
                        // No online light in the current room gives 910.
                        setCurrentTarget(TARGET_NONE);
                        callBack.onFail(910, null, null);
                    }
                }
            } else {
                // Connect state 0 gives 903.
                setCurrentTarget(TARGET_NONE);
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            }
        } else {
            // Scan state 1 gives 903 without checking the connection.
            setCurrentTarget(TARGET_NONE);
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        }
    }

    /**
     * <p>Description:向IFTT设备发送指令 </p>
     *
     * @param triggerActionIfttt 触发动作数据模型
     * @param callBack           返回数据
     */
    public void sendIftttToDevice(final TriggerActionIfttt triggerActionIfttt,final IMsgCallBack callBack) {
        // Code 13 is both the registration key for the callback and the current target for this
        // operation.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_IFTTT_SET, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_IFTTT_SET);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        // 检查扫描与连接状态
        if (OPScanAdapter.getInstance().getScanState() != 1) {
            // Same gate as the other two methods: scan state 1 and connect state 0 give 903, state
            // 1 acts at once, and other states scan and connect first.
            if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTING) {
                if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTED) {
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int succCode, String msg, List<?> object) {
                            // After connecting, every action device of the rule must be online
                            // according to isLightOnline, otherwise the call reports 910.
                            if (DeviceManager.getInstance().isLightOnline(triggerActionIfttt.getActionDevices())) {
                                // On this path the callback is handed to setIfttt and is not
                                // called here.
                                setIfttt(triggerActionIfttt, callBack);
                            } else {
                                callBack.onFail(910, null, null);
                            }
                        }

                        @Override
                        public void onFail(int failCode, String msg, List<?> object) {
                            // The scan or connect failure is forwarded unchanged when a callback
                            // was given.
                            if (callBack != null) {
                                callBack.onFail(failCode, msg, object);
                            }
                        }

                    }, 10000, 3);
                } else {
                    // Already connected, so the same online check over the action devices runs at
                    // once.
                    if (DeviceManager.getInstance().isLightOnline(triggerActionIfttt.getActionDevices())) {
                        setIfttt(triggerActionIfttt, callBack);
                    } else {
                        callBack.onFail(910, null, null);
                    }
                }

            } else {
                // Connect state 0 gives 903.
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            }
        } else {
            // Scan state 1 gives 903.
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        }
    }


    /*
     * Programs a trigger-action rule onto its action devices one at a time, in list order. setIfttt
     * fills the rule object at index 0 from the matching action device and sends it. A single shared
     * callback then stores the result in the database on success, or retries up to three sends before
     * recording the device as failed. Either way it moves on to the next index. The three fields hold
     * the progress of one run, and the caller's callback fires once, after the last device.
     */
    /**
     * Drives the sequential rule setup; its state lives in instance fields because the asynchronous
     * callback advances it across calls.
     */

    /**
     * Starts a run and returns at once; completion is reported through callBack with 200 when
     * every device accepted the rule, or 901 with the failed devices. Needs at least one entry in
     * getIfttts() and getActionDevices(), since index 0 is read unconditionally.
     */
    private void setIfttt(final TriggerActionIfttt triggerActionIfttt, final IMsgCallBack callBack) {
        // Both counters are reset so a new run never inherits progress or failures from an earlier
        // one.
        setIftttFailTImes = 0;
        curSetIftttDeviceNum = 0;
        curDeviceIfttt = triggerActionIfttt.getIfttts().get(curSetIftttDeviceNum);
        // The cast chosen here fixes the device type each rule kind needs: a curtain rule requires
        // a LightCurtainMotor at the same index, and every other rule requires a Light, or the
        // cast throws.
        if (curDeviceIfttt instanceof IftttMotionCutrain) {
            ((IftttMotionCutrain)curDeviceIfttt).setRunPercent(((LightCurtainMotor)triggerActionIfttt.getActionDevices()
                    .get(curSetIftttDeviceNum)).getIftttSettingPercent());
        } else {
            curDeviceIfttt.setBright(((Light)triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getBright());
        }
        // Delay, do-id, button group, message type, content, template id and attribute are shared
        // by all devices of the rule, so every index gets the same values.
        curDeviceIfttt.setDelayTime(triggerActionIfttt.getDelayParam());
        curDeviceIfttt.setDoId(triggerActionIfttt.getIftttDoId());
        curDeviceIfttt.setGroupNo(triggerActionIfttt.getButton().getGpNo());
        curDeviceIfttt.setMsgId(triggerActionIfttt.getButton().getMsgType());
        curDeviceIfttt.setPara(triggerActionIfttt.getButton().getContent());
        curDeviceIfttt.setRuleTmp1ID(triggerActionIfttt.getRuleTmpId());
        curDeviceIfttt.setRuleAttr(triggerActionIfttt.getRuleAttr());

        // Daylight rules also carry the mode and threshold, taken from the rule rather than from
        // the device.
        if (curDeviceIfttt instanceof IftttDaylight) {
            int daylightMode = triggerActionIfttt.getDaylightMode();
            int sensorThreshold = triggerActionIfttt.getThresHold();
            ((IftttDaylight)curDeviceIfttt).setDaylightMode(daylightMode);
            ((IftttDaylight)curDeviceIfttt).setSensorThreshold(sensorThreshold);
            LogUtils.d("Rin","设置的是恒照度传感器 daylightMode:"+daylightMode+"   sensorThreshold:"+sensorThreshold);
        }

        // Motion rules take their no-body dim level and colour temperatures from the individual
        // Light, but the no-body off delay from the rule as a whole.
        if (curDeviceIfttt instanceof IftttMotion) {
            int noBodyDim = ((Light)triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getNoBodyDim();
            int noBodyOffDelayTime = triggerActionIfttt.getNoBodyOffDelayTime();
            int cct = ((Light)triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getIftttSettingCct();
            int noBodyCct = ((Light)triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getNoBodyCct();
            ((IftttMotion)curDeviceIfttt).setNoBodyDim(noBodyDim);
            ((IftttMotion)curDeviceIfttt).setNoBodyOffDelayTime(noBodyOffDelayTime);
            ((IftttMotion)curDeviceIfttt).setCct(cct);
            ((IftttMotion)curDeviceIfttt).setNoBodyCct(noBodyCct);
            LogUtils.d("Rin","1设置的是无人调亮度 noBodyDim:"+noBodyDim+"  noBodyOffDelayTime:"+noBodyOffDelayTime+"   cct:"+cct+"   noBodyCct:"+noBodyCct);
        }

        if (curDeviceIfttt instanceof IftttMotionCutrain) {
            LogUtils.d("Rin", "设置的是电机无人状态");
            // When the motor is not part of the no-body scene, both no-body fields are filled with
            // 255 instead of the device's values.
            if (((LightCurtainMotor)triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).isJoinNobodyScene()) {
                ((IftttMotionCutrain)curDeviceIfttt).setNoBodyRunPercent(
                        ((LightCurtainMotor)triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getNoBodyRunPercent());
                ((IftttMotionCutrain)curDeviceIfttt).setNoBodyOffDelayTime(triggerActionIfttt.getNoBodyOffDelayTime());
            } else {
                ((IftttMotionCutrain)curDeviceIfttt).setNoBodyRunPercent(255);
                ((IftttMotionCutrain)curDeviceIfttt).setNoBodyOffDelayTime(255);
            }

            // Only shutter motors get angle fields; a shutter outside the no-body scene gets 65535
            // as its no-body angle.
            if (triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum) instanceof LightCurtainMotorShutter) {
                ((IftttMotionCutrain)curDeviceIfttt).setShutterAngel(((LightCurtainMotorShutter)triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getIftttSettingAngel());
                if (((LightCurtainMotorShutter)triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).isJoinNobodyScene()) {
                    ((IftttMotionCutrain)curDeviceIfttt).setNoBodyShutterAngel(((LightCurtainMotorShutter)triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getNoBodyShutterAngle());
                } else {
                    ((IftttMotionCutrain)curDeviceIfttt).setNoBodyShutterAngel(65535);
                }
            }
        }

        // Each trigger must be a Sensor with at least one event; only the first event's group
        // number is used. For example, two sensors whose first events have group numbers 3 and 7
        // give sensorGpNos {3, 7} and a sensor count of 2. With no triggers, these fields are left
        // as the rule object already holds them.
        if (triggerActionIfttt.getTriggerDevices() != null && triggerActionIfttt.getTriggerDevices().size() > 0) {
            int length = triggerActionIfttt.getTriggerDevices().size();
            int[] sensorGpNos = new int[length];
            for (int i = 0; i < triggerActionIfttt.getTriggerDevices().size(); i++) {
                sensorGpNos[i] = ((Sensor) triggerActionIfttt.getTriggerDevices().get(i)).getSensorEvents().
                        get(0).getGpNo();
            }
            curDeviceIfttt.setSensorGpNos(sensorGpNos);
            curDeviceIfttt.setSensorNum(length);
        }
        // Called only after every field is set, so whatever it derives from the fields sees the
        // final values.
        curDeviceIfttt.saveToByteMsg();

        LogUtils.d("Rin", "第" + curSetIftttDeviceNum + "个设备设定");

        // Progress goes out as a "progress_detail" broadcast with the step string formatted from
        // the 1-based position and the total. For example, index 1 of 4 devices yields arguments 2
        // and 4.
        Intent intent = new Intent("progress_detail");
        intent.putExtra("key_progress_detail", String.format(BLEApplication.
                getInstance().getString(R.string.step), curSetIftttDeviceNum + 1, triggerActionIfttt.getActionDevices().size()));
        LogUtils.d("Rin", "(step " + (curSetIftttDeviceNum + 1) + " of " + triggerActionIfttt.getActionDevices().size() + ")");

        BroadCastManager.getInstance().sendBroadCast(intent);
        LogUtils.d("Rin","ruleId = " + curDeviceIfttt.getRuleInstID());

        // Created once per run and captured by the callback, so it collects failures across every
        // device until the final report.
        final List<BaseControlDevice> failDevices = new ArrayList<>();
        // The same anonymous callback is reused for every later send and retry by passing this, so
        // onSuccess and onFail always act on the device at the current index.
        triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum).sendIftttSetting(curDeviceIfttt, new IMsgCallBack() {
            @Override
            public void onSuccess(int code, String period, List<?> list) {
                //先删除旧的记录，再存储
                DataBaseUtil.deleteDeviceIftttByButtonAndDevice(triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum), triggerActionIfttt.getButton());
                // After this device's old link is removed, a rule instance that no device
                // references any more is deleted too; it is written again just below.
                if (DataBaseUtil.getBaseControlDeviceIftttByRuleId(curDeviceIfttt.getRuleInstID()).size() == 0) {
                    DataBaseUtil.deleteIftttByRuleInstId(curDeviceIfttt.getRuleInstID());
                }

                // The rule row is saved once per sensor group number, with setSensorGpNo and
                // setJsonIfttt run first so each saved copy carries its own sensor. With no
                // sensors, it is saved once.
                int[] sensorGpNos = curDeviceIfttt.getSensorGpNos();
                if (sensorGpNos == null || curDeviceIfttt.getSensorGpNos().length <= 0) {
                    curDeviceIfttt.setJsonIfttt();
                    DataBaseUtil.saveIfttt(curDeviceIfttt, true, null);
                } else {
                    for (int i = 0; i < curDeviceIfttt.getSensorGpNos().length; i++) {
                        curDeviceIfttt.setSensorGpNo(curDeviceIfttt.getSensorGpNos()[i]);
                        curDeviceIfttt.setJsonIfttt();
                        DataBaseUtil.saveIfttt(curDeviceIfttt, true, null);
                    }
                }

                // The device-to-rule link rows mirror the rule rows: one per sensor group number,
                // or a single row without a sensor group when there are none.
                if (curDeviceIfttt.getSensorGpNos() != null && curDeviceIfttt.getSensorGpNos().length > 0) {
                    for (int i = 0; i < curDeviceIfttt.getSensorGpNos().length; i++) {
                        DeviceIfttt deviceIfttt = new DeviceIfttt();
                        deviceIfttt.setDeviceShortId(triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum).getShortID());
                        deviceIfttt.setGpNo(curDeviceIfttt.getGroupNo());
                        deviceIfttt.setRuleInstID(curDeviceIfttt.getRuleInstID());
                        deviceIfttt.setSensorGpNo(curDeviceIfttt.getSensorGpNos()[i]);
                        deviceIfttt.setMsgType(triggerActionIfttt.getButton().getMsgType());
                        deviceIfttt.setContent(triggerActionIfttt.getButton().getContent());
                        DataBaseUtil.saveBaseControlDeviceIfttt(deviceIfttt, true, null);
                    }
                } else {
                    DeviceIfttt deviceIfttt = new DeviceIfttt();
                    deviceIfttt.setDeviceShortId(triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum).getShortID());
                    deviceIfttt.setGpNo(curDeviceIfttt.getGroupNo());
                    deviceIfttt.setRuleInstID(curDeviceIfttt.getRuleInstID());
                    deviceIfttt.setMsgType(triggerActionIfttt.getButton().getMsgType());
                    deviceIfttt.setContent(triggerActionIfttt.getButton().getContent());
                    DataBaseUtil.saveBaseControlDeviceIfttt(deviceIfttt, true, null);
                }

                // Advancing happens only after the database writes, so the index those writes use
                // still points at the device that just succeeded.
                nextDevice();
            }

            // Moves to the next device or finishes the run. The per-device setup repeats the same
            // field filling as setIfttt. With three devices, the index runs 0, 1, 2, and at 2 the
            // check 2 < 2 fails, so the run ends.
            private void nextDevice() {
                // A failed device reaches here too, so the count is cleared before the next device
                // starts.
                setIftttFailTImes = 0;
                if (curSetIftttDeviceNum < triggerActionIfttt.getActionDevices().size() - 1) {
                    curSetIftttDeviceNum++;
                    curDeviceIfttt = triggerActionIfttt.getIfttts().get(curSetIftttDeviceNum);
                    if (curDeviceIfttt instanceof IftttMotionCutrain) {
                        ((IftttMotionCutrain) curDeviceIfttt).setRunPercent(((LightCurtainMotor) triggerActionIfttt.getActionDevices()
                                .get(curSetIftttDeviceNum)).getIftttSettingPercent());
                    } else {
                        curDeviceIfttt.setBright(((Light) triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getBright());
                    }
                    curDeviceIfttt.setDelayTime(triggerActionIfttt.getDelayParam());
                    curDeviceIfttt.setDoId(triggerActionIfttt.getIftttDoId());
                    curDeviceIfttt.setGroupNo(triggerActionIfttt.getButton().getGpNo());
                    curDeviceIfttt.setMsgId(triggerActionIfttt.getButton().getMsgType());
                    curDeviceIfttt.setPara(triggerActionIfttt.getButton().getContent());
                    curDeviceIfttt.setRuleTmp1ID(triggerActionIfttt.getRuleTmpId());
                    curDeviceIfttt.setRuleAttr(triggerActionIfttt.getRuleAttr());

                    if (curDeviceIfttt instanceof IftttDaylight) {
                        LogUtils.d("Rin", "设置的是恒照度传感器");

                        ((IftttDaylight) curDeviceIfttt).setDaylightMode(triggerActionIfttt.getDaylightMode());
                        ((IftttDaylight) curDeviceIfttt).setSensorThreshold(triggerActionIfttt.getThresHold());
                    }

                    if (curDeviceIfttt instanceof IftttMotion) {
                        int noBodyDim = ((Light) triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getNoBodyDim();
                        int noBodyOffDelayTime = triggerActionIfttt.getNoBodyOffDelayTime();
                        int cct = ((Light) triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getIftttSettingCct();
                        int noBodyCct = ((Light) triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getNoBodyCct();
                        ((IftttMotion) curDeviceIfttt).setNoBodyDim(noBodyDim);
                        ((IftttMotion) curDeviceIfttt).setNoBodyOffDelayTime(noBodyOffDelayTime);
                        ((IftttMotion) curDeviceIfttt).setCct(cct);
                        ((IftttMotion) curDeviceIfttt).setNoBodyCct(noBodyCct);
                        LogUtils.d("Rin", "2设置的是无人调亮度 noBodyDim:" + noBodyDim + "  noBodyOffDelayTime:" + noBodyOffDelayTime + "   cct:" + cct + "   noBodyCct:" + noBodyCct);
                    }

                    if (curDeviceIfttt instanceof IftttMotionCutrain) {
                        LogUtils.d("Rin", "设置的是电机无人状态");
                        if (((LightCurtainMotor) triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).isJoinNobodyScene()) {
                            ((IftttMotionCutrain) curDeviceIfttt).setNoBodyRunPercent(
                                    ((LightCurtainMotor)triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getNoBodyRunPercent());
                            ((IftttMotionCutrain) curDeviceIfttt).setNoBodyOffDelayTime(triggerActionIfttt.getNoBodyOffDelayTime());
                        } else {
                            ((IftttMotionCutrain) curDeviceIfttt).setNoBodyRunPercent(255);
                            ((IftttMotionCutrain) curDeviceIfttt).setNoBodyOffDelayTime(255);
                        }

                        if (triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum) instanceof LightCurtainMotorShutter) {
                            ((IftttMotionCutrain)curDeviceIfttt).setShutterAngel(((LightCurtainMotorShutter)triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getIftttSettingAngel());
                            if (((LightCurtainMotorShutter)triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).isJoinNobodyScene()) {
                                ((IftttMotionCutrain)curDeviceIfttt).setNoBodyShutterAngel(((LightCurtainMotorShutter)triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum)).getNoBodyShutterAngle());
                            } else {
                                ((IftttMotionCutrain)curDeviceIfttt).setNoBodyShutterAngel(65535);
                            }

                        }
                    }

                    if (triggerActionIfttt.getTriggerDevices() != null && triggerActionIfttt.getTriggerDevices().size() > 0) {
                        int length = triggerActionIfttt.getTriggerDevices().size();
                        int[] sensorGpNo = new int[length];
                        for (int i = 0; i < triggerActionIfttt.getTriggerDevices().size(); i++) {
                            sensorGpNo[i] = ((Sensor) triggerActionIfttt.getTriggerDevices().get(i)).getSensorEvents().
                                    get(0).getGpNo();
                        }
                        curDeviceIfttt.setSensorGpNos(sensorGpNo);
                        curDeviceIfttt.setSensorNum(length);
                    }

                    curDeviceIfttt.saveToByteMsg();
                    LogUtils.d("Rin", "第" + curSetIftttDeviceNum + "个设备设定");
                    Intent intent = new Intent("progress_detail");
                    intent.putExtra("key_progress_detail", String.format(BLEApplication.
                            getInstance().getString(R.string.step), curSetIftttDeviceNum + 1, triggerActionIfttt.getActionDevices().size()));
                    BroadCastManager.getInstance().sendBroadCast(intent);
                    LogUtils.d("Rin", "(step " + (curSetIftttDeviceNum + 1) + " of " + triggerActionIfttt.getActionDevices().size() + ")");
                    LogUtils.d("Rin", "ruleId = " + curDeviceIfttt.getRuleInstID());
                    // Sending with this keeps the chain going: the next success or failure
                    // re-enters this callback for the new index.
                    triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum).sendIftttSetting(curDeviceIfttt, this);
                } else {
                    // A button that can be enabled is given the rule instance id of the first rule
                    // object.
                    if (triggerActionIfttt.getButton() instanceof ButtonCanEnable) {
                        ((ButtonCanEnable) triggerActionIfttt.getButton()).setRuleInstID(triggerActionIfttt.getIfttts().get(0).getRuleInstID());
                    }
                    // The run waits five seconds on the calling thread before reporting the
                    // result.
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (failDevices.size() == 0) {
                        // Only a fully successful run asks the connected device to notify all
                        // devices, and only when one is connected.
                        if (DeviceManager.getInstance().getConnectDevice() != null) {
                            DeviceManager.getInstance().getConnectDevice().allDeviceNotify();
                        }
                        callBack.onSuccess(200, null, null);
                    } else {
                        // On partial failure the list passed back holds the BaseControlDevice
                        // objects that ran out of attempts; devices that succeeded stay saved in
                        // the database.
                        callBack.onFail(901, null, failDevices);
                    }
                }
            }

            @Override
            public void onFail(int action, String period, List<?> list) {
                // The count is raised before the check, so a device is sent three times in all:
                // failures one and two trigger a resend, and the third gives up.
                setIftttFailTImes++;
                if (setIftttFailTImes < 3) {
                    LogUtils.d("Rin", "重试第" + curSetIftttDeviceNum + "个设定ifttt");
                    triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum).sendIftttSetting(curDeviceIfttt, this);
                } else {
                    // The count is reset here as well as in nextDevice, before the device is
                    // recorded in failDevices and the chain moves on rather than stopping.
                    setIftttFailTImes = 0;
                    LogUtils.d("Rin", "失败设备：" + triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum).getMac());
                    failDevices.add(triggerActionIfttt.getActionDevices().get(curSetIftttDeviceNum));
                    nextDevice();
                }
            }
        });
    }

    /*
     * Runs mesh business commands (group scene calls, OTA queries, message resend, identify) on the
     * connected Bluetooth device, plus two local helpers for clearing stored data and building the OTA
     * list. Each sender registers the caller's callback with OPGATTAdapter under a target id and loads
     * the password into the singleton from getInstance(), so every instance shares that state. It then
     * branches on link state: a scan in progress or connect state 0 fails at once with 903, and state
     * 1 sends at once. Any other state starts beginScanAndConnect and sends from its onSuccess.
     * Results reach the caller only through IMsgCallBack.
     */
    /**
     * Mesh自定义业务管理类
     */


    /**
     * 分组设备批量执行场景
     * @param groupId
     * @param sceneId
     */
    public void allGroupCallScene(final int groupId, final int sceneId, final IMsgCallBack callBack) {
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_GROUP_CALL_SCENE, callBack);
        this.netType = 1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_GROUP_CALL_SCENE);
        // The password is re-read from the stored newpwd value on every call, so a value saved
        // since the last command is used.
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        // Scan state 1 rejects the command with 903 instead of queuing it, so the caller must
        // retry once scanning stops.
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            if (callBack != null)
                callBack.onFail(903, null, null);
        } else {
            // Only connect state 1 sends right away; state 0 fails with 903, and every other value
            // falls to the reconnect branch.
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                if (callBack != null)
                    callBack.onFail(903, null, null);
            } else if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) {
                OPGATTAdapter.getInstance().setTopCallBack(BusinessManager.getInstance().getCurrentTarget(), callBack);
                if (DeviceManager.getInstance().getConnectDevice() == null) {
                    callBack.onFail(903, null, null);
                } else {
                    // Success 200 is reported as soon as allGroupCallScene returns; no reply from
                    // the mesh is awaited here.
                    DeviceManager.getInstance().getConnectDevice().allGroupCallScene(groupId, sceneId);
                    if (callBack != null)
                        callBack.onSuccess(200, null, null);
                }
            } else {
                // Only this method sets the connect-state type to 2 and drops the current link
                // before rescanning, so scan-and-connect starts from a disconnected adapter.
                OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
                OPGATTAdapter.getInstance().disConnect();
                // The scene is sent from onSuccess, looking up the connected device again at that
                // point rather than using one captured before the scan.
                OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String message, List<?> list) {
                        if (DeviceManager.getInstance().getConnectDevice() != null) {
                            DeviceManager.getInstance().getConnectDevice().allGroupCallScene(groupId, sceneId);
                            if (callBack != null) {
                                // This path forwards the scan's own code, message and list, not
                                // the fixed 200 used on the already-connected path.
                                callBack.onSuccess(code, message, list);
                            }
                        } else {
                            callBack.onFail(903, null, null);
                        }
                    }

                    @Override
                    public void onFail(int code, String message, List<?> list) {
                        if (callBack != null) {
                            callBack.onFail(code, message, list);
                        }
                    }
                }, 10000, 3);
            }
        }
    }

    /**
     * 查询OTA所连接设备
     * @param callBack
     */
    public void meshOta(final IMsgCallBack callBack,boolean isUseCallback) {
        // When isUseCallback is false, the callback is not registered under 10, and the reconnect
        // branch hands it straight to beginScanAndConnect, so its success then reports only the
        // connection.
        if (isUseCallback){
            OPGATTAdapter.getInstance().setTopCallBack(TARGET_MESH_OTA, callBack);
        }
        netType = 1;
        // Business id 9 marks this request; checkSingleOtaResult sets 10.
        BusinessManager.getInstance().setCurrentBusiness(BUSINESS_OTA_READY_MESH_OTA);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        // MAC confirmation is switched on and pointed at the last connected device before any
        // state check, and nothing here resets it, so it stays set even when the call ends in 903.
        OPScanAdapter.getInstance().isConfirmMac(true);
        OPScanAdapter.getInstance().setConfirmConnectMac(DeviceManager.getInstance().getLastConnectedDevice().getMac());

        if (OPScanAdapter.getInstance().getScanState() == 1) {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                //如果当前正在连接
                LogUtils.d("Jas", "meshOta: OPGATTAdapter.STATE_CONNECTING");
                callBack.onFail(903, null, null);
            } else if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) { //同步方法
                LogUtils.d("Jas", "meshOta: OPGATTAdapter.OPGATTAdapter.STATE_CONNECTED");
                if (DeviceManager.getInstance().getConnectDevice() == null) {
                    callBack.onFail(903, null, null);
                } else {
                    // meshOta receives the callback and reports through it; this method adds no
                    // success call of its own.
                    DeviceManager.getInstance().getConnectDevice().meshOta(callBack);
                }

            } else {
                if (isUseCallback){
                    // This variant passes 1 as the last argument, where every other reconnect call
                    // here passes 3.
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String message, List<?> list) {
                            if (DeviceManager.getInstance().getConnectDevice() != null) {
                                DeviceManager.getInstance().getConnectDevice().meshOta(callBack);
                            } else {
                                callBack.onFail(903, null, null);
                            }
                        }

                        @Override
                        public void onFail(int code, String message, List<?> list) {
                            // A failed reconnect always reports 903 but keeps the message and
                            // list; checkSingleOtaResult forwards the original code instead.
                            callBack.onFail(903, message, list);
                        }
                    }, 10000, 1);

                }else {
                    OPScanAdapter.getInstance().beginScanAndConnect(true, callBack, 10000, 3);
                }
            }
        }
    }

    /**
     * 依次对单个灯查询批处理
     *
     * @param callBack
     */
    public void checkSingleOtaResult(final IMsgCallBack callBack,boolean isUseCallback) {
        if (isUseCallback){
            // No target is set in this method, so the callback goes under whichever target was set
            // last, e.g. 44 after sendIdentify or 18 after allGroupCallScene.
            OPGATTAdapter.getInstance().setTopCallBack(BusinessManager.getInstance().getCurrentTarget(), callBack);
        }
        netType = 1;
        BusinessManager.getInstance().setCurrentBusiness(BUSINESS_OTA_READY_CHECK_SINGLE_OTA_RESULT);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));

        if (OPScanAdapter.getInstance().getScanState() == 1) {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {

                callBack.onFail(903, null, null);
            } else if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) { //同步方法
                if (DeviceManager.getInstance().getConnectDevice() == null) {
                    callBack.onFail(903, null, null);
                    return;
                }
                DeviceManager.getInstance().getConnectDevice().checkSingleOtaResult(callBack);
            } else {
                if (isUseCallback){
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String message, List<?> list) {
                            if (DeviceManager.getInstance().getConnectDevice() != null) {
                                DeviceManager.getInstance().getConnectDevice().checkSingleOtaResult(callBack);
                            } else {
                                callBack.onFail(903, null, null);
                            }
                        }

                        @Override
                        public void onFail(int code, String message, List<?> list) {
                            callBack.onFail(code, message, list);
                        }
                    }, 10000, 3);
                }else {
                    OPScanAdapter.getInstance().beginScanAndConnect(true, callBack, 10000, 3);
                }

            }
        }
    }


    /**
     * 清除所有数据库设备数据
     */
    public void clearAllDevice() {
        // Stored rooms, devices and both rule tables are deleted first, then the in-memory brief
        // list is emptied, and only then is AreaManager re-initialised; the BLE list is rebuilt
        // only if that init succeeds, and on failure nothing is rebuilt.
        DataBaseUtil.deleteAllRooms();
        DataBaseUtil.deleteAllDevices(true);
        DataBaseUtil.deleteAllIfttts();
        DataBaseUtil.deleteAllBaseControlDeviceIfttts();
        DeviceManager.getInstance().emptyBriefList();
        AreaManager.getInstance().init(new IMsgCallBack() {
            @Override
            public void onSuccess(int code, String message, List<?> list) {
                DeviceManager.getInstance().initBleList(null);
            }

            @Override
            public void onFail(int code, String message, List<?> list) {

            }
        });
    }

    /**
     * 检测设备是否需要升级
     * @param queryVersionFirst 是否需要查询版本后再进行比较
     */
    public void getOtaList(boolean queryVersionFirst, final IMsgCallBack callBack) {
        // Both outcomes of the version query lead to returnOtaList, so a failed query still yields
        // a list built from whatever OTAMaganer already holds.
        if (queryVersionFirst) {
            queryOnlyVersionOrAllSourceType((short) 0, (short) 0, false, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String message, List<?> list) {
                    LogUtils.d("jas", "sourcetype查询设备成功，比较版本是否需要升级");
                    returnOtaList(callBack);
                }

                @Override
                public void onFail(int code, String message, List<?> list) {
                    LogUtils.d("jas", "sourcetype查询设备失败 ");
                    returnOtaList(callBack);
                }
            });
        } else {
            returnOtaList(callBack);
        }
    }

    private void returnOtaList(final IMsgCallBack callBack) {
        LogUtils.d("jasota", "检测设备是否需要升级开始=================：");
        List<BaseControlDevice> list = OTAMaganer.getInstance().getOtaList();
        LogUtils.d("jasota", "检测设备是否需要升级结束=================：");
        // Always reports success with 200 and "success", passing the list from getOtaList
        // unfiltered, whether empty or not.
        callBack.onSuccess(200, "success", list);
    }

    /**
     * 最新消息再次发送
     * @param callBack
     */
    public void sendTLMsgAgain(final IMsgCallBack callBack) {
        // Unlike the other senders, this one sets no target and skips the scan-state check, so the
        // callback is registered under the last target set and a scan in progress does not block
        // it.
        OPGATTAdapter.getInstance().setTopCallBack(BusinessManager.getInstance().getCurrentTarget(), callBack);
        netType = 1;
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));

        if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
            callBack.onFail(903, null, null);
        } else if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) { //同步方法
            // reSendTLMsg receives the callback and reports the result itself.
            FastPacketUtil.reSendTLMsg(callBack);
        } else {
            OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String message, List<?> list) {
                    FastPacketUtil.reSendTLMsg(callBack);
                }

                @Override
                public void onFail(int code, String message, List<?> list) {
                    callBack.onFail(code, message, list);
                }
            }, 10000, 3);
        }
    }


    /**
     * 发送Identify
     * @param netType 1mesh
     * @param state 0x01,进入Identify
     * @param callBack
     */
    public void sendIdentify(int netType, BaseBLEDevice device, final int state, final IMsgCallBack callBack) {
        // The target is set to 44 before registering, so the callback is keyed under 44.
        BusinessManager.getInstance().setCurrentTarget(TARGET_IDENTIFY);
        OPGATTAdapter.getInstance().setTopCallBack(BusinessManager.getInstance().getCurrentTarget(), callBack);
        this.netType = netType;
        // netType 1 uses the stored newpwd password; any other value, such as 0, uses PSD_DEFAULT.
        if (netType == 1) {
            BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        } else {
            BusinessManager.getInstance().setPsd(BusinessManager.PSD_DEFAULT);
        }

        if (OPScanAdapter.getInstance().getScanState() == 1) {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                //如果当前正在连接
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            } else if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) { //同步方法
                if (device instanceof BaseControlDevice) {
                    ((BaseControlDevice) device).sendIdentify(state);
                } else if (device instanceof BridgeDevice) {
                    ((BridgeDevice) device).sendIdentify(state);
                }
                callBack.onSuccess(200, null, null);
            } else {
                OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String msg, List<?> list) {
                        // The same type dispatch runs after reconnecting, and success then
                        // forwards the scan's code, message and list.
                        if (device instanceof BaseControlDevice) {
                            ((BaseControlDevice) device).sendIdentify(state);
                        } else if (device instanceof BridgeDevice) {
                            ((BridgeDevice) device).sendIdentify(state);
                        }
                        callBack.onSuccess(code, msg, list);
                    }

                    @Override
                    public void onFail(int code, String msg, List<?> list) {
                        callBack.onFail(code, msg, list);
                    }
                }, 10000, 3);
            }
        }

    }

    /*
     * Synchronises project and basic data, and resets a device. Each sync call fires several
     * asynchronous requests at once and has each completion add a marker to a shared list. A
     * background thread then polls the list until every marker has arrived, a flag shows a failure was
     * already reported, or 20 seconds pass, and reports one outcome. Project-data sync adds a second
     * phase: it passes each freshly downloaded table to its database handler, waits the same way, then
     * initialises the area and device lists before reporting success. The marker lists and flags are
     * instance fields reset at the start of each call, so overlapping calls on one instance share
     * them.
     */







    /**
     * 同步工程数据（房间、设备、ifttt、ifttt设备关系、管理员）
     *
     * @param checkDownload true：只检查数据是否需要下载 false：下载并处理入库
     */
    public void downLoadProjectData(boolean checkDownload, final IHttpCallBack callBack) {
        LogUtils.d("jas", "下载基础数据checkDownloadtaCallBack：" + checkDownload);
        // Per-call state is reset before any request is issued, so markers from an earlier run do
        // not count towards this one.
        downloadProjectDataCallBacks.clear();
        downloadProjectDataRealSuccesss.clear();
        dealdownloadProjectDataCallBacks.clear();
        canDownLoadProjectDataCallBack = true;
        returnMsg = null;
        // The returned InterFaceManager is kept because phase two calls dealDownloadAllRooms on
        // this same object to store what it downloaded. Every request receives checkDownload.
        final InterFaceManager roomInterface = new PublicManager().IDOWNLOAD_ALL_ROOMS(new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject data, String md5) {
                downloadProjectDataRealSuccesss.add(2);
                LogUtils.d("Jas", "Room获取成功1");
                downloadProjectDataCallBacks.add(2);
            }

            @Override
            public void onFail(int errorCode, String msg) {
                // Error 12 counts as completion but not as fresh data. The room table therefore
                // stays out of the fresh-data list, and its database handler is skipped later.
                if (errorCode == 12) {
                    // 数据不需要下载
                    downloadProjectDataCallBacks.add(2);
                    LogUtils.d("Jas", "Room获取成功2");
                } else {
                    // 数据下载失败
                    LogUtils.d("Jas", "Room获取失败");
                    // Only the first failure among the five requests reaches the caller. Later
                    // failures find the flag already false and are dropped.
                    synchronized (canDownLoadProjectDataCallBack) {
                        if (canDownLoadProjectDataCallBack) {
                            callBack.onFail(errorCode, msg);
                            canDownLoadProjectDataCallBack = false;
                        }
                    }
                }
            }
        }, checkDownload);

        // Device request, marker 1. It is kept for dealDownloadAllDevice in phase two.
        final InterFaceManager deviceInterface = new PublicManager().IDOWNLOAD_ALL_DEVICE(new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject data, String md5) {
                downloadProjectDataRealSuccesss.add(1);
                LogUtils.d("Jas", "device获取成功1");
                downloadProjectDataCallBacks.add(1);
            }

            @Override
            public void onFail(int errorCode, String msg) {
                if (errorCode == 12) {
                    // 数据不需要下载
                    downloadProjectDataCallBacks.add(1);
                    LogUtils.d("Jas", "device获取成功2");
                } else {
                    // 数据下载失败
                    LogUtils.d("Jas", "device获取失败");
                    synchronized (canDownLoadProjectDataCallBack) {
                        if (canDownLoadProjectDataCallBack) {
                            callBack.onFail(errorCode, msg);
                            canDownLoadProjectDataCallBack = false;
                        }
                    }
                }
            }
        }, checkDownload);

        // Ifttt request, marker 3. It is kept for dealDownloadAllIfttts.
        final InterFaceManager iftttInterface = new PublicManager().IDOWNLOAD_ALL_IFTTTS(new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject data, String md5) {
                downloadProjectDataRealSuccesss.add(3);
                LogUtils.d("Jas", "ifttt表获取成功1");
                downloadProjectDataCallBacks.add(3);
            }

            @Override
            public void onFail(int errorCode, String msg) {
                if (errorCode == 12) {
                    // 数据不需要下载
                    downloadProjectDataCallBacks.add(3);
                    LogUtils.d("Jas", "ifttt表获取成功2");
                } else {
                    // 数据下载失败
                    LogUtils.d("Jas", "ifttt表获取失败");
                    synchronized (canDownLoadProjectDataCallBack) {
                        if (canDownLoadProjectDataCallBack) {
                            callBack.onFail(errorCode, msg);
                            canDownLoadProjectDataCallBack = false;
                        }
                    }
                }
            }
        }, checkDownload);

        // Device-ifttt relation request, marker 4. It is kept for dealDownloadAllDeviceIfttts.
        final InterFaceManager deviceIftttsInterface = new PublicManager().IDOWNLOAD_ALL_DEVICEIFTTTS(new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject data, String md5) {
                downloadProjectDataRealSuccesss.add(4);
                LogUtils.d("Jas", "iftttDevice关系表获取成功1");
                downloadProjectDataCallBacks.add(4);
            }

            @Override
            public void onFail(int errorCode, String msg) {
                if (errorCode == 12) {
                    // 数据不需要下载
                    downloadProjectDataCallBacks.add(4);
                    LogUtils.d("Jas", "iftttDevice关系表获取成功2");
                } else {
                    // 数据下载失败
                    LogUtils.d("Jas", "iftttDevice关系表获取失败");
                    synchronized (canDownLoadProjectDataCallBack) {
                        if (canDownLoadProjectDataCallBack) {
                            callBack.onFail(errorCode, msg);
                            canDownLoadProjectDataCallBack = false;
                        }
                    }
                }
            }
        }, checkDownload);

        // The manager request is not kept and adds only to the completion list. It counts towards
        // the five, but it never starts a database step and never raises the fresh-data count.
        new PublicManager().IGET_ALL_MANAGERS(new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject data, String md5) {
                downloadProjectDataCallBacks.add(5);
                LogUtils.d("Jas", "manager获取成功1");
            }

            @Override
            public void onFail(int errorCode, String msg) {
                if (errorCode == 12) {
                    // 数据不需要下载
                    downloadProjectDataCallBacks.add(5);
                    LogUtils.d("Jas", "manager获取成功2");
                } else {
                    // 数据下载失败
                    LogUtils.d("Jas", "manager获取失败");
                    synchronized (canDownLoadProjectDataCallBack) {
                        if (canDownLoadProjectDataCallBack) {
                            callBack.onFail(errorCode, msg);
                            canDownLoadProjectDataCallBack = false;
                        }
                    }
                }
            }
        }, checkDownload);

        LogUtils.d("jas", "下载基础数据canDownLoadProjectDataCallBack：" + canDownLoadProjectDataCallBack);
        // If a request has already failed by this point, the flag is false and no poller starts,
        // because the caller has already received onFail.
        if (canDownLoadProjectDataCallBack) {
            // Both polling phases measure from this one start time, so 20 seconds covers downloads
            // and database handling together. For example, if downloads take 15 s, the database
            // phase has about 5 s left before it reports 11.
            final long startTime = System.currentTimeMillis();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 2、检测是否所有的均回调过,20s超时
                    while (downloadProjectDataCallBacks.size() < 5
                            && canDownLoadProjectDataCallBack
                            && System.currentTimeMillis() - startTime < 20 * 1000) ;
                    // The loop ends on five markers, on a forwarded failure, or on timeout. When
                    // the flag is false, nothing is reported here because the failure already went
                    // out.
                    if (canDownLoadProjectDataCallBack) {
                        // Example: rooms and devices return fresh data, ifttt returns error 12,
                        // and device-ifttt and managers return fresh data. That gives five
                        // completion markers and four fresh-data markers, so success handling
                        // proceeds.
                        if (downloadProjectDataCallBacks.size() >= 5) {
                            LogUtils.d("Jas", "获取5个成功回调");
                            // 3、下载的所有接口均有成功回调
                            if (callBack != null) {
                                // A false checkDownload means the downloaded data is stored. A
                                // true value only decides whether anything is new.
                                if (!checkDownload) {
                                    // 4、处理下载的数据入库
                                    if (downloadProjectDataRealSuccesss.contains(2)) {
                                        // The handler's onFail is empty. A failed handler adds no
                                        // marker, so phase two waits out the remaining time and
                                        // reports 11.
                                        roomInterface.dealDownloadAllRooms(new IHttpCallBack() {
                                            @Override
                                            public void onSuccess(JSONObject data, String md5) {
                                                dealdownloadProjectDataCallBacks.add(2);
                                                LogUtils.d("Jas", "room数据库处理完成");
                                            }

                                            @Override
                                            public void onFail(int errorCode, String msg) {

                                            }
                                        });
                                    }
                                    if (downloadProjectDataRealSuccesss.contains(1)) {
                                        deviceInterface.dealDownloadAllDevice(new IHttpCallBack() {
                                            @Override
                                            public void onSuccess(JSONObject data, String md5) {
                                                dealdownloadProjectDataCallBacks.add(1);
                                                LogUtils.d("Jas", "device数据库处理完成");
                                            }

                                            @Override
                                            public void onFail(int errorCode, String msg) {

                                            }
                                        });
                                    }
                                    if (downloadProjectDataRealSuccesss.contains(3)) {
                                        iftttInterface.dealDownloadAllIfttts(new IHttpCallBack() {
                                            @Override
                                            public void onSuccess(JSONObject data, String md5) {
                                                dealdownloadProjectDataCallBacks.add(3);
                                                LogUtils.d("Jas", "ifttt数据库处理完成");
                                            }

                                            @Override
                                            public void onFail(int errorCode, String msg) {

                                            }
                                        });
                                    }
                                    if (downloadProjectDataRealSuccesss.contains(4)) {
                                        deviceIftttsInterface.dealDownloadAllDeviceIfttts(new IHttpCallBack() {
                                            @Override
                                            public void onSuccess(JSONObject data, String md5) {
                                                dealdownloadProjectDataCallBacks.add(4);
                                                LogUtils.d("Jas", "iftttDevice数据库处理完成");
                                            }

                                            @Override
                                            public void onFail(int errorCode, String msg) {

                                            }
                                        });
                                    }

                                    // A second thread waits for database handlers. Example: rooms
                                    // and devices are fresh while the two ifttt tables return 12,
                                    // so the fresh-data size is 2 and the loop waits for two
                                    // handler markers.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 检测是否所有的数据库处理均回调过,20s超时
                                            while (dealdownloadProjectDataCallBacks.size() < downloadProjectDataRealSuccesss.size()
                                                    && System.currentTimeMillis() - startTime < 20 * 1000) ;
                                            // When no table had fresh data, both sizes are 0, so
                                            // this passes at once and areas and devices are still
                                            // reinitialised.
                                            if (dealdownloadProjectDataCallBacks.size() >= downloadProjectDataRealSuccesss.size()) {
                                                LogUtils.d("Jas", "获取" + downloadProjectDataRealSuccesss.size() + "个数据库处理回调");
                                                //数据处理后：初始化区域和设备列表
                                                AreaManager.getInstance().init(new IMsgCallBack() {
                                                    @Override
                                                    public void onSuccess(int code, String msg, List<?> list) {
                                                        DeviceManager.getInstance().initBleList(new IMsgCallBack() {
                                                            @Override
                                                            public void onSuccess(int code, String msg, List<?> list) {
                                                                // The stored value under opcode_download_success
                                                                // records a completed sync before the consistency
                                                                // check and callback.
                                                                SPUtils.put("opcode_download_success", "success");
                                                                // getBleList(true) supplies the device list that
                                                                // AreaManager.checkData compares against the areas.
                                                                AreaManager.getInstance().checkData(DeviceManager.getInstance().getBleList(true));
                                                                try {
                                                                    // Pauses 500 ms before reporting success. An
                                                                    // interruption only prints the stack trace, and
                                                                    // success is still reported.
                                                                    Thread.sleep(500);
                                                                } catch (InterruptedException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                callBack.onSuccess(null, null);
                                                            }

                                                            @Override
                                                            public void onFail(int code, String msg, List<?> list) {


                                                            }


                                                        });

                                                    }

                                                    @Override
                                                    public void onFail(int code, String msg, List<?> list) {

                                                    }
                                                });
                                            } else {
                                                if (callBack != null) {
                                                    // Code 11 marks a database phase that did not finish
                                                    // within the shared 20 s budget.
                                                    callBack.onFail(11, null);
                                                }
                                            }
                                        }
                                    }).start();

                                } else {
                                    // Check mode counts only fresh-data markers, which can reach
                                    // at most four because the manager never adds one. Example:
                                    // three tables fresh and one returning 12 gives size 3, so the
                                    // result is onFail(-1). Four fresh tables give onSuccess.
                                    if (downloadProjectDataRealSuccesss.size() >= 4) {
                                        LogUtils.d("Jas", "数据需要下载");
                                        for (int i = 0; i < downloadProjectDataRealSuccesss.size(); i++) {
                                            LogUtils.d("Jas", "downloadProjectDataRealSuccesss[" + i + "] = " + downloadProjectDataRealSuccesss.get(i));
                                        }
                                        callBack.onSuccess(null, null);
                                    } else {
                                        LogUtils.d("Jas", "数据不需要下载");
                                        callBack.onFail(-1, null);
                                    }
                                }
                            }
                        } else {
                            // 5、超时未全部回调
                            if (callBack != null) {
                                // Code 11 again marks a timeout, here in the download phase.
                                callBack.onFail(11, null);
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * 恢复出厂设置
     *
     * @param device   设备实例
     * @param state    恢复类型
     * @param callBack 恢复出厂设置回调
     */
    public void restoreSingleDevice(final BaseControlDevice device, final int state, final IMsgCallBack callBack) {
        // 置顶GATTcallBack
        OPGATTAdapter.getInstance().setTopCallBack(getInstance().getCurrentTarget(), callBack);
        netType = 1;
        // The password comes from preferences under key newpwd, or an empty string if none is
        // stored. It is set before any connect or reset step.
        getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        // Scan state 1 fails with 903. Otherwise the connect state decides: 0 fails with 903, 1
        // resets at once, and any other value scans and connects first.
        if (OPScanAdapter.getInstance().getScanState() != 1) {
            //未处于扫描中
            if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTING) {
                if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) {
                    //直接恢复出厂设置
                    device.sendReset(state, callBack, true);
                } else {
                    //开启搜索
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> list) {
                            LogUtils.d("Jas", "beginScanAndConnect success  callBack = " + callBack.hashCode());
                            device.sendReset(state, callBack, true);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> list) {
                            LogUtils.d("Jas", "beginScanAndConnect fail  callBack = " + callBack.hashCode());
                            callBack.onFail(code, msg, list);
                        }
                    }, 10 * 1000, 3);
                }
            } else {
                // Connect state 0 ends the reset with code 903 and no scan attempt.
                callBack.onFail(903, null, null);
            }
        } else {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        }
    }

    /**
     * 下载基础数据：触发器、App强制升级信息、SKU信息
     */
    public void downLoadBasicData(final IHttpCallBack callBack) {
        // Clears the basic-data markers and rearms the one-failure flag before the three requests
        // start.
        downloadBasicDataCallBacks.clear();
        canDownloadBasicDatasCallBack = true;
        // Four merged SKU strings share the first value 512 and differ in the second. They are
        // passed to the trigger download.
        String[] skuList = new String[4];
        skuList[0] = SKUUtil.mergeClassSku((short) 512, (short) 769);
        skuList[1] = SKUUtil.mergeClassSku((short) 512, (short) 774);
        skuList[2] = SKUUtil.mergeClassSku((short) 512, (short) 775);
        skuList[3] = SKUUtil.mergeClassSku((short) 512, (short) 776);
        // Trigger request, marker 1. Error 12 counts as done, and any other error is forwarded
        // once if the flag still allows it.
        new InterFaceManager().downloadTrigger(skuList, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject data, String md5) {
                downloadBasicDataCallBacks.add(1);
            }

            @Override
            public void onFail(int errorCode, String msg) {
                if (errorCode == 12) {
                    // 数据不需要下载
                    downloadBasicDataCallBacks.add(1);
                } else {
                    // 数据下载失败
                    if (canDownloadBasicDatasCallBack) {
                        callBack.onFail(errorCode, msg);
                        canDownloadBasicDatasCallBack = false;
                    }
                }
            }
        });

        // Checks for a forced app update against PhoneUtil.getMainVersion(), marker 2.
        new InterFaceManager().checkAppMustUpdate(PhoneUtil.getMainVersion(), new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject data, String md5) {
                downloadBasicDataCallBacks.add(2);
            }

            @Override
            public void onFail(int errorCode, String msg) {
                if (errorCode == 12) {
                    // 数据不需要下载
                    downloadBasicDataCallBacks.add(2);
                } else {
                    // 数据下载失败
                    if (canDownloadBasicDatasCallBack) {
                        callBack.onFail(errorCode, msg);
                        canDownloadBasicDatasCallBack = false;
                    }
                }
            }
        });

        // SKU info request, marker 3.
        new InterFaceManager().downloadSkuInfo(new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject data, String md5) {
                downloadBasicDataCallBacks.add(3);
            }

            @Override
            public void onFail(int errorCode, String msg) {
                if (errorCode == 12) {
                    // 数据不需要下载
                    downloadBasicDataCallBacks.add(3);
                } else {
                    // 数据下载失败
                    if (canDownloadBasicDatasCallBack) {
                        callBack.onFail(errorCode, msg);
                        canDownloadBasicDatasCallBack = false;
                    }
                }
            }
        });

        // The 20 s budget starts after all three requests have been issued.
        final long startTime = System.currentTimeMillis();
        // A request that failed synchronously has already cleared the flag, so no poller starts.
        if (canDownloadBasicDatasCallBack) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 2、检测是否所有的均回调过,20s超时
                    while (downloadBasicDataCallBacks.size() < 3
                            && System.currentTimeMillis() - startTime <= 20 * 1000) ;
                    // The poller reports only when no failure was forwarded: success once three
                    // markers exist, code 11 on timeout.
                    if (canDownloadBasicDatasCallBack) {
                        if (downloadBasicDataCallBacks.size() >= 3) {
                            // 3、下载的所有接口均有成功回调
                            if (callBack != null) {
                                callBack.onSuccess(null, null);
                            }
                        } else {
                            // 5、超时未全部回调
                            if (callBack != null) {
                                callBack.onFail(11, null);
                            }
                        }
                    }
                }
            }).start();
        }

    }

    /**
     * 检查区域与设备数据是否一致：有区域时需有设备，无区域时不应有设备
     *
     * @return true 合法 false 不合法
     */
    private boolean isDeviceDataLeagal() {
        List<Room> areaList = AreaManager.getInstance().getAreaList();
        List<BaseControlDevice> bleList = DeviceManager.getInstance().getBleList(true);
        // A null or empty area list is consistent only when there are no devices. With at least
        // one area, it is consistent only when at least one device exists.
        if (areaList == null || areaList.size() <= 0) {
            return bleList.size() <= 0;
        }
        return bleList.size() > 0;
    }

    /*
     * Uploads the local project data to the server and handles user actions that go over the Bluetooth
     * link. updateAllDatas starts four uploads at once (devices, rooms, IFTTT rules, device IFTTT
     * links). Each success adds an entry to a shared list, while a checker thread waits until that
     * list holds four entries, a failure is flagged, or 20 seconds pass. The shared fields
     * canUpdateAllDatasCallBack, curUpdateCallBackHashCode and returnMsg decide which single outcome
     * reaches the caller. The three control methods share one gate: register the caller as top
     * callback, set the target, and then act on the scan and connection state.
     */
    /**
     * Keeps per-instance state for one upload batch at a time, so a second updateAllDatas call
     * overwrites the first batch's fields.
     */





    /**
     * Uploads all devices, rooms, IFTTT rules and device IFTTT links to the server.
     * Once all four uploads have reported success, the server DB version is synced,
     * the areas and the device list are reloaded and the callback gets its success.
     * @param callBack callBack
     */
    public void updateAllDatas(final IHttpCallBack callBack){
        // Stored before validation, so a rejected call still becomes the current batch for hash
        // checks.
        curUpdateCallBackHashCode = callBack.hashCode();
        LogUtils.d("Jas","\u4e0a\u4f20\u8f93\u5165\u56de\u8c03\u5bf9\u8c61\uff1a"+callBack.hashCode());
        // Invalid device data is rejected with 915 before any upload starts or any batch state is
        // reset.
        if (!isDeviceDataLeagal()) {
            callBack.onFail(915,null);
            LogUtils.d("Jas","\u6570\u636e\u9519\u8bef\uff1a");
            return;
        }
        // All three fields are reset before the uploads start because their callbacks may write to
        // them at any time afterwards.
        canUpdateAllDatasCallBack = true;
        uploadProjectDataCallBacks.clear();
        returnMsg = null;
        new PublicManager().IUPDATE_ALL_DEVICES(new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject, String msg) {
                addToUploadProjectDataList(1);
            }

            @Override
            public void onFail(int code, String msg) {
                // Code 12 is counted as a success for this upload; code 303 only records the
                // message and lets the checker report it; any other code is a hard failure.
                if(code == 12) {
                    addToUploadProjectDataList(1);
                }else if(code == 303) {
                    returnMsg = msg;
                }else {
                    // The lock and the flag test together let only the first hard failure among
                    // the four uploads reach the caller.
                    synchronized (canUpdateAllDatasCallBack) {
                        // A failure from an older batch returns here because a newer call has
                        // replaced curUpdateCallBackHashCode.
                        if(callBack.hashCode() != curUpdateCallBackHashCode){return;}
                        if (canUpdateAllDatasCallBack) {
                            // Cleared before the 5 s sleep so the checker thread leaves its loop
                            // and sends nothing itself.
                            canUpdateAllDatasCallBack = false;
                            LogUtils.d("Jas","\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c611\uff1a"+callBack.hashCode());
                            try {
                                // The failure is passed on only after 5 seconds, and the lock is
                                // held during the wait, so other failing uploads in this batch
                                // block here and then find the flag already false.
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (callBack != null) {
                                LogUtils.d("Jas","\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c611\uff1a"+"sleep 5s"+callBack.hashCode());
                                callBack.onFail(code, msg);
                            } else {
                                LogUtils.d("sunshine", "\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c611\uff1a"+"sleep 5s callBack = null");
                            }
                        }
                    }
                }
            }
        });
        // Same handling as the devices upload, except that code 303 is treated as a hard failure
        // here and is not stored in returnMsg.
        new PublicManager().IUPDATE_ALL_ROOMS(new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject, String msg) {
                addToUploadProjectDataList(2);
            }

            @Override
            public void onFail(int code, String msg) {
                if(code == 12) {
                    addToUploadProjectDataList(2);
                }else {
                    synchronized (canUpdateAllDatasCallBack) {
                        if(callBack.hashCode() != curUpdateCallBackHashCode){return;}
                        if (canUpdateAllDatasCallBack) {
                            canUpdateAllDatasCallBack = false;
                            LogUtils.d("Jas","\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c612\uff1a"+callBack.hashCode());
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (callBack != null) {
                                LogUtils.d("sunshine", "\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c612\uff1a" + "sleep 5s" + callBack.hashCode());
                                callBack.onFail(code, msg);
                            } else {
                                LogUtils.d("sunshine", "\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c612\uff1a" + "sleep 5s  callBack = null");
                            }
                        }
                    }
                }
            }
        });

        // IFTTT rule upload; code 12 counts as success, and any other failure code goes through
        // the shared report-once path.
        new PublicManager().IUPDATE_ALL_IFTTTS(new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject, String msg) {
                addToUploadProjectDataList(3);
            }

            @Override
            public void onFail(int code, String msg) {
                if(code == 12) {
                    addToUploadProjectDataList(3);
                }else {
                    synchronized (canUpdateAllDatasCallBack) {
                        if (callBack.hashCode() != curUpdateCallBackHashCode) {
                            return;
                        }
                        if (canUpdateAllDatasCallBack) {
                            canUpdateAllDatasCallBack = false;
                            LogUtils.d("Jas", "\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c613\uff1a" + callBack.hashCode());
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (callBack != null) {
                                LogUtils.d("sunshine", "\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c613\uff1a" + "sleep 5s" + callBack.hashCode());
                                callBack.onFail(code, msg);
                            } else {
                                LogUtils.d("sunshine", "\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c613\uff1a" + "sleep 5s  callBack = null");
                            }
                        }
                    }
                }
            }
        });

        // Device IFTTT link upload, handled like the IFTTT rule upload with type 4.
        new PublicManager().IUPDATE_ALL_DEVICESIFTTTS(new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject, String msg) {
                addToUploadProjectDataList(4);
            }

            @Override
            public void onFail(int code, String msg) {
                if(code == 12) {
                    addToUploadProjectDataList(4);
                }else {
                    synchronized (canUpdateAllDatasCallBack) {
                        if (callBack.hashCode() != curUpdateCallBackHashCode) {
                            return;
                        }
                        if (canUpdateAllDatasCallBack) {
                            canUpdateAllDatasCallBack = false;
                            LogUtils.d("Jas", "\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c614\uff1a" + callBack.hashCode());
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (callBack != null) {
                                LogUtils.d("sunshine", "\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c614\uff1a" + "sleep 5s" + callBack.hashCode());
                                callBack.onFail(code, msg);
                            } else {
                                LogUtils.d("sunshine", "\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c614\uff1a" + "sleep 5s  callBack = null");
                            }
                        }
                    }
                }
            }
        });

        // Start of the 20 second window that the checker thread allows for all four uploads.
        final long startTime = System.currentTimeMillis();
        // If a hard failure has already cleared the flag during the calls above, no checker thread
        // is started.
        if(canUpdateAllDatasCallBack){
            LogUtils.d("Jas","\u542f\u52a8\u68c0\u67e5\u7ebf\u7a0b\uff0ccanUpdateAllDatasCallBack = "+canUpdateAllDatasCallBack);
            // The thread spins without sleeping until one of its exit conditions holds: four
            // entries, a hard failure clearing the flag, 20 s elapsed, or returnMsg set.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // wait until all four uploads report back, one fails, or 20 s pass
                    while(uploadProjectDataCallBacks.size()<4&&canUpdateAllDatasCallBack&&(System.currentTimeMillis()-startTime<=(20*1000))&&returnMsg == null){

                    }
                    // A hard failure that cleared the flag while the thread was waiting is
                    // reported by its own handler, so this thread then ends silently.
                    if(canUpdateAllDatasCallBack){
                        // Example: the devices, IFTTT and device-link uploads succeed and rooms
                        // fails with code 12, giving entries [1, 3, 4, 2]; the size is 4, so the
                        // success path runs.
                        if(uploadProjectDataCallBacks.size() >= 4){
                            LogUtils.d("Jas","\u6210\u529f\u56de\u8c034\u4e2a");
                            for (int i=0;i<uploadProjectDataCallBacks.size();i++){
                                LogUtils.d("Jas","s uploadProjectDataCallBacks: "+uploadProjectDataCallBacks.get(i));
                            }
                            if(callBack != null){
                                LogUtils.d("Jas","\u521d\u59cb\u5316\u6570\u636e");
                                LogUtils.d("sunshine","\u521d\u59cb\u5316\u6570\u636e");
                                 // Once all uploads have been accepted, the server DB version is
                                 // set to the client version, before local data is reloaded.
                                 VersionManager.getInstance().setServerDeviceDbVersion(VersionManager.getInstance().getClientDeviceDbVersion());
                                // The caller's success comes only from the innermost onSuccess,
                                // after the area init and then the device list init have both
                                // succeeded.
                                AreaManager.getInstance().init(new IMsgCallBack() {
                                    @Override
                                    public void onSuccess(int msgType, String op, List<?> areas) {
                                        LogUtils.d("Jas","\u533a\u57df\u521d\u59cb\u5316\u6210\u529f");
                                        DeviceManager.getInstance().initBleList(new IMsgCallBack() {
                                            @Override
                                            public void onSuccess(int msgType, String msg, List<?> devices) {
                                                LogUtils.d("Jas","\u6570\u636e\u521d\u59cb\u5316\u6210\u529f");
                                                callBack.onSuccess(null,null);
                                                LogUtils.d("Jas","\u4e0a\u4f20\u6700\u7ec8\u56de\u8c03\u5bf9\u8c61\uff1a"+callBack.hashCode());
                                                // Cleared only after success is delivered, which
                                                // ends this batch.
                                                canUpdateAllDatasCallBack = false;
                                            }

                                            @Override
                                            public void onFail(int msgType, String op, List<?> devices) {

                                            }
                                        });

                                    }

                                    @Override
                                    public void onFail(int msgType, String op, List<?> devices) {

                                    }
                                });
                            }else{
                                LogUtils.d("Jas","\u56de\u8c03\u4e3a\u7a7a");
                            }
                        }else{
                            // Reached on timeout or after a 303. Example: only [1, 3] arrive
                            // within 20 s with returnMsg null, giving onFail(11, null); if devices
                            // returned 303 with message m, the result is onFail(303, m).
                            for (int i=0;i<uploadProjectDataCallBacks.size();i++){
                                LogUtils.d("Jas","uploadProjectDataCallBacks: "+uploadProjectDataCallBacks.get(i));
                            }
                            if(callBack != null){
                                if(returnMsg == null) {
                                    callBack.onFail(11, null);
                                    canUpdateAllDatasCallBack = false;
                                    LogUtils.d("Jas","\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c615\uff1a"+callBack.hashCode());
                                }else {
                                    callBack.onFail(303, returnMsg);
                                    canUpdateAllDatasCallBack = false;
                                    LogUtils.d("Jas","\u4e0a\u4f20\u5931\u8d25\u56de\u8c03\u5bf9\u8c616\uff1a"+callBack.hashCode());
                                }
                            }
                        }
                    }
                }
            }).start();
        }else{
            LogUtils.d("Jas","\u4e0d\u542f\u52a8\u68c0\u67e5\u7ebf\u7a0b\uff0ccanUpdateAllDatasCallBack = "+canUpdateAllDatasCallBack);
        }
    }

    /**
     * Records that one of the four uploads has finished.
     * @param type 1: devices, 2: rooms, 3: ifttts, 4: device ifttts
     */
    private void addToUploadProjectDataList(int type){
        // The four upload callbacks may add from different threads, so each add takes a lock on
        // the class object.
        synchronized (BusinessManager.class) {
            uploadProjectDataCallBacks.add(type);
        }
    }


    /**
     * Whether the button is bound to a scene rule. A panel button that is only bound to
     * the default group gets its default name and rule id back.
     * @param button button
     * @return true if the button is bound to a scene rule
     */
    public boolean isButtonHasSetScene(Button button){
        // Reports true if any stored device IFTTT entry for this button has a non-zero rule
        // instance id; otherwise it may reset a panel button before returning false.
        LogUtils.d("Jas","\u6309\u952egpNo\uff1a"+button.getGpNo()+" msgtype:"+button.getMsgType()+" content:"+button.getContent());
        // Taken from the DeviceManager's current device; only a Panel triggers the name and rule
        // reset below.
        BaseControlDevice baseControlDevice = DeviceManager.getInstance().getCurrentDevice();
        List<DeviceIfttt> deviceIftttList = DataBaseUtil.getBaseControlDeviceIftttByButton(button);
        if(deviceIftttList != null && deviceIftttList.size()>0){
            for(int i=0;i<deviceIftttList.size();i++){
                // The first entry with a rule id other than 0 ends the search; entries whose id is
                // 0 are treated as the default group only.
                if(deviceIftttList.get(i).getRuleInstID() != 0){
                    LogUtils.d("Jas","\u7ed1\u5b9a\u4e86\u573a\u666f\u7ec4 "+new Gson().toJson(deviceIftttList));
                    return true;
                }
            }
            LogUtils.d("Jas","\u53ea\u6709\u7ed1\u5b9a\u9ed8\u8ba4\u7ec4");

            // With only default-group entries, a panel button whose name differs from its default
            // name is renamed back to the default.
            if (baseControlDevice instanceof Panel) {
                LogUtils.d("Jas","\u8bbe\u5907\u662f\u9762\u677f");
                // The comparison ignores case, so "Scene" against a default of "scene" counts as
                // unchanged and is not reset.
                if(!button.getName().equalsIgnoreCase(button.getDefaultName())){
                    LogUtils.d("Jas","\u540d\u5b57\u548c\u9ed8\u8ba4\u540d\u79f0\u4e0d\u4e00\u6837");
                    Panel panel = (Panel)baseControlDevice;
                    button.REFRESH_NAME(panel, button.getDefaultName(), null);

                    // Only ButtonCanEnable buttons also have their rule id set back to 0 on the
                    // panel.
                    if(button instanceof ButtonCanEnable) {
                        ((ButtonCanEnable)button).refreshRuleId(panel, 0);
                    }
                }
            }
            return false;
        }else{
            // With no IFTTT entries at all, the same panel reset runs as in the default-group-only
            // case, and the result is false.
            LogUtils.d("Jas","\u6ca1\u6709\u7ed1\u5b9aifttt");
            if (baseControlDevice instanceof Panel) {
                LogUtils.d("Jas","\u8bbe\u5907\u662f\u9762\u677f");
                if(!button.getName().equalsIgnoreCase(button.getDefaultName())){
                    LogUtils.d("Jas","\u540d\u5b57\u548c\u9ed8\u8ba4\u540d\u79f0\u4e0d\u4e00\u6837");
                    Panel panel = (Panel)baseControlDevice;
                    button.REFRESH_NAME(panel, button.getDefaultName(), null);

                    if(button instanceof ButtonCanEnable) {
                        ((ButtonCanEnable)button).refreshRuleId(panel, 0);
                    }
                }
            }
            return false;
        }
    }


    /**
     * Logs the user out: clears local project data and settings and drops the Bluetooth connection.
     */
    public void logOut(){
        // Each store is emptied and then its manager is re-initialised without a callback, so the
        // in-memory lists are rebuilt from the now-empty data.
        DataBaseUtil.deleteAllDevices(true);
        DeviceManager.getInstance().initBleList(null);
        DataBaseUtil.deleteAllRooms();
        AreaManager.getInstance().init(null);
        // The project code, download marker and stored password are blanked; "newpwd" is the same
        // key the control methods below read before they connect.
        SPUtils.put("opcode", "");
        SPUtils.put("opcode_download_success", "");
        SPUtils.put("newpwd", "");

        // Projects and user info are deleted, then the session values oppid, token, user_type and
        // now_share are reset.
        DataBaseUtil.deleteAllProjects();
        ProjectManager.getInstance().init();
        DataBaseUtil.deleteUserInfo();
        SPUtils.put("oppid","");
        SPUtils.put("token","");
        SPUtils.put("user_type",0);
        SPUtils.put("now_share","");
        // Version state is re-initialised after the data it tracks has been deleted.
        VersionManager.getInstance().init();
        // A disconnect is requested only when the connect state is 1, after the connect state type
        // is set to 2.
        if(OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED){
            OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
            OPGATTAdapter.getInstance().disConnect();
        }
    }


    /**
     * Group dimming by one step
     * @param groupNo group number
     * @param up true to step up, false to step down
     * @param callBack callBack
     */
    public void groupDeviceDimStep(int groupNo, final boolean up, final IMsgCallBack callBack){
        // The caller's callback is registered under TARGET_DIM_STEP and the current target is set to it before
        // any connection step, and the value stored under "newpwd" (empty string if absent) is
        // passed to setPsd.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_DIM_STEP,callBack);
        netType = 1;
        getInstance().setCurrentTarget(TARGET_DIM_STEP);
        getInstance().setPsd((String) SPUtils.get("newpwd",""));
        // Scan state 1 or connect state 0 gives onFail(903); connect state 1 sends the step at
        // once; any other connect state scans and connects first, then sends.
        if(OPScanAdapter.getInstance().getScanState() != 1){
            if(OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTING) {
                if(OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTED){
                    // The step is sent only after beginScanAndConnect succeeds; a connect failure
                    // passes the callback's values through unchanged.
                    OPScanAdapter.getInstance().beginScanAndConnect(true,new IMsgCallBack() {
                        @Override
                        public void onSuccess(int msgType, String op, List<?> devices) {
                            if(up) {
                                // The second argument selects the direction: 0 when up is true, 1
                                // when it is false; the other arguments are the same in both
                                // cases.
                                DeviceManager.getInstance().getConnectDevice().allGroupBrightStep(groupNo, 0, 50,20,1);
                            } else {
                                DeviceManager.getInstance().getConnectDevice().allGroupBrightStep(groupNo, 1,  50,20,1);
                            }
                            callBack.onSuccess(msgType,op,devices);
                        }

                        @Override
                        public void onFail(int msgType,String op, List<?> devices) {
                            callBack.onFail(msgType,op,devices);
                        }
                    },10000, 3);
                }else{
                    if(up) {
                        DeviceManager.getInstance().getConnectDevice().allGroupBrightStep(groupNo, 0, 50,20,1);
                    } else {
                        DeviceManager.getInstance().getConnectDevice().allGroupBrightStep(groupNo, 1, 50,20,1);
                    }
                    // 200 is reported right after the step is sent, without waiting for any reply
                    // from the devices.
                    callBack.onSuccess(200,null,null);
                }
            }else {
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            }
        }else {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        }
    }


    /**
     * Panel button click
     * @param button button
     * @param callBack callBack
     */
    public void panelButtonClick(final Button button,  final IMsgCallBack callBack){
        // Uses the same gate as groupDeviceDimStep, with 21 as both the top-callback key and the
        // current target.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_PANEL_BUTTON_CLICK,callBack);
        netType = 1;
        getInstance().setCurrentTarget(TARGET_PANEL_BUTTON_CLICK);
        getInstance().setPsd((String) SPUtils.get("newpwd",""));
        if(OPScanAdapter.getInstance().getScanState() != 1){
            if(OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTING) {
                if(OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTED){
                    OPScanAdapter.getInstance().beginScanAndConnect(true,new IMsgCallBack() {
                        @Override
                        public void onSuccess(int msgType, String op, List<?> devices) {
                            // The click is sent only after the connection succeeds, and success is
                            // then passed on with the values from the connect callback.
                            button.BUTTON_CLICK();
                            callBack.onSuccess(msgType,op,devices);
                        }

                        @Override
                        public void onFail(int msgType,String op, List<?> devices) {
                            callBack.onFail(msgType,op,devices);
                        }
                    },10000, 3);
                }else{
                    button.BUTTON_CLICK();
                    // On a link that is already connected, success is reported as 200 right after
                    // the click is sent.
                    callBack.onSuccess(200,null,null);
                }
            }else {
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            }
        }else {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        }
    }


    /**
     * Set the motion sensor delay off time.
     * @param sensor motion sensor to configure
     * @param delayTime delay time
     * @param callBack  callBack
     */
    public void setPirSensorDelayTime(final SensorMotionDaylight sensor, final int delayTime,  final IMsgCallBack callBack){
        // Uses the same gate as the other control methods, with 22 as the key and target; unlike
        // them, success waits for the sensor's own reply.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_SET_PIR_PARAM,callBack);
        netType = 1;
        getInstance().setCurrentTarget(TARGET_SET_PIR_PARAM);
        getInstance().setPsd((String) SPUtils.get("newpwd",""));
        if(OPScanAdapter.getInstance().getScanState() != 1){
            if(OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTING) {
                if(OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTED){
                    OPScanAdapter.getInstance().beginScanAndConnect(true,new IMsgCallBack() {
                        @Override
                        public void onSuccess(int msgType, String op, List<?> devices) {
                            // The delay is sent with 0 as the first argument; the sensor's reply
                            // is passed through on success, while any failure from it becomes
                            // onFail(901, null, null).
                            sensor.sendPirSensorDelayTime(0, delayTime, new IMsgCallBack() {
                                @Override
                                public void onSuccess(int msgType, String op, List<?> devices) {
                                    callBack.onSuccess(msgType,op,devices);
                                }

                                @Override
                                public void onFail(int msgType, String op, List<?> devices) {
                                    callBack.onFail(901, null, null);
                                }
                            });
                        }

                        @Override
                        public void onFail(int msgType,String op, List<?>devices) {
                            // A failed scan-and-connect is passed through unchanged, so the caller
                            // can tell it apart from a failed send, which gives 901.
                            callBack.onFail(msgType,op,devices);
                        }
                    },10000, 3);
                }else{
                    // On a connection that already exists, the sensor call is made directly, with
                    // the same mapping of success and of failure to 901.
                    sensor.sendPirSensorDelayTime(0, delayTime, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int msgType, String op, List<?> devices) {
                            callBack.onSuccess(msgType,op,devices);
                        }

                        @Override
                        public void onFail(int msgType, String op, List<?> devices) {
                            callBack.onFail(901, null, null);
                        }
                    });
                }
            }else {
                // Connect state 0 fails with 903 here, and a null callback gets no report.
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            }
        }else {
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        }
    }


    /*
     * Runs device jobs over the current BLE connection: notify-all, notify-one, add or remove devices
     * in a group, read a sensor's delay time, and delete IFTTT rules. Every entry point starts the
     * same way. It registers the caller's callback with OPGATTAdapter under a target code, sets that
     * code as the current target, and loads the password saved under "newpwd". It fails with 903 while
     * a scan is running or the connect state is 0. If the state is anything other than 1, it scans and
     * connects first and runs the job inside that connect callback. List jobs send to one device at a
     * time, start each send from the previous send's callback, and broadcast "progress_detail" step
     * text; because the index and failure fields are instance state, only one list job can be in
     * flight at a time.
     */






    /**
     * The target is set to 23 only when isUserOperation is true, so the delayed 200 fires for a
     * background call only if something else has left the target at 23. On the reconnect path the
     * caller gets the connect callback's code and data instead of a delayed 200.
     */
    public void allDeviceNotify(final IMsgCallBack callBack, final boolean isUserOperation){
        if (null != callBack){
            OPGATTAdapter.getInstance().setTopCallBack(TARGET_DEVICE_NOTIFY,callBack);
        }
        netType = 1;
        if (isUserOperation){
            getInstance().setCurrentTarget(TARGET_DEVICE_NOTIFY);
        }
        // Read again on every call, so a changed stored password applies to the next job; an empty
        // string is used when none is stored.
        getInstance().setPsd((String) SPUtils.get("newpwd",""));
        // The scan state is checked before the connect state, so a running scan fails with 903
        // even when a link is already up.
        if (OPScanAdapter.getInstance().getScanState() == 1){
            if (null != callBack){
                callBack.onFail(903,null,null);
            }
            return;
        }
        if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING){
            if (null != callBack){
                callBack.onFail(903,null,null);
            }
            return;
        }
        // Any state other than 0 and 1 leads here: connect first and finish the notify in the
        // callback, then return so the connected-path code below does not also run.
        if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTED){
            OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> successdata) {
                    // A successful connect can still leave no connected device, so this reports
                    // 903 instead of dereferencing null.
                    if (null == DeviceManager.getInstance().getConnectDevice()){
                        if (null != callBack){
                            callBack.onFail(903,null,null);
                        }
                        return;
                    }
                    // The notify goes through the connected device, not through any device passed
                    // by the caller.
                    DeviceManager.getInstance().getConnectDevice().allDeviceNotify();
                    if (null != callBack){
                        callBack.onSuccess(code,msg,successdata);
                    }
                }

                @Override
                public void onFail(int code, String msg, List<?> faildata) {
                    if (null != callBack){
                        callBack.onFail(code, msg, faildata);
                    }
                }
            }, 10000, 3);

            return;
        }
        // Connected path: the same null guard as in the reconnect callback.
        if (null == DeviceManager.getInstance().getConnectDevice()){
            if (null != callBack){
                callBack.onFail(903,null,null);
            }
            return;
        }
        DeviceManager.getInstance().getConnectDevice().allDeviceNotify();
        // report success after a fixed wait if the notify target is still current
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A 20-second fixed wait on a new thread. An interrupt only prints the stack
                    // trace and falls through to the target check.
                    Thread.sleep(20000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // If another entry point changed the target during the wait (for example
                // addRemoveDevices set it to 24), no success is reported for this notify.
                if (getInstance().getCurrentTarget() == TARGET_DEVICE_NOTIFY){
                    if (null != callBack){
                        callBack.onSuccess(200,null,null);
                    }
                }
            }
        }).start();

    }

    /**
     * Works like allDeviceNotify, but always sets target 23 and sends SEND_BEGIN_NOTIFY to the
     * given device. The connected device is only checked for null, so device must be non-null.
     */
    public void singleDeviceNotify(final BaseControlDevice device,final IMsgCallBack callBack){
        if (null != callBack){
            OPGATTAdapter.getInstance().setTopCallBack(TARGET_DEVICE_NOTIFY,callBack);
        }
        netType = 1;
        getInstance().setCurrentTarget(TARGET_DEVICE_NOTIFY);
        getInstance().setPsd((String) SPUtils.get("newpwd",""));
        if (OPScanAdapter.getInstance().getScanState() == 1){
            if (null != callBack){
                callBack.onFail(903,null,null);
            }
            return;
        }
        if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING){
            if (null != callBack){
                callBack.onFail(903,null,null);
            }
            return;
        }
        if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTED){
            OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> successdata) {
                    if (null == DeviceManager.getInstance().getConnectDevice()){
                        if (null != callBack){
                            callBack.onFail(903,null,null);
                        }
                        return;
                    }
                    // The begin-notify goes to the caller's device once the link exists; success
                    // is reported right away with the connect callback's values.
                    device.SEND_BEGIN_NOTIFY();
                    if (null != callBack){
                        callBack.onSuccess(code,msg,successdata);
                    }
                }

                @Override
                public void onFail(int code, String msg, List<?> faildata) {
                    if (null != callBack){
                        callBack.onFail(code,msg,faildata);
                    }
                }
            }, 10000, 3);

            return;
        }
        if (null == DeviceManager.getInstance().getConnectDevice()){
            if (null != callBack){
                callBack.onFail(903,null,null);
            }
            return;
        }
        // Connected path: send now; the background thread below reports 200 after 20 seconds if
        // target 23 is still current.
        device.SEND_BEGIN_NOTIFY();
        // report success after a fixed wait if the notify target is still current
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(20000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (getInstance().getCurrentTarget() == TARGET_DEVICE_NOTIFY){
                    if (null != callBack){
                        callBack.onSuccess(200,null,null);
                    }
                }
            }
        }).start();
    }

    /**
     * Adds or removes each device in gpNo through addDelGroup, one after another. Failures are
     * collected, not aborted on, and the target is reset to -1 on every exit. callBack is invoked
     * without a null check in several branches, so callers must pass one.
     */
    public void addRemoveDevices(final List<BaseControlDevice> devices, final int gpNo , final boolean join , final IMsgCallBack callBack){
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_GROUP_JOIN_REMOVE_DEVICES,callBack);
        netType = 1;
        getInstance().setCurrentTarget(TARGET_GROUP_JOIN_REMOVE_DEVICES);
        getInstance().setPsd((String) SPUtils.get("newpwd",""));
        if (OPScanAdapter.getInstance().getScanState() == 1){
            // Unlike the notify methods, this job clears the current target on every early
            // failure.
            setCurrentTarget(TARGET_NONE);
            if (null != callBack){
                callBack.onFail(903,null,null);
            }
            return;
        }

        if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING){
            setCurrentTarget(TARGET_NONE);
            if (null != callBack){
                callBack.onFail(903,null,null);
            }
            return;
        }
        if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTED){
            OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> successdata) {
                    if (null == DeviceManager.getInstance().getConnectDevice()){
                        setCurrentTarget(TARGET_NONE);
                        if (null != callBack){
                            callBack.onFail(903,null,null);
                        }
                        return;
                    }
                    // The counter and failure list are reset only after the link is confirmed,
                    // because the chained callbacks read these fields later.
                    nowOneByOneNum = 0;
                    failDealDevices = new ArrayList<>();
                    Intent intent = new Intent("progress_detail");
                    // The step text is R.string.step formatted with a 1-based step and the total,
                    // e.g. step 1 of 3 for three devices. It is broadcast even for an empty list
                    // (step 1 of 0) before the size check.
                    intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step),nowOneByOneNum + 1 , devices.size()));
                    BroadCastManager.getInstance().sendBroadCast(intent);
                    LogUtils.d("Jas", "all (step " + (nowOneByOneNum + 1) + " of " + devices.size() + ")");
                    if (devices.size() != 0){
                        // Only the first device is sent here; each later one starts from this same
                        // callback object once the previous answer arrives.
                        addDelGroup(devices.get(nowOneByOneNum), join, gpNo, 0, new IMsgCallBack() {
                            @Override
                            public void onSuccess(int code, String msg, List<?> successdata) {
                                setNextDevice();
                            }

                            @Override
                            public void onFail(int code, String msg, List<?> faildata) {
                                // The failed device is recorded before setNextDevice advances
                                // nowOneByOneNum, so the index still points at it.
                                failDealDevices.add(devices.get(nowOneByOneNum));
                                setNextDevice();
                            }

                            // Advances to the next device or finishes. For devices [a, b, c] where
                            // only b fails, it broadcasts steps 1, 2 and 3 of 3 and then calls
                            // onFail(901) with [b].
                            private void setNextDevice(){
                                nowOneByOneNum ++ ;
                                if (nowOneByOneNum < devices.size()){
                                    Intent intent = new Intent("progress_detail");
                                    intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step),nowOneByOneNum + 1 , devices.size()));
                                    BroadCastManager.getInstance().sendBroadCast(intent);
                                    LogUtils.d("Jas", "all (step " + (nowOneByOneNum + 1) + " of " + devices.size() + ")");
                                    // Passing this reuses the callback, keeping the shared index
                                    // and failure list in one chain.
                                    addDelGroup(devices.get(nowOneByOneNum), join,gpNo, 0, this);
                                }else{
                                    // Any failure turns the whole run into 901, carrying only the
                                    // failed devices; otherwise the full input list comes back
                                    // with 200.
                                    if (failDealDevices.size() != 0){
                                        LogUtils.d("Jas", failDealDevices.size() + "个设备添加/移除到房间失败");
                                        setCurrentTarget(TARGET_NONE);
                                        callBack.onFail(901,null,failDealDevices);
                                    }else{
                                        LogUtils.d("Jas", "添加/移除" + devices.size() + "个设备到房间成功");
                                        setCurrentTarget(TARGET_NONE);
                                        callBack.onSuccess(200,null,devices);
                                    }
                                }
                            }
                        });
                    }else{
                        // An empty list succeeds at once with the same empty list.
                        setCurrentTarget(TARGET_NONE);
                        callBack.onSuccess(200,null,devices);
                    }
                }

                @Override
                public void onFail(int code, String msg, List<?> faildata) {
                    setCurrentTarget(TARGET_NONE);
                    if (null != callBack){
                        callBack.onFail(code, msg, faildata);
                    }
                }
            }, 10000, 3);

            return;
        }
        // Connected path: the same steps as the reconnect callback above, run right away.
        if (null == DeviceManager.getInstance().getConnectDevice()){
            setCurrentTarget(TARGET_NONE);
            callBack.onFail(903,null,null);
            return;
        }
        // Reset here as in the reconnect callback; starting a second run before the first finishes
        // would share these fields.
        nowOneByOneNum = 0;
        failDealDevices = new ArrayList<>();
        Intent intent = new Intent("progress_detail");
        intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step),nowOneByOneNum + 1 , devices.size()));
        BroadCastManager.getInstance().sendBroadCast(intent);
        LogUtils.d("Jas", "all (step " + (nowOneByOneNum + 1) + " of " + devices.size() + ")");
        if (devices.size() != 0){
            addDelGroup(devices.get(nowOneByOneNum), join,gpNo, 0,new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> successdata) {
                    setNextDevice();
                }

                @Override
                public void onFail(int code, String msg, List<?> faildata) {
                    // Recorded by the current index before setNextDevice moves on.
                    failDealDevices.add(devices.get(nowOneByOneNum));
                    setNextDevice();
                }

                // Same stepping and finishing logic as setNextDevice in the reconnect callback.
                private void setNextDevice(){
                    nowOneByOneNum ++ ;
                    if (nowOneByOneNum < devices.size()){
                        Intent intent = new Intent("progress_detail");
                        intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step),nowOneByOneNum + 1 , devices.size()));
                        BroadCastManager.getInstance().sendBroadCast(intent);
                        LogUtils.d("Jas", "all (step " + (nowOneByOneNum + 1) + " of " + devices.size() + ")");
                        addDelGroup(devices.get(nowOneByOneNum), join,gpNo, 0, this);
                    }else{
                        if (failDealDevices.size() != 0){
                            LogUtils.d("Jas", failDealDevices.size() + "个设备添加/移除到房间失败");
                            setCurrentTarget(TARGET_NONE);
                            callBack.onFail(901,null,failDealDevices);
                        }else{
                            LogUtils.d("Jas", "添加/移除" + devices.size() + "个设备到房间成功");
                            setCurrentTarget(TARGET_NONE);
                            callBack.onSuccess(200,null,devices);
                        }
                    }
                }
            });

        }else{
            setCurrentTarget(TARGET_NONE);
            callBack.onSuccess(200,null,devices);
        }
    }


    /**
     * Asks the sensor for its delay time under target 25 and passes the sensor's success result
     * through unchanged. Any read failure becomes 901 with no message or data.
     */
    public void readSensorDelayTime(final SensorMotionDaylight sensor,final IMsgCallBack callBack){

        OPGATTAdapter.getInstance().setTopCallBack(TARGET_READ_SENSOR_DELAY_TIME,callBack);
        netType = 1;
        getInstance().setCurrentTarget(TARGET_READ_SENSOR_DELAY_TIME);
        getInstance().setPsd((String) SPUtils.get("newpwd",""));
        if (OPScanAdapter.getInstance().getScanState() == 1){
            if (null != callBack){
                callBack.onFail(903,null,null);
            }
            return;
        }
        if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING){
            if (null != callBack){
                callBack.onFail(903,null,null);
            }
            return;
        }
        if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTED){
            OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> successdata) {
                    // On the reconnect path the read is sent right after the connect succeeds.
                    sensor.sendReadDelayTime(new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> successdata) {
                            callBack.onSuccess(code, msg, successdata);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> faildata) {
                            // The sensor's own failure code and data are replaced with 901 and
                            // nulls.
                            callBack.onFail(901, null, null);
                        }
                    });
                }

                @Override
                public void onFail(int code, String msg, List<?> faildata) {
                    if (null != callBack){
                        callBack.onFail(code, msg, faildata);
                    }
                }
            }, 10000, 3);
            return;
        }
        // Connected path: a missing connected device fails with 903 before the read is sent.
        if (null == DeviceManager.getInstance().getConnectDevice()){
            callBack.onFail(903,null,null);
            return;
        }
        sensor.sendReadDelayTime(new IMsgCallBack() {
            @Override
            public void onSuccess(int code, String msg, List<?> successdata) {
                callBack.onSuccess(code, msg, successdata);
            }

            @Override
            public void onFail(int code, String msg, List<?> faildata) {
                callBack.onFail(901, null, null);
            }
        });
    }


    /**
     * 删除ifttt逻辑
     */
    public void deleteIfttt(final List<BaseControlDevice> deviceList , final short gpNo, final List<Integer> ruleIds ,  final IMsgCallBack callBack){
        // Target 26. Before doDeleteIfttt runs, every device in deviceList must pass
        // DeviceManager.isLightOnline; otherwise the job fails with 910 and nothing is sent.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_GROUP_DEL_IFTTT,callBack);
        netType = 1;
        getInstance().setCurrentTarget(TARGET_GROUP_DEL_IFTTT);
        getInstance().setPsd((String) SPUtils.get("newpwd",""));
        if (OPScanAdapter.getInstance().getScanState() == 1){
            setCurrentTarget(TARGET_NONE);
            if (null != callBack){
                callBack.onFail(903,null,null);
            }
            return;
        }
        if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING){
            setCurrentTarget(TARGET_NONE);
            if (null != callBack){
                callBack.onFail(903,null,null);
            }
            return;
        }
        if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTED){
            // Unlike the other entry points, this one sets the GATT connect-state type to 2 and
            // disconnects before scanning and connecting again.
            OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
            OPGATTAdapter.getInstance().disConnect();
            OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> successdata) {

                    // The online check runs after the reconnect, so it sees the state of the new
                    // link.
                    if (DeviceManager.getInstance().isLightOnline(deviceList)){
                        doDeleteIfttt(deviceList,gpNo,ruleIds,callBack);
                    }else {
                        callBack.onFail(910,null,null);
                    }
                }

                @Override
                public void onFail(int code, String msg, List<?> faildata) {
                    setCurrentTarget(TARGET_NONE);
                    if (null != callBack){
                        callBack.onFail(code, msg, faildata);
                    }
                }
            }, 10000, 3);
            return;
        }
        // Registers the callback again under the current target, which is 26 from the line above.
        OPGATTAdapter.getInstance().setTopCallBack(getInstance().getCurrentTarget(),callBack);
        if (DeviceManager.getInstance().isLightOnline(deviceList)){
            doDeleteIfttt(deviceList,gpNo,ruleIds,callBack);
        }else {
            callBack.onFail(910,null,null);
        }
    }
    /**
     * Sends SEND_DEL_IFTTT to each device, pairing deviceList.get(i) with ruleIds.get(i). So
     * ruleIds must be at least as long as deviceList, and every element must be a Light or the
     * cast fails. The local database is updated only after a device confirms the delete. An empty
     * or null list succeeds at once with null data.
     */
    private void doDeleteIfttt(final List<BaseControlDevice>deviceList, final short gpNo, final List<Integer> ruleIds, final IMsgCallBack callBack){
        if (DeviceManager.getInstance().getConnectDevice() == null){
            setCurrentTarget(TARGET_NONE);
            callBack.onFail(903,null,null);
            return;
        }
        if (deviceList == null || deviceList.size() == 0){
            callBack.onSuccess(200,null,null);
            return;
        }

        // Collects lights that failed three times; handed to the caller with 901 when the list
        // ends.
        final List<Light> failLightList = new ArrayList<>();
        curFailTimes = 0;
        curDeviceNum = 0;

        Intent intent = new Intent("progress_detail");
        intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step),curDeviceNum+1,deviceList.size()));
        BroadCastManager.getInstance().sendBroadCast(intent);
        LogUtils.d("Jas",String.format(BLEApplication.getInstance().getString(R.string.step),curDeviceNum+1,deviceList.size()));

        // Only the first send starts here; later sends chain from the callback's nextTest or retry
        // path.
        Light light = (Light)deviceList.get(curDeviceNum);
        light.SEND_DEL_IFTTT(ruleIds.get(curDeviceNum), new IMsgCallBack() {
            @Override
            public void onSuccess(int code, String msg, List<?> successdata) {
                // The callback runs later, so the device is looked up again through the shared
                // index instead of being captured.
                Light light = (Light)deviceList.get(curDeviceNum);
                // Removes the local link between this rule and this light's short ID before
                // checking whether the rule has any devices left.
                DataBaseUtil.deleteDeviceIftttByRuleIdAndDevice(ruleIds.get(curDeviceNum),light.getShortID());

                // drop the rule itself once no device references it any more
                List<?> iftttDeviceNums = DataBaseUtil.getBaseControlDeviceIftttByRuleId(ruleIds.get(curDeviceNum).intValue());
                if (iftttDeviceNums.size() == 0){
                    LogUtils.d("Jas","删除ifttt ruid:" + ruleIds.get(curDeviceNum));
                    DataBaseUtil.deleteIftttByRuleInstId(ruleIds.get(curDeviceNum));
                }
                nextTest();
            }
            // Moves to the next device or finishes. For three lights where none fails it
            // broadcasts steps 1, 2 and 3 of 3, then reports 200.
            private void nextTest(){
                curDeviceNum ++;
                if (curDeviceNum < deviceList.size()){
                    Intent intent = new Intent("progress_detail");
                    intent.putExtra("key_progress_detail",String.format(BLEApplication.getInstance().getString(R.string.step),curDeviceNum+1,deviceList.size()));
                    LogUtils.d("Jas",String.format(BLEApplication.getInstance().getString(R.string.step),curDeviceNum+1,deviceList.size()));
                    BroadCastManager.getInstance().sendBroadCast(intent);
                    try {
                        // A 320 ms pause between sends, taken on whatever thread delivered the
                        // callback, so that thread is blocked for that time.
                        Thread.sleep(320L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Light light = (Light)deviceList.get(curDeviceNum);
                    // Passes this, so the next device's answer returns to the same callback and
                    // shared counters.
                    light.SEND_DEL_IFTTT(ruleIds.get(curDeviceNum), this);
                }else{
                    setCurrentTarget(TARGET_NONE);
                    // Success data is null; on failure the caller gets only the lights that could
                    // not be updated.
                    if (failLightList.size() == 0){
                        callBack.onSuccess(200,null,null);
                    }else{
                        callBack.onFail(901,null,failLightList);
                    }
                }
            }
            @Override
            public void onFail(int code, String msg, List<?> faildata) {
                // Counts failures before deciding. If the first light keeps failing, counts 1 and
                // 2 each resend after 320 ms, and count 3 records the light and moves on, so that
                // light gets three sends in total.
                curFailTimes ++;
                if (curFailTimes < 3){
                    try {
                        Thread.sleep(320L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Light light = (Light)deviceList.get(curDeviceNum);
                    // A retry sends the same rule to the same light, because curDeviceNum has not
                    // changed.
                    light.SEND_DEL_IFTTT(ruleIds.get(curDeviceNum), this);
                }else{
                    setCurrentTarget(TARGET_NONE);
                    // The failed light's database rows are left as they are; only confirmed
                    // deletes touch the database.
                    Light light = (Light)deviceList.get(curDeviceNum);
                    failLightList.add(light);
                    nextTest();
                }
            }
        });

    }


    /*
     * Dispatches Bluetooth commands for lights and sensors: group IFTTT enable and disable, on/off,
     * brightness and colour temperature for groups or lists of devices, sensor sensibility, daylight
     * checks, parameter queries and factory reset. Each operation first registers its callback with
     * OPGATTAdapter under an operation number, sets the same number as the current target, and loads
     * the password stored under the newpwd preference key. It then checks the scan and connection
     * state. While a scan is active, or when the connection state is 0, it reports onFail 903. In
     * state 1 it sends at once; in any other state it asks OPScanAdapter to scan and connect, and
     * sends from that scan's success callback. The one-by-one batch methods send to each device in
     * turn, broadcast a progress intent after each send, pause 500 ms between devices, and end early
     * when OPGATTAdapter's stop flag is raised; these pauses block whichever thread runs the loop.
     */
    /**
     * Every public method follows the same gate: scan state first, then connection state. The command
     * is sent either directly or from a scan-and-connect callback. Success codes are 200 on the direct
     * path; on the connect path they are the scan result's own code, info and data.
     */



    /**
     * 群组 IFTTT启动关闭
     * @param gpNo 群组号
     * @param ruleInstID RuleInstID
     * @param enableDisable true:enable false:disable
     * @param callBack 操作结果回调
     */
    public void groupEnableDisableIFTTT(final short gpNo,final int ruleInstID,final boolean enableDisable, final IMsgCallBack callBack)
    {
        // Registered under 27 before any check, so the adapter already holds this callback even
        // when the method then fails early with 903.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_GROUP_ENABLE_DISABLE_IFTTT,callBack);

        netType=1;
        // The current target is given the same number the callback was registered under, so later
        // lookups by current target find this callback.
        BusinessManager.getInstance().setCurrentTarget(TARGET_GROUP_ENABLE_DISABLE_IFTTT);
        // The cast assumes SPUtils returns a String for the newpwd key; the loaded value is stored
        // as the password before the connection gate runs.
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        // A scan in progress (state 1) blocks the operation: the callback gets onFail 903 and
        // nothing is sent or scanned.
        if(OPScanAdapter.getInstance().getScanState()==1)
        {
            //阻止连接蓝牙
            if(callBack!=null)
                callBack.onFail(903,null,null);
        }
        else
        {
            // Connection state 0 is also refused with 903, without starting a scan; only states
            // other than 0 and 1 lead to scan-and-connect.
            if(OPGATTAdapter.getInstance().getConnectState()==OPGATTAdapter.STATE_CONNECTING)
            {
                if(callBack!=null)
                    callBack.onFail(903,null,null);
            }
            else if(OPGATTAdapter.getInstance().getConnectState()==OPGATTAdapter.STATE_CONNECTED)
            {
                // Registers the callback again under the current target, which is 27 from the
                // setCurrentTarget call above unless it was changed in between.
                OPGATTAdapter.getInstance().setTopCallBack(getInstance().getCurrentTarget(),callBack);


                // The group command goes through the currently connected device; when there is
                // none, onFail 903 is reported instead.
                if(DeviceManager.getInstance().getConnectDevice()!=null)
                {
                    // allGroupEnableDisableIfttt returns nothing here, so the success 200 that
                    // follows means the command was issued, not that the group confirmed it.
                    DeviceManager.getInstance().getConnectDevice().allGroupEnableDisableIfttt(gpNo,ruleInstID,enableDisable);
                    if(callBack!=null)
                        callBack.onSuccess(200,null,null);
                }
                else
                {
                    callBack.onFail(903,null,null);
                }
            }
            else //未连接
            {
                // Only this method sets the GATT connect-state type to 2 and disconnects before
                // scanning; the other operations start scan-and-connect directly.
                OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
                OPGATTAdapter.getInstance().disConnect();
                // The command is deferred to the scan's onSuccess; every method here passes true,
                // 10000 and 3 to beginScanAndConnect in the same way.
                OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String info, List<?> data) {
                        // The connected device is read after the scan completes and checked for
                        // null, with 903 reported when it is absent.
                        if(DeviceManager.getInstance().getConnectDevice()!=null)
                        {
                            DeviceManager.getInstance().getConnectDevice().allGroupEnableDisableIfttt(gpNo, ruleInstID, enableDisable);
                            // Success forwards the scan's own code, info and data rather than 200.
                            if(callBack!=null)
                                callBack.onSuccess(code,info,data);
                        }
                        else
                        {
                            callBack.onFail(903,null,null);
                        }
                    }

                    @Override
                    public void onFail(int code, String info, List<?> data) {
                        // Scan or connect failures pass through with their original code, and no
                        // command is sent.
                        if(callBack!=null)
                            callBack.onFail(code,info,data);
                    }
                },10000,3);
            }
        }
    }

    /**
     * 设备一个一个批量开关 设备=====群组
     * @param open  true 开 false 关
     * @param devices 设备数组
     * @param callBack 操作结果回调
     */
    public void devicesOpenCloseOneByOne(final boolean open,final List<BaseControlDevice> devices,final IMsgCallBack callBack)
    {
        //首先需要清除关闭状态
        OPGATTAdapter.getInstance().setStopSendCommandOneByOne(false);

        // This registration follows the clearing of the stop flag, so a stop raised during an
        // earlier batch cannot end this one before its first device.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_SIGLE_OPEN_CLOSE_ONE_BY_ONE,callBack);

        netType=1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_SIGLE_OPEN_CLOSE_ONE_BY_ONE);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if(OPScanAdapter.getInstance().getScanState()==1)
        {
            //阻止连接蓝牙
            if(callBack!=null)
                callBack.onFail(903,null,null);
        }
        else if(OPGATTAdapter.getInstance().getConnectState()==OPGATTAdapter.STATE_CONNECTING)
        {
            if(callBack!=null)
                callBack.onFail(903,null,null);
        }
        else if(OPGATTAdapter.getInstance().getConnectState()==OPGATTAdapter.STATE_CONNECTED)
        {
            // Iterates in list order; an empty list sends nothing and still reports success 200.
            // For 4 devices the loop broadcasts steps (1,4) through (4,4) and sleeps 500 ms after
            // each, about 2 s in total.
            for (int i = 0; i <devices.size() ; i++) {
                // true maps to 1 and false to 0; the per-device callback is null, so no single
                // device's result reaches callBack.
                devices.get(i).sendDeviceOpenClose(open ? 1 : 0,null);
                //广播逐个点灯进度
                final Intent intent=new Intent("progress_detail");
                // The progress text is formatted from the step string resource with a 1-based
                // index and the list size; for example, the second of three devices gives the
                // values 2 and 3.
                intent.putExtra("key_progress_detail",String.format(BLEApplication.getInstance().getString(R.string.step),i+1,devices.size()));
                BroadCastManager.getInstance().sendBroadCast(intent);
                // The flag is checked after the send and the broadcast. A stop raised during a
                // pause therefore still lets the next device get its command before the loop ends,
                // and breaking skips that device's pause. callBack is still told success
                // afterwards.
                if(OPGATTAdapter.getInstance().isStopSendCommandOneByOne())
                    break;
                try {
                    // Paces commands 500 ms apart on the calling thread; an interrupt is only
                    // printed and the loop carries on with the next device.
                    Thread.sleep(500);
                }catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            //全部操作成功后再回调
            callBack.onSuccess(200, null, null);
        }
        else
        {
            //未连接
            OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String info, List<?> data) {
                    // The same loop runs from the scan's success callback, so its pauses block
                    // whichever thread delivers that callback.
                    for (int i = 0; i <devices.size() ; i++) {
                        devices.get(i).sendDeviceOpenClose(open ? 1 : 0,null);
                        //广播逐个点灯进度
                        final Intent intent=new Intent("progress_detail");
                        intent.putExtra("key_progress_detail",String.format(BLEApplication.getInstance().getString(R.string.step),i+1,devices.size()));
                        BroadCastManager.getInstance().sendBroadCast(intent);
                        if(OPGATTAdapter.getInstance().isStopSendCommandOneByOne())
                            break;
                        try {
                            Thread.sleep(500);
                        }catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    //全部操作成功后再回调
                    callBack.onSuccess(code,info,data);
                }

                @Override
                public void onFail(int code, String info, List<?> data) {
                    // Scan failure codes are forwarded unchanged, and no device is sent anything.
                    callBack.onFail(code,info,data);
                }
            },10000,3);
        }
    }

    /**
     * 设备一个一个批量调光 设备=====群组
     * @param bright  亮度值
     * @param devices 设备数组
     * @param callBack 操作结果回调
     */
    public void devicesDimSetOneByOne(final int bright,final List<Light> devices , final IMsgCallBack callBack)
    {
        //首先需要清除关闭状态
        OPGATTAdapter.getInstance().setStopSendCommandOneByOne(false);

        // Registered under 29; the rest follows the same gate as the on/off batch.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_SIGLE_DIM_ONE_BY_ONE,callBack);

        netType=1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_SIGLE_DIM_ONE_BY_ONE);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if(OPScanAdapter.getInstance().getScanState()==1)
        {
            //阻止连接蓝牙
            if(callBack!=null)
                callBack.onFail(903,null,null);
        }
        else
        {
            if(OPGATTAdapter.getInstance().getConnectState()==OPGATTAdapter.STATE_CONNECTING)
            {
                if(callBack!=null)
                    callBack.onFail(903,null,null);
            }
            else if(OPGATTAdapter.getInstance().getConnectState()==OPGATTAdapter.STATE_CONNECTED)
            {

                for (int i = 0; i <devices.size() ; i++) {
                    // Each light gets the same brightness value, passed through unchanged with no
                    // range check here and no per-light callback.
                    devices.get(i).SEND_BRIGHT_SET(bright,null);

                    //广播逐个点灯进度
                    final Intent intent=new Intent("progress_detail");
                    intent.putExtra("key_progress_detail",String.format(BLEApplication.getInstance().getString(R.string.step),i+1,devices.size()));
                    BroadCastManager.getInstance().sendBroadCast(intent);

                    // Checked after the broadcast, so the progress intent for the light just sent
                    // goes out even when the loop stops there.
                    if(OPGATTAdapter.getInstance().isStopSendCommandOneByOne())
                        break;
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                // Reached both after a full pass and after a stop-flag break, so success does not
                // tell the caller how many lights received the value.
                if(callBack!=null)
                    callBack.onSuccess(200,null,null);
            }
            else //未连接
            {
                // No disconnect comes before this scan, unlike in the IFTTT method.
                OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String info, List<?> data) {
                        for (int i = 0; i <devices.size() ; i++) {
                            devices.get(i).SEND_BRIGHT_SET(bright,null);

                            //广播逐个点灯进度
                            final Intent intent=new Intent("progress_detail");
                            intent.putExtra("key_progress_detail",String.format(BLEApplication.getInstance().getString(R.string.step),i+1,devices.size()));
                            BroadCastManager.getInstance().sendBroadCast(intent);

                            if(OPGATTAdapter.getInstance().isStopSendCommandOneByOne())
                                break;
                            try
                            {
                                Thread.sleep(500);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        // Forwards the scan's code, info and data after the loop, instead of 200.
                        if(callBack!=null)
                            callBack.onSuccess(code,info,data);
                    }

                    @Override
                    public void onFail(int code, String info, List<?> data) {
                        if(callBack!=null)
                            callBack.onFail(code,info,data);
                    }
                }, 10000,3);
            }
       }
    }

    /**
     * 获取传感器daylight通过IFTTT
     * @param sensorMotionDaylight 传感器设备
     * @param callBack 获取后操作结果回调
     */
    public void getSensorDaylightWhenIfttt(final SensorMotionDaylight sensorMotionDaylight, final IMsgCallBack callBack)
    {
        // Runs synchronously, with no scan or connection gate and no callback registration, and
        // blocks about 15 s in total through its two sleeps.
        LogUtils.d("Tao恒照度"," 获取照度值开始");

        // One intent is reused for both progress steps; the second putExtra replaces the value
        // under key_progress_detail, so the step values go from 1,2 to 2,2.
        final Intent intent=new Intent("progress_detail");
        intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), 1, 2));
        BroadCastManager.getInstance().sendBroadCast(intent);
        //1.等待10s
        try
        {
            // Waits 10 s before touching the sensor; an interrupt is only printed and the method
            // continues at once.
            Thread.sleep(10000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        //2.置0
        sensorMotionDaylight.setDaylight((short) 0);
        //3.手机list更新设备
        DeviceManager.getInstance().updateBleListItem(sensorMotionDaylight);
        //4.主动上报
        sensorMotionDaylight.SEND_BEGIN_NOTIFY();
        // Logged as soon as SEND_BEGIN_NOTIFY returns, before any report can be seen; the 5 s wait
        // below is what gives the sensor time to update the list entry.
        LogUtils.d("Tao恒照度","主动上报成功");
        intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), 2, 2));
        BroadCastManager.getInstance().sendBroadCast(intent);
        //5.等待5s
        try
        {
            Thread.sleep(5000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        //6.轮询sdk设备列表-->照度仍为0则视为通讯失败
        List<BaseControlDevice> devices=DeviceManager.getInstance().getBleList(false);

        // Zeroing the daylight before the notify request turns 0 into a marker: any nonzero value
        // found now was written after the reset and counts as a successful report. Entries are
        // matched by MAC, ignoring case.
        for (int i = 0; i <devices.size() ; i++) {
            if(devices.get(i).getMac().equalsIgnoreCase(sensorMotionDaylight.getMac()))
            {
                // The matched entry is read as a SensorMotionDaylight. A reading of, say, 350
                // gives success 200, while a reading of 0 gives onFail 916.
                int daylight =((SensorMotionDaylight)devices.get(i)).getDaylight();


                if(daylight==0) //通讯失败
                {
                    callBack.onFail(916,null,null);
                }
                else
                {
                    callBack.onSuccess(200,null,null);
                }
                // Stops at the first MAC match; if no entry matches, the loop ends without calling
                // callBack at all.
                break;
            }
        }
    }

    /**
     * 单灯调 CCT
     * @param cct 值
     * @param device 被调的灯
     * @param callBack 操作结果回调
     */
    public void deviceCCT(final int cct,final Light device,final IMsgCallBack callBack)
    {
        // Registered under 30, for a single light rather than a group or a list.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_SIGLE_CCT,callBack);

        netType=1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_SIGLE_CCT);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if(OPScanAdapter.getInstance().getScanState() == 1)
        {
            //阻止连接蓝牙
            if(callBack!=null)
                callBack.onFail(903,null,null);
        }
        else
        {
            if(OPGATTAdapter.getInstance().getConnectState()==OPGATTAdapter.STATE_CONNECTING)
            {
                if(callBack!=null)
                    callBack.onFail(903,null,null);
            }
            else if(OPGATTAdapter.getInstance().getConnectState()==OPGATTAdapter.STATE_CONNECTED)
            {
                // SEND_CCT gets a null callback, so the success 200 that follows is reported as
                // soon as the command is issued, without waiting for the light.
                device.SEND_CCT(cct,null);
                callBack.onSuccess(200,null,null);
            }
            else  //未连接
            {
                // On this path the command is sent only after the connection succeeds, and the
                // scan's code, info and data are forwarded as the result.
                OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String info, List<?> data) {
                        device.SEND_CCT(cct, null);
                        callBack.onSuccess(code,info,data);
                    }

                    @Override
                    public void onFail(int code, String info, List<?> data) {
                        callBack.onFail(code,info,data);
                    }
                },10000,3);
            }
        }
    }

    /**
     * 群组 CCT 增/减
     * @param gpNo 群组
     * @param isUp true:增 false:减
     * @param callBack 操作结果回调
     */
    public void groupDeviceCCTStep(final int gpNo,boolean isUp,final IMsgCallBack callBack)
    {
        // Registered under 31. isUp is not declared final but is captured by the anonymous
        // callback below; it is never reassigned, which keeps it effectively final.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_GROUP_CCT_STEP,callBack);

        netType=1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_GROUP_CCT_STEP);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if(OPScanAdapter.getInstance().getScanState() == 1)
        {
            //阻止连接蓝牙
            if(callBack!=null)
                callBack.onFail(903,null,null);
        }
        else
        {
            if(OPGATTAdapter.getInstance().getConnectState()==OPGATTAdapter.STATE_CONNECTING)
            {
                if(callBack!=null)
                    callBack.onFail(903,null,null);
            }
            else if(OPGATTAdapter.getInstance().getConnectState()==OPGATTAdapter.STATE_CONNECTED)
            {
                // Direction is passed as 0 for increase and 1 for decrease; the other arguments,
                // 50, 20 and 10, are the same for both directions.
                if(isUp)
                    DeviceManager.getInstance().getConnectDevice().allGroupCCTStep(gpNo,0,50,20,10);
                else
                    DeviceManager.getInstance().getConnectDevice().allGroupCCTStep(gpNo, 1, 50, 20, 10);

                // Success is reported right after the step command is issued, with no reply
                // awaited.
                callBack.onSuccess(200,null,null);
            }
            else  //未连接
            {
                OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String info, List<?> data) {
                        // After connecting, the same direction choice is made again from the
                        // captured isUp value.
                        if(isUp)
                            DeviceManager.getInstance().getConnectDevice().allGroupCCTStep(gpNo,0,50,20,10);
                        else
                            DeviceManager.getInstance().getConnectDevice().allGroupCCTStep(gpNo,1,50,20,10);
                        callBack.onSuccess(code,info,data);
                    }

                    @Override
                    public void onFail(int code, String info, List<?> data) {
                        callBack.onFail(code,info,data);
                    }
                },10000,3);
            }
        }
    }
    /**
     * 群组 设置CCT
     * @param gpNo 群组
     * @param cct CCT值
     * @param callBack 操作结果回调
     */
    public void groupCCT(final int gpNo,final int cct,final IMsgCallBack callBack)
    {
        // Registered under 32. The structure matches the IFTTT group method, including the null
        // check of the connected device, but there is no disconnect before scanning.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_GROUP_CCT,callBack);

        netType=1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_GROUP_CCT);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if(OPScanAdapter.getInstance().getScanState()==1)
        {
            //阻止连接蓝牙
            if(callBack!=null)
                callBack.onFail(903, null, null);
        }
        else
        {
            if(OPGATTAdapter.getInstance().getConnectState()==OPGATTAdapter.STATE_CONNECTING)
            {
                if(callBack!=null)
                    callBack.onFail(903,null,null);
            }
            else if(OPGATTAdapter.getInstance().getConnectState()==OPGATTAdapter.STATE_CONNECTED)
            {
                if(DeviceManager.getInstance().getConnectDevice()!=null)
                {
                    // Sends one group-addressed command through the connected device instead of
                    // one command per light, so this method has no pacing or progress broadcasts.
                    DeviceManager.getInstance().getConnectDevice().groupCCT(gpNo,cct);
                    if(callBack!=null)
                        callBack.onSuccess(200,null,null);
                }
                else
                {
                    callBack.onFail(903,null,null);
                }
            }
            else //未连接
            {
                OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String info, List<?> data) {
                        if(DeviceManager.getInstance().getConnectDevice()!=null)
                        {
                            // The connected device is read only after the scan succeeds; when it
                            // is null, 903 is reported in place of the scan's success.
                            DeviceManager.getInstance().getConnectDevice().groupCCT(gpNo, cct);
                            if(callBack!=null)
                                callBack.onSuccess(code,info,data);
                        }
                        else
                        {
                            callBack.onFail(903,null,null);
                        }
                    }

                    @Override
                    public void onFail(int code, String info, List<?> data) {
                        if(callBack!=null)
                            callBack.onFail(code,info,data);
                    }
                },10000,3);
            }
        }
    }

    /**
     * 设备一个一个批量调色温 设备=====群组
     * @param cct  色温值
     * @param devices 设备数组
     * @param callBack 操作结果回调
     */
    public void devicesCCTSetOneByOne(final int cct,final List<Light> devices , final IMsgCallBack callBack)
    {
        //首先需要清除关闭状态
        OPGATTAdapter.getInstance().setStopSendCommandOneByOne(false);

        // Registered under 33; mirrors the brightness batch, but sends colour temperature to each
        // light.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_SINGLE_CCT_ONE_BY_ONE,callBack);

        netType=1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_SINGLE_CCT_ONE_BY_ONE);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if(OPScanAdapter.getInstance().getScanState()==1)
        {
            //阻止连接蓝牙
            if(callBack!=null)
                callBack.onFail(903,null,null);
        }
        else
        {
            if(OPGATTAdapter.getInstance().getConnectState()==OPGATTAdapter.STATE_CONNECTING)
            {
                if(callBack!=null)
                    callBack.onFail(903,null,null);
            }
            else if(OPGATTAdapter.getInstance().getConnectState()==OPGATTAdapter.STATE_CONNECTED)
            {

                for (int i = 0; i <devices.size() ; i++) {
                    // Every light receives the same cct value, with a null per-light callback.
                    devices.get(i).SEND_CCT(cct, null);

                    //广播逐个点灯进度
                    final Intent intent=new Intent("progress_detail");
                    intent.putExtra("key_progress_detail",String.format(BLEApplication.getInstance().getString(R.string.step),i+1,devices.size()));
                    BroadCastManager.getInstance().sendBroadCast(intent);

                    // As in the other batches, a stop request takes effect only after the current
                    // light has been sent its value and its progress has been announced.
                    if(OPGATTAdapter.getInstance().isStopSendCommandOneByOne())
                        break;
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                // Success 200 follows both a full pass and an early stop.
                if(callBack!=null)
                    callBack.onSuccess(200,null,null);
            }
            else  //未连接
            {
                OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String info, List<?> data) {

                        for (int i = 0; i <devices.size() ; i++) {
                            devices.get(i).SEND_CCT(cct, null);

                            //广播逐个点灯进度
                            final Intent intent=new Intent("progress_detail");
                            intent.putExtra("key_progress_detail",String.format(BLEApplication.getInstance().getString(R.string.step),i+1,devices.size()));
                            BroadCastManager.getInstance().sendBroadCast(intent);

                            if(OPGATTAdapter.getInstance().isStopSendCommandOneByOne())
                                break;
                            try
                            {
                                Thread.sleep(500);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        // On the connect path, the scan's code, info and data are forwarded once
                        // the loop ends.
                        if(callBack!=null)
                            callBack.onSuccess(code,info,data);
                    }

                    @Override
                    public void onFail(int code, String info, List<?> data) {
                        if(callBack!=null)
                            callBack.onFail(code,info,data);
                    }
                }, 10000,3);
            }
        }
    }

    /**
     * 设置传感器Sensibility
     * @param sensorMotionDaylightMicrowave 传感器
     * @param level 灵敏度
     * @param callBack 操作结果回调
     */
    public void setSensorSensibility(final SensorMotionDaylightMicrowave sensorMotionDaylightMicrowave ,final int level, final IMsgCallBack callBack)
    {
        // Registered under 22, a different number from the 27 to 35 used by the other operations
        // here.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_SET_PIR_PARAM,callBack);

        netType=1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_SET_PIR_PARAM);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd",""));
        if(OPScanAdapter.getInstance().getScanState() == 1)
        {
            //阻止连接蓝牙
            if(callBack!=null)
                callBack.onFail(903,null,null);
        }
        else
        {
            if(OPGATTAdapter.getInstance().getConnectState()==OPGATTAdapter.STATE_CONNECTING)
            {
                if(callBack!=null)
                    callBack.onFail(903,null,null);
            }
            else if(OPGATTAdapter.getInstance().getConnectState()==OPGATTAdapter.STATE_CONNECTED)
            {
                // Unlike the batch and CCT methods, success here waits for the sensor command's
                // own callback, and that callback's code, info and data are forwarded.
                sensorMotionDaylightMicrowave.sendPirSensorSensibility(level, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String info, List<?> data) {
                        callBack.onSuccess(code,info,data);
                    }

                    @Override
                    public void onFail(int code, String info, List<?> data) {
                        // Any failure of the sensor command is reported as 901 with null info and
                        // data, so the device's own code is dropped; scan failures below keep
                        // their own codes.
                        callBack.onFail(901,null,null);
                    }
                });
            }
            else  //未连接
            {
                OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String info, List<?> data) {
                        // After connecting, the same wrapping applies: success passes through
                        // unchanged, and failure becomes 901.
                        sensorMotionDaylightMicrowave.sendPirSensorSensibility(level, new IMsgCallBack() {
                            @Override
                            public void onSuccess(int code, String info, List<?> data) {

                                callBack.onSuccess(code,info,data);
                            }

                            @Override
                            public void onFail(int code, String info, List<?> data) {
                                callBack.onFail(901,null,null);
                            }
                        });
                    }

                    @Override
                    public void onFail(int code, String info, List<?> data) {
                        callBack.onFail(code,info,data);
                    }
                },10000,3);
            }
        }
    }

    /**
     * 查询智能设备参数
     * @param device 设备
     * @param paramBag 参数包
     * @param callBack 操作结果回调
     */
    public void querySmartDeviceParam(final BaseControlDevice device, final byte[] paramBag,final  IMsgCallBack callBack)
    {
        // Registered under 34.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_QUERY_SMART_PARAM,callBack);

        netType=1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_QUERY_SMART_PARAM);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if(OPScanAdapter.getInstance().getScanState()==1)
        {
            //阻止连接蓝牙
            if(callBack!=null)
                callBack.onFail(903,null,null);
        }
        else
        {
            if(OPGATTAdapter.getInstance().getConnectState()==OPGATTAdapter.STATE_CONNECTING)
            {
                if(callBack!=null)
                    callBack.onFail(903,null,null);
            }
            else if(OPGATTAdapter.getInstance().getConnectState()==OPGATTAdapter.STATE_CONNECTED)
            {
                // The caller's callback goes straight to queryAllSmartParam, so on this path both
                // success and failure come from the device query; this method reports nothing
                // further.
                device.queryAllSmartParam(paramBag, callBack);
            }
            else //未连接
            {
                OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String info, List<?> data) {
                        // paramBag is passed exactly as given, with no length or null check here.
                        device.queryAllSmartParam(paramBag, callBack);
                    }

                    @Override
                    public void onFail(int code, String info, List<?> data) {

                        callBack.onFail(code,info,data);
                    }
                },10000,3);
            }
        }
    }

    /**
     * 设备一个一个批量恢复出厂
     * @param devices 设备数组
     * @param callBack 操作结果回调
     */
    public void resetDevicesOneByOne(final List<BaseControlDevice> devices,final IMsgCallBack callBack)
    {
        // Registered under 35. Unlike the other operations, the early failures below also reset
        // the current target to -1.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_DELELTE_DEVICES_ONE_BY_ONE,callBack);
        netType=1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_DELELTE_DEVICES_ONE_BY_ONE);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if(OPScanAdapter.getInstance().getScanState()==1)
        {
            // Resets the current target to -1 before reporting 903, so it does not stay at 35
            // after a refused call.
            setCurrentTarget(TARGET_NONE);
            if(callBack!=null)
                callBack.onFail(903,null,null);
        }
        else
        {
            if(OPGATTAdapter.getInstance().getConnectState()==OPGATTAdapter.STATE_CONNECTING)
            {
                setCurrentTarget(TARGET_NONE);
                if(callBack!=null)
                    callBack.onFail(903,null,null);
            }
            else if(OPGATTAdapter.getInstance().getConnectState()==OPGATTAdapter.STATE_CONNECTED)
            {
                doResetDevicesOneByOne(devices,callBack);
            }
            else
            {
                // Without a link the pass starts only after scan-and-connect, as in the other
                // methods; a failed connect ends it like the refusals above.
                OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String info, List<?> data) {
                        doResetDevicesOneByOne(devices,callBack);
                    }

                    @Override
                    public void onFail(int code, String info, List<?> data) {
                        setCurrentTarget(TARGET_NONE);
                        if(callBack!=null)
                            callBack.onFail(code,info,data);
                    }
                },10000,3);
            }
        }
    }


    /*
     * Runs Bluetooth device operations for a business layer: a one-at-a-time reset or delete pass over
     * a device list, a signal-strength refresh from a new scan, and curtain and shutter commands for
     * one motor or a list of motors. Each public operation first registers its callBack with
     * OPGATTAdapter under a numeric target, sets the same target on the BusinessManager singleton and
     * sets netType to 1. It then either acts at once or calls OPScanAdapter.beginScanAndConnect and
     * acts inside that connect callback. The reset pass keeps its position and its failures in
     * instance fields, so a second pass started before the first ends would reset them under it.
     * Progress goes out as "progress_detail" intents.
     */
    /**
     * Target and password are set through BusinessManager.getInstance(), while the reset pass calls
     * setCurrentTarget on this instance; both land on the same object only when callers use the
     * singleton.
     */

    /**
     * Steps through devices strictly one at a time: each step starts only from the result callback
     * of the step before. The type of the first device picks which anonymous callback drives the
     * whole pass. Both callbacks delete later panels and reset other devices, and they differ only
     * at the end: a pass that started on a non-panel refreshes data with updateAllDatas before
     * summing up, while a pass that started on a panel sums up directly. Example: for [light,
     * panel, light] it resets light 0, then deletes the panel, then resets light 2 (connecting
     * first if needed), then refreshes and reports.
     */
    private void doResetDevicesOneByOne(List<BaseControlDevice> devices, IMsgCallBack callBack) {
        // Both counters are reset per pass; otherwise failures from an earlier pass would be
        // reported again and the index would start past the list.
        nowOneByOneNum = 0;
        failDealDevices = new ArrayList<>();
        if (devices.size() != 0) {
            Intent intent = new Intent("progress_detail");
            // The step resource is formatted with the one-based position and the total, so the
            // first broadcast for 3 devices gets 1 and 3.
            intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), nowOneByOneNum + 1, devices.size()));
            BroadCastManager.getInstance().sendBroadCast(intent);
            LogUtils.d("Tam", "all (step " + (nowOneByOneNum + 1) + " of " + devices.size() + ")");
            // Only the first device is checked here; later devices are checked again inside
            // setNextDevice.
            if (!(devices.get(nowOneByOneNum) instanceof Panel)) {
                //非面板设备直接复位
                devices.get(nowOneByOneNum).sendReset(0, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int msgId, String version, List<?> datas) {
                        // The index has not advanced yet, so the log names the device that just
                        // answered.
                        LogUtils.d("Tam", devices.get(nowOneByOneNum).getMac() + " 复位成功");
                        setNextDevice();
                    }

                    @Override
                    public void onFail(int errorCode, String errorMsg, List<?> data) {
                        LogUtils.d("Tam", devices.get(nowOneByOneNum).getMac() + " 复位失败");
                        // The device is recorded before setNextDevice increments the index, so the
                        // failed device is stored and not the next one.
                        failDealDevices.add(devices.get(nowOneByOneNum));
                        setNextDevice();
                    }

                    // Advances the pass. It is reached from every result path, including a failed
                    // connect, so each device is counted exactly once whether it succeeds or
                    // fails.
                    private void setNextDevice() {
                        nowOneByOneNum++;
                        // With 3 devices, the third result moves the index to 3, the check fails
                        // and the else branch ends the pass.
                        if (nowOneByOneNum < devices.size()) {
                            Intent progressIntent = new Intent("progress_detail");
                            progressIntent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), nowOneByOneNum + 1, devices.size()));
                            BroadCastManager.getInstance().sendBroadCast(progressIntent);
                            LogUtils.d("Tam", "all (step " + (nowOneByOneNum + 1) + " of " + devices.size() + ")");
                            // Each later device is checked by type again. Passing this as the
                            // callback sends its result back into the same onSuccess/onFail, which
                            // keeps the chain going.
                            if (devices.get(nowOneByOneNum) instanceof Panel) {
                                devices.get(nowOneByOneNum).DELETE(this, false);
                            } else if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) {
                                //已连接直接复位
                                devices.get(nowOneByOneNum).sendReset(0, this, false);
                            } else {
                                //未连接 连接后再复位
                                IMsgCallBack thisCallBack = this;
                                // Callback for the connection only. On success it issues the reset
                                // with the outer callback, so the reset result advances the pass.
                                // On failure it records the current device and moves on without a
                                // reset.
                                IMsgCallBack connectCallBack = new IMsgCallBack() {
                                    @Override
                                    public void onSuccess(int msgId, String version, List<?> datas) {
                                        devices.get(nowOneByOneNum).sendReset(0, thisCallBack, false);
                                    }

                                    @Override
                                    public void onFail(int errorCode, String errorMsg, List<?> data) {
                                        LogUtils.d("Tam", devices.get(nowOneByOneNum).getMac() + " 复位失败");
                                        failDealDevices.add(devices.get(nowOneByOneNum));
                                        setNextDevice();
                                    }
                                };
                                // Registered both as the top callback under 35 and as the
                                // scan-and-connect callback. The 10000 and 3 fill the slots that
                                // the other methods name scanTime and maxTryTime.
                                OPGATTAdapter.getInstance().setTopCallBack(TARGET_DELELTE_DEVICES_ONE_BY_ONE, connectCallBack);
                                OPScanAdapter.getInstance().beginScanAndConnect(true, connectCallBack, 10000, 3);
                            }
                        } else {
                            //全部处理完 刷新数据后汇总结果
                            BusinessManager.getInstance().updateAllDatas(new IHttpCallBack() {
                                // Both refresh outcomes lead to finalCheck, so a failed refresh
                                // does not change the result of the pass.
                                @Override
                                public void onSuccess(JSONObject jsonObject, String msg) {
                                    finalCheck();
                                }

                                @Override
                                public void onFail(int errorCode, String errorMsg) {
                                    finalCheck();
                                }
                            });
                        }
                    }

                    // Waits 500 ms on the calling thread, clears the target to -1, then reports.
                    // It returns success with the original list when nothing failed, or failure
                    // with 901 and the failed devices. Example: 4 devices with 1 failure give
                    // onFail(901, null, [that device]).
                    private void finalCheck() {
                        try {
                            // The interrupt is only printed; the summary is reported either way.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The callBack null checks let a pass run with no listener; the result is
                        // then only logged.
                        if (failDealDevices.size() == 0) {
                            LogUtils.d("Tam", "删除" + devices.size() + "个设备成功");
                            BusinessManager.this.setCurrentTarget(TARGET_NONE);
                            if (callBack != null)
                                callBack.onSuccess(200, null, devices);
                        } else {
                            LogUtils.d("Tam", failDealDevices.size() + "个设备删除失败");
                            BusinessManager.this.setCurrentTarget(TARGET_NONE);
                            if (callBack != null)
                                callBack.onFail(901, null, failDealDevices);
                        }
                    }
                }, false);
            } else {
                //面板设备删除
                devices.get(nowOneByOneNum).DELETE(new IMsgCallBack() {
                    // Callback for a pass whose first device is a panel. Its steps match the
                    // non-panel callback above, except for how the pass ends.
                    @Override
                    public void onSuccess(int msgId, String version, List<?> datas) {
                        LogUtils.d("Tam", devices.get(nowOneByOneNum).getMac() + " 复位成功");
                        setNextDevice();
                    }

                    @Override
                    public void onFail(int errorCode, String errorMsg, List<?> data) {
                        LogUtils.d("Tam", devices.get(nowOneByOneNum).getMac() + " 复位失败");
                        failDealDevices.add(devices.get(nowOneByOneNum));
                        setNextDevice();
                    }

                    // Same stepping as the other setNextDevice: advance, broadcast progress, then
                    // delete, reset or connect-then-reset by device type and connect state.
                    private void setNextDevice() {
                        nowOneByOneNum++;
                        if (nowOneByOneNum < devices.size()) {
                            Intent progressIntent = new Intent("progress_detail");
                            progressIntent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), nowOneByOneNum + 1, devices.size()));
                            BroadCastManager.getInstance().sendBroadCast(progressIntent);
                            LogUtils.d("Tam", "all (step " + (nowOneByOneNum + 1) + " of " + devices.size() + ")");
                            // Panels are deleted rather than reset, and with no connection check,
                            // in both callbacks.
                            if (devices.get(nowOneByOneNum) instanceof Panel) {
                                devices.get(nowOneByOneNum).DELETE(this, false);
                            } else if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) {
                                //已连接直接复位
                                devices.get(nowOneByOneNum).sendReset(0, this, false);
                            } else {
                                //未连接 连接后再复位
                                IMsgCallBack thisCallBack = this;
                                IMsgCallBack connectCallBack = new IMsgCallBack() {
                                    @Override
                                    public void onSuccess(int msgId, String version, List<?> datas) {
                                        devices.get(nowOneByOneNum).sendReset(0, thisCallBack, false);
                                    }

                                    @Override
                                    public void onFail(int errorCode, String errorMsg, List<?> data) {
                                        LogUtils.d("Tam", devices.get(nowOneByOneNum).getMac() + " 复位失败");
                                        failDealDevices.add(devices.get(nowOneByOneNum));
                                        setNextDevice();
                                    }
                                };
                                OPGATTAdapter.getInstance().setTopCallBack(TARGET_DELELTE_DEVICES_ONE_BY_ONE, connectCallBack);
                                OPScanAdapter.getInstance().beginScanAndConnect(true, connectCallBack, 10000, 3);
                            }
                        } else {
                            // Unlike the non-panel pass, there is no updateAllDatas refresh before
                            // the summary.
                            finalCheck();
                        }
                    }

                    // Same summary as the other finalCheck: a 500 ms wait, target set to -1, then
                    // onSuccess with all devices or onFail 901 with the failures.
                    private void finalCheck() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (failDealDevices.size() == 0) {
                            LogUtils.d("Tam", "删除" + devices.size() + "个设备成功");
                            BusinessManager.this.setCurrentTarget(TARGET_NONE);
                            if (callBack != null)
                                callBack.onSuccess(200, null, devices);
                        } else {
                            LogUtils.d("Tam", failDealDevices.size() + "个设备删除失败");
                            BusinessManager.this.setCurrentTarget(TARGET_NONE);
                            if (callBack != null)
                                callBack.onFail(901, null, failDealDevices);
                        }
                    }
                }, false);
            }
        } else {
            // Empty list: no progress broadcast and no Bluetooth work. The target is cleared and
            // the same empty list is reported as success.
            setCurrentTarget(TARGET_NONE);
            if (callBack != null)
                callBack.onSuccess(200, null, devices);
        }
    }

    /**
     * Stops any scan and drops the connection, then scans with false as the first argument, where
     * every other operation here passes true. On success it copies signal strength from scan
     * results into the cached BLE list. The scan's failure callback is empty, so callBack is only
     * ever called on success.
     */
    public void refreshDevicesRssi(IMsgCallBack callBack) {
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_REFRESH_LIST_RSSI, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_REFRESH_LIST_RSSI);
        //断开蓝牙连接 停止蓝牙扫描
        OPScanAdapter.getInstance().stopBleScan();
        // Starting from a disconnected, non-scanning state makes the new scan begin cleanly.
        OPGATTAdapter.getInstance().disConnect();

        //开始扫描
        int scanTime = 10000;
        int maxTryTime = 3;
        OPScanAdapter.getInstance().beginScanAndConnect(false, new IMsgCallBack() {
            @Override
            public void onSuccess(int msgId, String version, List<?> datas) {
                // The cached list from DeviceManager is updated in place, item by item; the scan
                // results themselves are not stored.
                List<BaseControlDevice> devices = DeviceManager.getInstance().getBleList(false);
                for (int i = 0; i < devices.size(); i++) {
                    for (int j = 0; j < datas.size(); j++) {
                        // Every scan result is cast to BridgeDevice, so a result of any other type
                        // would throw ClassCastException.
                        BridgeDevice device = (BridgeDevice) datas.get(j);
                        // MACs match without regard to case. Every cached device is compared with
                        // every result, so 5 cached and 2 scanned cost 10 comparisons. If a MAC
                        // appears twice in the results, the later result's RSSI is the one kept.
                        if (devices.get(i).getMac().equalsIgnoreCase(device.getMac())) {
                            //更新设备列表
                            devices.get(i).setRssi(device.getRssi());
                            DeviceManager.getInstance().updateBleListItem(devices.get(i));
                        }
                    }
                }
                // No data is returned; callers read the updated values from DeviceManager.
                callBack.onSuccess(200, null, null);
            }

            @Override
            public void onFail(int errorCode, String errorMsg, List<?> data) {
            }
        }, scanTime, maxTryTime);
    }

    /**
     * Runs the guard chain used by every motor command here. Scan state 1 fails with 903, and
     * connect state 0 fails with 903. Any other state except 1 scans, connects and then sends.
     * State 1 sends at once. After sending, callBack gets onSuccess straight away: 200 when
     * already connected, or the connect result's values after connecting. callBack is also passed
     * to the motor call itself.
     */
    public void curtainRunPercent(int persent, LightCurtainMotor motor, IMsgCallBack callBack) {
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_CURTAIN_RUN_PERCENT, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_CURTAIN_RUN_PERCENT);
        // The password is reloaded from SPUtils under "newpwd" before every command, so a stored
        // change takes effect on the next call.
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        // The scan check comes first, so a running scan rejects the call even when the connection
        // is already up.
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //当前正在扫描 不允许进行本次操作
            if (callBack != null)
                callBack.onFail(903, null, null);
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                //当前正在连接断开 不允许进行本次操作
                if (callBack != null)
                    callBack.onFail(903, null, null);
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTED) {
                    //未连接 连接并操作
                    //开始扫描
                    int scanTime = 10000;
                    int maxTryTime = 3;
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int msgId, String version, List<?> datas) {
                            // The motor command goes out only after the connect callback reports
                            // success. A connection failure is passed to callBack unchanged.
                            motor.sendRunPersent(persent, callBack);
                            if (callBack != null)
                                callBack.onSuccess(msgId, version, datas);
                        }

                        @Override
                        public void onFail(int errorCode, String errorMsg, List<?> data) {
                            callBack.onFail(errorCode, errorMsg, data);
                        }
                    }, scanTime, maxTryTime);
                } else {
                    //已连接直接操作
                    motor.sendRunPersent(persent, callBack);
                    // This success comes from this method right after the command is issued, not
                    // from the motor's reply.
                    if (callBack != null)
                        callBack.onSuccess(200, null, null);
                }
            }
        }
    }

    /**
     * Same guard chain and connect path as curtainRunPercent, but it sends a stop. It registers
     * under 37, the same target as curtainRunPercent.
     */
    public void curtainStop(LightCurtainMotor motor, IMsgCallBack callBack) {
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_CURTAIN_RUN_PERCENT, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_CURTAIN_RUN_PERCENT);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //当前正在扫描 不允许进行本次操作
            if (callBack != null)
                callBack.onFail(903, null, null);
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                //当前正在连接断开 不允许进行本次操作
                if (callBack != null)
                    callBack.onFail(903, null, null);
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTED) {
                    //未连接 连接并操作
                    //开始扫描
                    int scanTime = 10000;
                    int maxTryTime = 3;
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int msgId, String version, List<?> datas) {
                            motor.sendMotorStop(callBack);
                            if (callBack != null)
                                callBack.onSuccess(msgId, version, datas);
                        }

                        @Override
                        public void onFail(int errorCode, String errorMsg, List<?> data) {
                            callBack.onFail(errorCode, errorMsg, data);
                        }
                    }, scanTime, maxTryTime);
                } else {
                    //已连接直接操作
                    motor.sendMotorStop(callBack);
                    if (callBack != null)
                        callBack.onSuccess(200, null, null);
                }
            }
        }
    }

    /**
     * Same flow as curtainRunPercent for a shutter motor: it sends the given angle and registers
     * under 38.
     */
    public void shutterAngle(int angle, LightCurtainMotorShutter motor, IMsgCallBack callBack) {
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_SHUTTER_ANGLE, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_SHUTTER_ANGLE);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //当前正在扫描 不允许进行本次操作
            if (callBack != null)
                callBack.onFail(903, null, null);
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                //当前正在连接断开 不允许进行本次操作
                if (callBack != null)
                    callBack.onFail(903, null, null);
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTED) {
                    //未连接 连接并操作
                    //开始扫描
                    int scanTime = 10000;
                    int maxTryTime = 3;
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int msgId, String version, List<?> datas) {
                            motor.sendShutterAngle(angle, callBack);
                            if (callBack != null)
                                callBack.onSuccess(msgId, version, datas);
                        }

                        @Override
                        public void onFail(int errorCode, String errorMsg, List<?> data) {
                            callBack.onFail(errorCode, errorMsg, data);
                        }
                    }, scanTime, maxTryTime);
                } else {
                    //已连接直接操作
                    motor.sendShutterAngle(angle, callBack);
                    if (callBack != null)
                        callBack.onSuccess(200, null, null);
                }
            }
        }
    }

    /**
     * Same flow as curtainRunPercent: it sends a drag force and registers under 39.
     */
    public void curtainForce(int force, LightCurtainMotor motor, IMsgCallBack callBack) {
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_CURTAIN_FORCE, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_CURTAIN_FORCE);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //当前正在扫描 不允许进行本次操作
            if (callBack != null)
                callBack.onFail(903, null, null);
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                //当前正在连接断开 不允许进行本次操作
                if (callBack != null)
                    callBack.onFail(903, null, null);
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTED) {
                    //未连接 连接并操作
                    //开始扫描
                    int scanTime = 10000;
                    int maxTryTime = 3;
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int msgId, String version, List<?> datas) {
                            motor.sendDragForce(force, callBack);
                            if (callBack != null)
                                callBack.onSuccess(msgId, version, datas);
                        }

                        @Override
                        public void onFail(int errorCode, String errorMsg, List<?> data) {
                            callBack.onFail(errorCode, errorMsg, data);
                        }
                    }, scanTime, maxTryTime);
                } else {
                    //已连接直接操作
                    motor.sendDragForce(force, callBack);
                    if (callBack != null)
                        callBack.onSuccess(200, null, null);
                }
            }
        }
    }

    /**
     * Sends one percent to each motor in list order, 500 ms apart, on the thread that runs the
     * loop. It broadcasts progress after each send and stops early if the stop flag is set.
     * Example: with 3 motors it sends, broadcasts 1 of 3, waits, and so on to 3 of 3 and a last
     * wait, about 1.5 s in all, then calls onSuccess once.
     */
    public void curtainRunPercentOneByOne(List<LightCurtainMotor> motors, int persent, IMsgCallBack callBack) {
        // Clearing the flag first stops a stop request from an earlier run from ending this run
        // after the first motor.
        OPGATTAdapter.getInstance().setStopSendCommandOneByOne(false);
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_CURTAIN_PERCENT_ONE_BY_ONE, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_CURTAIN_PERCENT_ONE_BY_ONE);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //当前正在扫描 不允许进行本次操作
            if (callBack != null)
                callBack.onFail(903, null, null);
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                //当前正在连接断开 不允许进行本次操作
                if (callBack != null)
                    callBack.onFail(903, null, null);
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTED) {
                    //未连接 连接并操作
                    //开始扫描
                    int scanTime = 10000;
                    int maxTryTime = 3;
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int msgId, String version, List<?> datas) {
                            // The loop runs inside the connect callback, so its waits block
                            // whichever thread delivers that callback.
                            for (int i = 0; i < motors.size(); i++) {
                                LightCurtainMotor motor = motors.get(i);
                                // A null callback means each motor's own reply goes unheard; only
                                // the summary at the end reaches the caller.
                                motor.sendRunPersent(persent, null);
                                Intent intent = new Intent("progress_detail");
                                intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), i + 1, motors.size()));
                                BroadCastManager.getInstance().sendBroadCast(intent);

                                // The flag is checked after the send and broadcast, so the current
                                // motor always gets its command; breaking here skips that motor's
                                // wait.
                                if (OPGATTAdapter.getInstance().isStopSendCommandOneByOne()) {
                                    break;
                                }
                                // Commands are paced 500 ms apart, and the wait also runs after
                                // the last motor.
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Success is reported even when the loop broke early on the stop flag.
                            if (callBack != null)
                                callBack.onSuccess(msgId, version, datas);
                        }

                        @Override
                        public void onFail(int errorCode, String errorMsg, List<?> data) {
                            callBack.onFail(errorCode, errorMsg, data);
                        }
                    }, scanTime, maxTryTime);
                } else {
                    //已连接直接操作
                    for (int i = 0; i < motors.size(); i++) {
                        // The already-connected path is the same loop, run on the caller's thread.
                        LightCurtainMotor motor = motors.get(i);
                        motor.sendRunPersent(persent, null);
                        Intent intent = new Intent("progress_detail");
                        intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), i + 1, motors.size()));
                        BroadCastManager.getInstance().sendBroadCast(intent);
                        // A stop set during motor 2 of 4 ends the loop after motor 2's command;
                        // motors 3 and 4 get nothing.
                        if (OPGATTAdapter.getInstance().isStopSendCommandOneByOne()) {
                            break;
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reports 200 with no data, whether or not the loop ran through the whole
                    // list.
                    if (callBack != null)
                        callBack.onSuccess(200, null, null);
                }
            }
        }
    }

    /**
     * Same flow as curtainRunPercentOneByOne, sending one angle to each shutter motor and
     * registering under 41.
     */
    public void curtainShutterAngleOneByOne(List<LightCurtainMotorShutter> motors, int angle, IMsgCallBack callBack) {
        // Cleared so that a stale stop request does not cut this run short.
        OPGATTAdapter.getInstance().setStopSendCommandOneByOne(false);
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_SHUTTER_ANGLE_ONE_BY_ONE, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_SHUTTER_ANGLE_ONE_BY_ONE);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //当前正在扫描 不允许进行本次操作
            if (callBack != null)
                callBack.onFail(903, null, null);
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                //当前正在连接断开 不允许进行本次操作
                if (callBack != null)
                    callBack.onFail(903, null, null);
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTED) {
                    //未连接 连接并操作
                    //开始扫描
                    int scanTime = 10000;
                    int maxTryTime = 3;
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int msgId, String version, List<?> datas) {
                            // The loop runs inside the connect callback, 500 ms per motor, with
                            // null callbacks on each send.
                            for (int i = 0; i < motors.size(); i++) {
                                LightCurtainMotorShutter motor = motors.get(i);
                                motor.sendShutterAngle(angle, null);
                                Intent intent = new Intent("progress_detail");
                                intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), i + 1, motors.size()));
                                BroadCastManager.getInstance().sendBroadCast(intent);
                                // The check after the send means the motor just addressed always
                                // gets its angle before a stop takes effect.
                                if (OPGATTAdapter.getInstance().isStopSendCommandOneByOne()) {
                                    break;
                                }
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (callBack != null)
                                callBack.onSuccess(msgId, version, datas);
                        }

                        @Override
                        public void onFail(int errorCode, String errorMsg, List<?> data) {
                            callBack.onFail(errorCode, errorMsg, data);
                        }
                    }, scanTime, maxTryTime);
                } else {
                    //已连接直接操作
                    for (int i = 0; i < motors.size(); i++) {
                        // The already-connected path uses the same pacing, progress broadcast and
                        // stop check as the connect path.
                        LightCurtainMotorShutter motor = motors.get(i);
                        motor.sendShutterAngle(angle, null);
                        Intent intent = new Intent("progress_detail");
                        intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), i + 1, motors.size()));
                        BroadCastManager.getInstance().sendBroadCast(intent);
                        if (OPGATTAdapter.getInstance().isStopSendCommandOneByOne()) {
                            break;
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // One summary success, reported even after an early stop.
                    if (callBack != null)
                        callBack.onSuccess(200, null, null);
                }
            }
        }
    }

    /*
     * Sends single BLE commands from the app to lights and sensors over one gateway connection. Each
     * public method registers its callback with OPGATTAdapter under a fixed target code, records the
     * same code as the current target and loads a password. It then checks OPScanAdapter and
     * OPGATTAdapter: a running scan or a connection in progress ends at once with 903, an open link
     * sends the command directly, and any other state first scans and connects, then sends. Device
     * failures reach the caller as 901 with no data, while scan-and-connect failures pass their own
     * code through. The sensor delay batch keeps its position and failure count in instance fields, so
     * overlapping batches would overwrite each other.
     */
    /**
     * Each request writes the shared netType field and the current target before any check runs, so
     * the most recent request decides both values.
     */




    /**
     * 渐变机开关
     */
    public void sendGradualChangeEnable(BaseControlDevice baseDevice, boolean enable, IMsgCallBack iMsgCallBack) {
        // The cast throws ClassCastException before any adapter or target state is touched if the
        // device does not implement IMethod_GradualChange.
        IMethod_GradualChange device = (IMethod_GradualChange) baseDevice;
        // Target code 42 is used both as the key for the top callback and as the current target,
        // so the two numbers must change together.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_SET_GRADUAL_CHANGE_ENABLE, iMsgCallBack);
        netType = 1;//只走蓝牙通道
        BusinessManager.getInstance().setCurrentTarget(TARGET_SET_GRADUAL_CHANGE_ENABLE);
        // The password saved under "newpwd" is loaded through SPUtils before any command goes out,
        // so it is in place whichever connection path runs.
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        // A running scan (state 1) makes the request fail with 903 rather than be queued. Nothing
        // is sent and no retry is made.
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //正在扫描中
            if (iMsgCallBack != null) {
                iMsgCallBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                //正在连接网关
                if (iMsgCallBack != null) {
                    iMsgCallBack.onFail(903, null, null);
                }
            } else {
                // Any connect state other than 0 or 1 falls through to the scan-and-connect branch
                // below.
                if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) {
                    //已经连上网关
                    device.sendGradualChangeEnable(enable, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            // On success the device's code, message and data are forwarded
                            // unchanged.
                            iMsgCallBack.onSuccess(code, msg, data);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            // Every device-side failure becomes 901 with no message or data, so
                            // the device's own code never reaches the caller.
                            iMsgCallBack.onFail(901, null, null);
                        }
                    });
                } else {
                    //去连接网关
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            // This runs only after beginScanAndConnect reports success, so the
                            // command goes over the newly opened link. Its reply is mapped the
                            // same way as on the connected path.
                            device.sendGradualChangeEnable(enable, new IMsgCallBack() {
                                @Override
                                public void onSuccess(int code, String msg, List<?> data) {
                                    iMsgCallBack.onSuccess(code, msg, data);
                                }

                                @Override
                                public void onFail(int code, String msg, List<?> data) {
                                    iMsgCallBack.onFail(901, null, null);
                                }
                            });
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            // A scan or connect failure keeps its own code, message and data,
                            // unlike command failures, which become 901.
                            iMsgCallBack.onFail(code, msg, data);
                        }
                    }, 10000, 0x03);
                }
            }
        }
    }


    /**
     * 发送渐变机灯珠间切换的时间
     */
    public void sendGradualChangeTime(BaseControlDevice baseDevice, int gradualChangeTime, IMsgCallBack iMsgCallBack) {
        // Same flow as sendGradualChangeEnable, but under target code 43 and carrying a time value
        // instead of an on/off flag. The cast has the same precondition.
        IMethod_GradualChange device = (IMethod_GradualChange) baseDevice;
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_SET_GRADUAL_TIME, iMsgCallBack);
        netType = 1;//只走蓝牙通道
        // The current target must match the code passed to setTopCallBack above, here 43.
        BusinessManager.getInstance().setCurrentTarget(TARGET_SET_GRADUAL_TIME);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //正在扫描中
            if (iMsgCallBack != null) {
                iMsgCallBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                //正在连接网关
                if (iMsgCallBack != null) {
                    iMsgCallBack.onFail(903, null, null);
                }
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) {
                    //已经连上网关
                    device.sendGradualChangeTime(gradualChangeTime, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            iMsgCallBack.onSuccess(code, msg, data);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            // As on the enable path, any device failure is reported as 901 with
                            // null message and data.
                            iMsgCallBack.onFail(901, null, null);
                        }
                    });
                } else {
                    //去连接网关
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            device.sendGradualChangeTime(gradualChangeTime, new IMsgCallBack() {
                                @Override
                                public void onSuccess(int code, String msg, List<?> data) {
                                    iMsgCallBack.onSuccess(code, msg, data);
                                }

                                @Override
                                public void onFail(int code, String msg, List<?> data) {
                                    iMsgCallBack.onFail(901, null, null);
                                }
                            });
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            // The connect failure is passed through unchanged, so the caller can
                            // tell a link problem from a device refusal by code.
                            iMsgCallBack.onFail(code, msg, data);
                        }
                    }, 10000, 0x03);
                }
            }
        }

    }


    /**
     * 重启设备
     *
     * @param type  蓝牙或者wifi
     * @param target 要重启的目标设备
     * @param callBack
     */
    public void sendReboot(int type, BaseBLEDevice target, IMsgCallBack callBack) {
        // Target 45 is set first and then read back through getCurrentTarget, so the top callback
        // is keyed with whatever the current target holds after the set.
        BusinessManager.getInstance().setCurrentTarget(TARGET_REBOOT);
        OPGATTAdapter.getInstance().setTopCallBack(BusinessManager.getInstance().getCurrentTarget(), callBack);
        // Unlike the other requests, the channel comes from the caller instead of being fixed at
        // 1.
        netType = type;

        // A type of 1 uses the saved password. Any other value, for example 2, uses PSD_DEFAULT.
        if (netType == 1) {
            BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        } else {
            BusinessManager.getInstance().setPsd(PSD_DEFAULT);
        }
        // The refusal rules match the other requests: a scan or a connection in progress gives 903
        // and sends nothing.
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //正在扫描中
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                //正在连接网关
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) {
                    //已经连上网关
                    if (target instanceof BaseControlDevice) {
                        ((BaseControlDevice) target).sendReboot();
                    } else if (target instanceof BridgeDevice) {
                        ((BridgeDevice) target).sendRebootOneDevice();
                    }
                    // 200 is reported right after the reboot command is issued, with no reply from
                    // the device awaited. A target that is neither a BaseControlDevice nor a
                    // BridgeDevice sends nothing but still gets 200.
                    callBack.onSuccess(200, null, null);
                } else {
                    //去连接网关
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            // After connecting, the same type dispatch runs. The connect result's
                            // code, message and data are passed to onSuccess instead of a fixed
                            // 200.
                            if (target instanceof BaseControlDevice) {
                                ((BaseControlDevice) target).sendReboot();
                            } else if (target instanceof BridgeDevice) {
                                ((BridgeDevice) target).sendRebootOneDevice();
                            }
                            callBack.onSuccess(code, msg, data);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            // A connect failure is reported with its own values and no reboot is
                            // sent.
                            callBack.onFail(code, msg, data);
                        }
                    }, 10000, 0x03);
                }
            }
        }
    }


    /**
     * 传入多个设备进行延时设置
     *
     * @param callBack
     * @param delayTime 延时时间
     */
    public void sendSensorDelayTimeChangeOneByOne(List<Sensor> sensors, final int delayTime, IMsgCallBack callBack) {
        // Unlike the single-device requests, every early exit here resets the current target to
        // -1, so a refused batch does not leave code 46 set.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_SENSOR_DELAY_ONE_BY_ONE, callBack);
        netType = 1;//只走蓝牙通道
        BusinessManager.getInstance().setCurrentTarget(TARGET_SENSOR_DELAY_ONE_BY_ONE);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            // The target is cleared before reporting, so the 903 the caller sees comes with no
            // active target.
            setCurrentTarget(TARGET_NONE);
            //正在扫描中
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                setCurrentTarget(TARGET_NONE);
                //正在连接网关
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) {
                    //已经连上网关
                    doSensorDelayTimeChangeOneByOne(sensors, delayTime, callBack);
                } else {
                    // Before scanning, the GATT connect state type is set to 2 and the existing
                    // link is dropped, so the scan starts from a disconnected adapter. The other
                    // requests skip this step.
                    OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
                    OPGATTAdapter.getInstance().disConnect();
                    //去连接网关
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            // Batch work starts only once the connection succeeds, through the
                            // same helper as the already-connected path.
                            doSensorDelayTimeChangeOneByOne(sensors, delayTime, callBack);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            // On connect failure the target is cleared and the failure is passed
                            // through unchanged.
                            setCurrentTarget(TARGET_NONE);
                            if (callBack != null) {
                                callBack.onFail(code, msg, data);
                            }
                        }
                    }, 10000, 0x03);
                }
            }
        }
    }

    private void doSensorDelayTimeChangeOneByOne(List<Sensor> sensors, final int delayTime, IMsgCallBack callBack) {
        // A connected device from DeviceManager is required. Without one the batch ends at once
        // with 903 and the target cleared.
        if (DeviceManager.getInstance().getConnectDevice() != null) {
            // A null or empty list is not an error: it reports 200 without sending anything or
            // broadcasting progress.
            if (sensors != null && sensors.size() != 0) {
                // Sensors given up on are collected here and handed to onFail as the data list
                // when the batch ends.
                List<Sensor> failLightList = new ArrayList<>();
                curFailTimes = 0;
                curDeviceNum = 0;
                // Progress is broadcast before each send, giving the 1-based position and the
                // total. For three sensors the first message carries 1 and 3.
                Intent progressIntent = new Intent("progress_detail");
                progressIntent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), curDeviceNum + 1, sensors.size()));
                BroadCastManager.getInstance().sendBroadCast(progressIntent);
                LogUtils.d("Jas", String.format(BLEApplication.getInstance().getString(R.string.step), curDeviceNum + 1, sensors.size()));
                ((IMethod_Sensor) sensors.get(curDeviceNum)).sendPirSensorDelayTime(0, delayTime, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String msg, List<?> data) {
                        nextTest();
                    }

                    private void nextTest() {
                        // The index is advanced before the bounds check. With three sensors,
                        // indexes 0, 1 and 2 are sent, and the call that reaches 3 ends the batch.
                        curDeviceNum += 1;
                        if (curDeviceNum < sensors.size()) {
                            Intent progressIntent = new Intent("progress_detail");
                            progressIntent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), curDeviceNum + 1, sensors.size()));
                            LogUtils.d("Jas", String.format(BLEApplication.getInstance().getString(R.string.step), curDeviceNum + 1, sensors.size()));
                            BroadCastManager.getInstance().sendBroadCast(progressIntent);
                            try {
                                // A 320 ms pause comes before each following send. The sleep
                                // blocks the thread that delivered the callback.
                                Thread.sleep(320);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Passing this keeps the chain going, because the same callback
                            // decides what happens after the next sensor answers.
                            sensors.get(curDeviceNum).sendPirSensorDelayTime(0, delayTime, this);
                        } else {
                            // At the end of the list the target is cleared, then 200 is reported
                            // if no sensor failed, otherwise 901 with the failed sensors as data.
                            setCurrentTarget(TARGET_NONE);
                            if (failLightList.size() == 0) {
                                callBack.onSuccess(200, null, null);
                            } else {
                                //某些设备响应不了
                                callBack.onFail(901, null, failLightList);
                            }
                        }
                    }

                    @Override
                    public void onFail(int code, String msg, List<?> data) {
                        // Trace from a count of 0: the current sensor is resent after failures 1
                        // and 2. At failure 3 it is added to failLightList and nextTest moves on.
                        curFailTimes += 1;
                        if (curFailTimes < 3) {
                            try {
                                // The same 320 ms gap is kept before a retry as before a new
                                // sensor.
                                Thread.sleep(320);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            sensors.get(curDeviceNum).sendPirSensorDelayTime(0, delayTime, this);
                        } else {
                            setCurrentTarget(TARGET_NONE);
                            // The sensor is taken from curDeviceNum before nextTest advances the
                            // index, so the failed sensor is the one recorded.
                            Sensor sensor = sensors.get(curDeviceNum);
                            failLightList.add(sensor);
                            nextTest();
                        }
                    }
                });
            } else {
                // An empty or null list still completes the batch as a success with code 200.
                callBack.onSuccess(200, null, null);
            }
        } else {
            // Clearing the target here mirrors the early exits in
            // sendSensorDelayTimeChangeOneByOne.
            setCurrentTarget(TARGET_NONE);
            callBack.onFail(903, null, null);
        }

    }


    ////////////////////////////////启动待机/////////////////////////////////////////

    public void setStartUpLevelForLight(Light light, int starupType, int StartupBrightness, int StartupCCT, int StartupR, int StartupG, int StartupB, IMsgCallBack callBack) {
        // Same connect-then-send flow under target code 47. netType is fixed at 1 as in the other
        // single-device requests.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_SET_START_DIM, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_SET_START_DIM);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //正在扫描中
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                //正在连接网关
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) {
                    //已经连上网关
                    light.sendStartUp(starupType, StartupBrightness, StartupCCT, StartupR, StartupG, StartupB, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            callBack.onSuccess(code, msg, data);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            // Device failures become 901 with null message and data.
                            callBack.onFail(901, null, null);
                        }
                    });
                } else {
                    //去连接网关
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            // After a successful connect the same startup values are sent over the
                            // new link.
                            light.sendStartUp(starupType, StartupBrightness, StartupCCT, StartupR, StartupG, StartupB, new IMsgCallBack() {
                                @Override
                                public void onSuccess(int code, String msg, List<?> data) {
                                    callBack.onSuccess(code, msg, data);
                                }

                                @Override
                                public void onFail(int code, String msg, List<?> data) {
                                    callBack.onFail(901, null, null);
                                }
                            });
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            // A connect failure is passed through with its own code.
                            callBack.onFail(code, msg, data);
                        }
                    }, 10000, 0x03);
                }
            }
        }
    }

///////////////////////////////////////////////主动上报/////////////////////////////////////////

    //二氧化碳主动上报
    public void sendCO2ReportRules(SensorDaylightCO2 sensorDaylightCO2, int rule, IMsgCallBack callBack) {
        // Target code 48. Sets the CO2 report rule on a SensorDaylightCO2 and passes rule through
        // as given.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_SET_CO2_REPORT, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_SET_CO2_REPORT);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //正在扫描中
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                //正在连接网关
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) {
                    //已经连上网关
                    sensorDaylightCO2.sendCO2ReportRules(rule, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            callBack.onSuccess(code, msg, data);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            callBack.onFail(901, null, null);
                        }
                    });
                } else {
                    //去连接网关
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            // Runs only after scan and connect succeed.
                            sensorDaylightCO2.sendCO2ReportRules(rule, new IMsgCallBack() {
                                @Override
                                public void onSuccess(int code, String msg, List<?> data) {
                                    callBack.onSuccess(code, msg, data);
                                }

                                @Override
                                public void onFail(int code, String msg, List<?> data) {
                                    callBack.onFail(901, null, null);
                                }
                            });
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            callBack.onFail(code, msg, data);
                        }
                    }, 10000, 0x03);
                }
            }
        }
    }
    //TVOC主动上报
    public void sendVOCReportRules(SensorDaylightCO2 sensorDaylightCO2, int rule, IMsgCallBack callBack) {
        // Target code 49. Also takes a SensorDaylightCO2 but calls sendVOCReportRules; every other
        // step mirrors sendCO2ReportRules.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_SET_VOC_REPORT, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_SET_VOC_REPORT);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //正在扫描中
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                //正在连接网关
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) {
                    //已经连上网关
                    sensorDaylightCO2.sendVOCReportRules(rule, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            callBack.onSuccess(code, msg, data);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            callBack.onFail(901, null, null);
                        }
                    });
                } else {
                    //去连接网关
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            // Sent only once the new connection is up.
                            sensorDaylightCO2.sendVOCReportRules(rule, new IMsgCallBack() {
                                @Override
                                public void onSuccess(int code, String msg, List<?> data) {
                                    callBack.onSuccess(code, msg, data);
                                }

                                @Override
                                public void onFail(int code, String msg, List<?> data) {
                                    callBack.onFail(901, null, null);
                                }
                            });
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            callBack.onFail(code, msg, data);
                        }
                    }, 10000, 0x03);
                }
            }
        }
    }

    //PM25主动上报
    public void sendPM25ReportRules(SensorDaylightPM25 sensorDaylightPM25, int rule, IMsgCallBack callBack) {
        // Target code 50. Sends the rule to a SensorDaylightPM25 through the same busy check and
        // connect-then-send steps.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_SET_PM25_REPORT, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_SET_PM25_REPORT);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //正在扫描中
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                //正在连接网关
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) {
                    //已经连上网关
                    sensorDaylightPM25.sendPM25ReportRules(rule, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            callBack.onSuccess(code, msg, data);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            callBack.onFail(901, null, null);
                        }
                    });
                } else {
                    //去连接网关
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            // Sent over the link opened by beginScanAndConnect.
                            sensorDaylightPM25.sendPM25ReportRules(rule, new IMsgCallBack() {
                                @Override
                                public void onSuccess(int code, String msg, List<?> data) {
                                    callBack.onSuccess(code, msg, data);
                                }

                                @Override
                                public void onFail(int code, String msg, List<?> data) {
                                    callBack.onFail(901, null, null);
                                }
                            });
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            callBack.onFail(code, msg, data);
                        }
                    }, 10000, 0x03);
                }
            }
        }
    }

    //温湿度主动上报
    public void sendTempHumidityReportRules(IMethod_Report_TempHumidty tempHumidty, int rule, IMsgCallBack callBack) {
        // Target code 51. Accepts any IMethod_Report_TempHumidty, so the check and send logic does
        // not depend on a concrete sensor class.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_SET_TEMP_HUMIDITY_REPORT, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_SET_TEMP_HUMIDITY_REPORT);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //正在扫描中
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                //正在连接网关
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) {
                    //已经连上网关
                    tempHumidty.sendTempHumiReportRules(rule, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            callBack.onSuccess(code, msg, data);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            callBack.onFail(901, null, null);
                        }
                    });
                } else {
                    //去连接网关
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            // Sent only after the connection succeeds.
                            tempHumidty.sendTempHumiReportRules(rule, new IMsgCallBack() {
                                @Override
                                public void onSuccess(int code, String msg, List<?> data) {
                                    callBack.onSuccess(code, msg, data);
                                }

                                @Override
                                public void onFail(int code, String msg, List<?> data) {
                                    callBack.onFail(901, null, null);
                                }
                            });
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            callBack.onFail(code, msg, data);
                        }
                    }, 10000, 0x03);
                }
            }
        }
    }
    //光照度主动上报
    public void sendLuxReportRules(IMethod_Report_Lux lux, int rule, IMsgCallBack callBack) {
        // Target code 52. Accepts any IMethod_Report_Lux and follows the same busy check, connect
        // and send steps as the other report-rule requests.
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_SET_LUX_REPORT, callBack);
        netType = 1;
        BusinessManager.getInstance().setCurrentTarget(TARGET_SET_LUX_REPORT);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //正在扫描中
            if (callBack != null) {
                callBack.onFail(903, null, null);
            }
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                //正在连接网关
                if (callBack != null) {
                    callBack.onFail(903, null, null);
                }
            } else {
                if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTED) {
                    //已经连上网关
                    lux.sendLuxReportRules(rule, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            callBack.onSuccess(code, msg, data);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            callBack.onFail(901, null, null);
                        }
                    });
                } else {
                    //去连接网关
                    OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            // Sent over the new link once scan and connect report success.
                            lux.sendLuxReportRules(rule, new IMsgCallBack() {
                                @Override
                                public void onSuccess(int code, String msg, List<?> data) {
                                    callBack.onSuccess(code, msg, data);
                                }

                                @Override
                                public void onFail(int code, String msg, List<?> data) {
                                    callBack.onFail(901, null, null);
                                }
                            });
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            // A scan or connect failure keeps its own code, message and data.
                            callBack.onFail(code, msg, data);
                        }
                    }, 10000, 0x03);
                }
            }
        }
    }



    /*
     * Runs Bluetooth operations on lights and devices: it records the current operation code, network
     * type and stored password, checks scan and connection state through OPScanAdapter and
     * OPGATTAdapter, reconnects when needed, and then drives work across many devices in order.
     * Power-on settings are sent one light at a time, with up to three attempts, and progress is
     * broadcast as each light starts. Source-type version queries walk an index from 0 up to the
     * largest source-type count seen among the devices. The fields currentTarget, curDeviceNum,
     * curFailTimes and nowSourceTypeNum are shared by these asynchronous chains, which reset and
     * advance them as they run, and isAllowProcessData reads currentTarget to decide whether incoming
     * data is processed.
     */

    /**
     * Registers callBack as the top callback under 53, sets the target to 53 and loads the
     * password saved under "newpwd", which defaults to an empty string. If scanning is in progress
     * or the connect state is 0, it fails at once with 903 and resets the target to -1. Connect
     * state 1 starts the batch directly. Any other state disconnects and runs scan-and-connect,
     * then starts the batch on success or passes the failure on unchanged.
     */
    public void sendPowerOnLevelOneByOne(List<Light> lightList, int mode, int bright, int cct, int r, int g, int b, IMsgCallBack callBack) {
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_POWER_ON_LEVEL_ONE_BY_ONE, callBack);

        setNetType(1);
        BusinessManager.getInstance().setCurrentTarget(TARGET_POWER_ON_LEVEL_ONE_BY_ONE);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        // A scan state of 1 means a scan is running, so no connection is tried and the caller gets
        // 903.
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            setCurrentTarget(TARGET_NONE);
            if (null != callBack)
                callBack.onFail(903, null, null);
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                setCurrentTarget(TARGET_NONE);
                if (null != callBack)
                    callBack.onFail(903, null, null);
            } else if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTED) {
                OPGATTAdapter.getInstance().setGattConnectStateType(OPGATTAdapter.STATE_BREAK_CONNECT_MANNUAL);
                OPGATTAdapter.getInstance().disConnect();
                // The reconnect gets 10 * 1000, which is 10000, and 3, the same values used by
                // every reconnect in this class.
                OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String msg, List<?> data) {
                        doPowerOnLevelSetOneByOne(lightList, mode, bright, cct, r, g, b, callBack);
                    }

                    @Override
                    public void onFail(int code, String msg, List<?> data) {
                        setCurrentTarget(TARGET_NONE);
                        if (null != callBack)
                            callBack.onFail(code, msg, data);
                    }
                }, 10 * 1000, 3);
            } else {
                doPowerOnLevelSetOneByOne(lightList, mode, bright, cct, r, g, b, callBack);
            }
        }
    }


    /**
     * Works only while DeviceManager has a connected device; if there is none, it fails with 903.
     * A null or empty list succeeds with 200 and sends nothing. Otherwise one callback object
     * handles every light and re-sends through itself, so the lights are handled strictly in list
     * order. The caller gets 200 if no light failed, or 901 with the failed lights as data.
     */
    private void doPowerOnLevelSetOneByOne(final List<Light> lightList, final int mode, final int bright, final int cct, final int r, final int g, final int b, IMsgCallBack callBack) {
        if (DeviceManager.getInstance().getConnectDevice() != null) {
            if (null != lightList && lightList.size() != 0) {
                // Holds the lights that failed all their attempts, and becomes the data of the
                // final 901 failure.
                final List<Light> failLightList = new ArrayList<>();
                curFailTimes = 0;
                curDeviceNum = 0;
                //开始第一个
                Intent intent = new Intent("progress_detail");
                // The step text is formatted with a 1-based position and the total, so the first
                // of 5 lights is shown as (1, 5).
                intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), curDeviceNum + 1, lightList.size()));
                BroadCastManager.getInstance().sendBroadCast(intent);
                LogUtils.d("Jas", String.format(BLEApplication.getInstance().getString(R.string.step), curDeviceNum + 1, lightList.size()));

                lightList.get(curDeviceNum).sendStartUp(mode, bright, cct, r, g, b, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String msg, List<?> data) {
                        nextTest();
                    }

                    // Moves to the next light or ends the batch. With 3 lights, success at index 2
                    // raises the index to 3, which is not below 3, so the result is reported.
                    private void nextTest() {
                        curDeviceNum++;
                        if (curDeviceNum < lightList.size()) {
                            Intent intent = new Intent("progress_detail");
                            intent.putExtra("key_progress_detail", String.format(BLEApplication.getInstance().getString(R.string.step), curDeviceNum + 1, lightList.size()));
                            LogUtils.d("Jas", String.format(BLEApplication.getInstance().getString(R.string.step), curDeviceNum + 1, lightList.size()));
                            BroadCastManager.getInstance().sendBroadCast(intent);
                            try {
                                // Waits 320 ms between sends, and this blocks whatever thread
                                // delivers the callback.
                                Thread.sleep(320);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Passing this keeps the same callback, so failLightList and nextTest
                            // stay shared across all lights.
                            lightList.get(curDeviceNum).sendStartUp(mode, bright, cct, r, g, b, this);
                        } else {
                            setCurrentTarget(TARGET_NONE);//复位
                            if (failLightList.size() == 0) {
                                callBack.onSuccess(200, null, null);
                            } else {
                                callBack.onFail(901, null, failLightList);
                            }
                        }
                    }

                    @Override
                    public void onFail(int code, String msg, List<?> data) {
                        // With the counter at 0, the first failure makes 1 and the second makes 2,
                        // and each resends after 320 ms. The third makes 3, which records the
                        // light as failed and moves on.
                        curFailTimes++;
                        if (curFailTimes < 3) {
                            //再次重发
                            try {
                                Thread.sleep(320);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            lightList.get(curDeviceNum).sendStartUp(mode, bright, cct, r, g, b, this);
                        } else {
                            setCurrentTarget(TARGET_NONE);//复位
                            // The failed light is added to the list, and the batch then continues
                            // with the next light.
                            failLightList.add(lightList.get(curDeviceNum));
                            nextTest();
                        }
                    }
                });
            } else {
                callBack.onSuccess(200, null, null);
            }
        } else {
            // No connected device means nothing can be sent, so the target is reset and 903 is
            // returned.
            setCurrentTarget(TARGET_NONE);//复位
            callBack.onFail(903, null, null);
        }
    }

    /**
     * Uses the same scan and connection checks as the power-on batch, under code 54. It does not
     * disconnect before scan-and-connect, and it does not reset the target on failure. Once
     * connected, the single device runs the query and reports straight to callBack.
     */
    public void sendSourceTypeVersionQuery(BaseControlDevice device, int sourceTypeNum, IMsgCallBack callBack) {
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_SOURCETYPE_VERSION_QUERY, callBack);

        setNetType(1);
        BusinessManager.getInstance().setCurrentTarget(TARGET_SOURCETYPE_VERSION_QUERY);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //如果扫描中 禁止进行连接 直接返回错误
            if (null != callBack)
                callBack.onFail(903, null, null);
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                if (null != callBack)
                    callBack.onFail(903, null, null);
            } else if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTED) {
                OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String msg, List<?> data) {
                        device.sendSourceTypeVersionQuery(sourceTypeNum, callBack);
                    }

                    @Override
                    public void onFail(int code, String msg, List<?> data) {
                        if (null != callBack)
                            callBack.onFail(code, msg, data);
                    }
                }, 10 * 1000, 3);
            } else {
                device.sendSourceTypeVersionQuery(sourceTypeNum, callBack);
            }
        }
    }

    /**
     * 查询一堆设备的源版本
     *
     * @param topDevices 要查询的设备
     * @param isRetry    连接不上是否重试
     * @param callBack
     */
    public void queryDevicesSourceTypeVersion(final List<BaseControlDevice> topDevices, final boolean isRetry, IMsgCallBack callBack) {
        // If the target is already 10 or 11, it is kept, so this query can run inside those
        // operations. Otherwise the target becomes 55. The top callback is always registered under
        // 55.
        if (BusinessManager.getInstance().getCurrentTarget() != TARGET_MESH_OTA && BusinessManager.getInstance().getCurrentTarget() != TARGET_SINGLE_OTA) {
            BusinessManager.getInstance().setCurrentTarget(TARGET_GROUP_SOURCETYPE_VERSION_QUERY);
        }
        OPGATTAdapter.getInstance().setTopCallBack(TARGET_GROUP_SOURCETYPE_VERSION_QUERY, callBack);
        setNetType(1);
        BusinessManager.getInstance().setPsd((String) SPUtils.get("newpwd", ""));
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //如果扫描中 禁止进行连接 直接返回错误
            if (null != callBack)
                callBack.onFail(903, null, null);
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == OPGATTAdapter.STATE_CONNECTING) {
                if (null != callBack)
                    callBack.onFail(903, null, null);
            } else if (OPGATTAdapter.getInstance().getConnectState() != OPGATTAdapter.STATE_CONNECTED) {
                OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String msg, List<?> data) {
                        // The brief list is cleared and refilled with topDevices before the query
                        // starts.
                        DeviceManager.getInstance().initBriefList();
                        for (int i = 0; i < topDevices.size(); i++) {
                            DeviceManager.getInstance().addOrUpdateBriefScanDevice(topDevices.get(i), false);
                        }
                        //进行查询逻辑
                        nowSourceTypeNum = 0;
                        if (null != DeviceManager.getInstance().getConnectDevice()) {
                            DeviceManager.getInstance().getConnectDevice().sourceTypeVersionSearchQuick(nowSourceTypeNum, isRetry, new IMsgCallBack() {
                                @Override
                                public void onSuccess(int code, String msg, List<?> data) {
                                    nextSourceTypeCheck(topDevices, callBack);
                                }

                                @Override
                                public void onFail(int code, String msg, List<?> data) {
                                    nextSourceTypeCheck(topDevices, callBack);
                                }
                            });
                        } else {
                            if (null != callBack)
                                callBack.onFail(903, null, null);
                        }
                    }

                    @Override
                    public void onFail(int code, String msg, List<?> data) {
                        if (null != callBack)
                            callBack.onFail(code, null, null);
                    }
                }, 10 * 1000, 3);
            } else {
                // The already-connected path does the same brief-list setup and starts at index 0.
                DeviceManager.getInstance().initBriefList();
                for (int i = 0; i < topDevices.size(); i++) {
                    DeviceManager.getInstance().addOrUpdateBriefScanDevice(topDevices.get(i), false);
                }
                //进行查询逻辑
                nowSourceTypeNum = 0;
                if (null != DeviceManager.getInstance().getConnectDevice()) {
                    DeviceManager.getInstance().getConnectDevice().sourceTypeVersionSearchQuick(nowSourceTypeNum, true, new IMsgCallBack() {
                        @Override
                        public void onSuccess(int code, String msg, List<?> data) {
                            nextSourceTypeCheck(topDevices, callBack);
                        }

                        @Override
                        public void onFail(int code, String msg, List<?> data) {
                            nextSourceTypeCheck(topDevices, callBack);
                        }
                    });
                } else {
                    if (null != callBack)
                        callBack.onFail(903, null, null);
                }
            }
        }
    }


    /**
     * 源版本查询下一个数据
     *
     * @param deviceList 设备列表
     */
    private void nextSourceTypeCheck(final List<BaseControlDevice> deviceList, final IMsgCallBack callBack) {
        int maxSourceTypeNum = 1;
        for (BaseControlDevice device : deviceList) {
            // A device whose map holds more entries than its reported count still raises the
            // bound.
            maxSourceTypeNum = Math.max(maxSourceTypeNum, device.getSourceTypeVersionMap().size());
            maxSourceTypeNum = Math.max(maxSourceTypeNum, device.getSourcetypeNum());
        }
        LogUtils.d("Jastl", "maxSourceTypeNum:" + maxSourceTypeNum + " nowSourceTypeNum:" + nowSourceTypeNum);
        if ((maxSourceTypeNum - 1) > nowSourceTypeNum) {
            nowSourceTypeNum++;
            LogUtils.d("Jastl", "需要概要查询的sourceTypeNum：" + nowSourceTypeNum);
            DeviceManager.getInstance().getConnectDevice().sourceTypeVersionSearchQuick(nowSourceTypeNum, true, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> data) {
                    nextSourceTypeCheck(deviceList, callBack);
                }

                @Override
                public void onFail(int code, String msg, List<?> data) {
                    nextSourceTypeCheck(deviceList, callBack);
                }
            });
        } else {
            LogUtils.d("Jastl", "是否需要升级 查询成功=============================  没有需要概要查询的sourceTypeNum");
            if (null != callBack)
                callBack.onSuccess(200, null, null);
        }
    }

    /**
     * 种类版本查询
     *
     * @param productClass
     * @param productSku
     * @param isRetry
     * @param callBack
     */
    public void queryOnlyVersionOrAllSourceType(final short productClass, final short productSku, boolean isRetry, IMsgCallBack callBack) {
        LogUtils.d("Jas", "开始组播查询设备子固件版本: cls = " + productClass + " sku = " + productSku);
        final List<BaseControlDevice> notSupportSourceTypeList = new ArrayList<>();
        final List<BaseControlDevice> supportSourceTypeList = new ArrayList<>();
        //整理
        List<BaseControlDevice> list = DeviceManager.getInstance().getBleList(false);
        for (int i = 0; i < list.size(); i++) {
            BaseControlDevice device = list.get(i);
            // Class 0 with sku 0 selects every device, with no matching check.
            if (productClass == 0 && productSku == 0) {
                if (device.getVersion() < 4266) {
                    notSupportSourceTypeList.add(device);
                } else {
                    supportSourceTypeList.add(device);
                }
                DeviceManager.getInstance().addOrUpdateBriefScanDevice(device, false);
            } else if (productClass == device.getProductClass() && productSku == device.getProductSku()) {
                if (device.getVersion() < 4266) {
                    notSupportSourceTypeList.add(device);
                } else {
                    supportSourceTypeList.add(device);
                }
                DeviceManager.getInstance().addOrUpdateBriefScanDevice(device, false);
            }

        }
        LogUtils.d("jas", "不支持sourcetype的设备 notSupportSourceTypeList:" + notSupportSourceTypeList.size());
        LogUtils.d("jas", "支持sourcetype的设备 supportSourceTypeList:" + supportSourceTypeList.size());
        if (ListUtil.isEmpty(notSupportSourceTypeList)) {
            queryDevicesSourceTypeVersion(supportSourceTypeList, isRetry, callBack);
        } else {
            queryDevicesVersion(notSupportSourceTypeList, isRetry, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> data) {
                    // When there are no newer devices, the plain version query's msg and data are
                    // passed on with 200.
                    if (supportSourceTypeList.size() == 0) {
                        LogUtils.d("Jas", "不支持soucetype设备查询成功，支持的设备数目为0，成功");
                        if (null != callBack)
                            callBack.onSuccess(200, msg, data);
                    } else {
                        LogUtils.d("Jas", "不支持soucetype设备查询成功，开始查询支持sourcetype的设备" + supportSourceTypeList.size());
                        queryDevicesSourceTypeVersion(supportSourceTypeList, isRetry, callBack);
                    }
                }

                @Override
                public void onFail(int code, String msg, List<?> data) {
                    // A failed plain version query still leads on: with no newer devices it
                    // reports 200, and otherwise the source-type query runs.
                    if (supportSourceTypeList.size() == 0) {
                        LogUtils.d("Jas", "不支持soucetype设备查询失败，支持的设备数目为0，成功");
                        if (null != callBack)
                            callBack.onSuccess(200, msg, data);
                    } else {
                        LogUtils.d("Jas", "不支持soucetype设备查询失败，开始查询支持sourcetype的设备" + supportSourceTypeList.size());
                        queryDevicesSourceTypeVersion(supportSourceTypeList, isRetry, callBack);
                    }
                }
            });
        }
    }

    /**
     * 种类版本查询 检查版本号位置
     *
     * @param productClass
     * @param productSku
     * @param isRetry
     * @param callBack
     */
    public void queryOnlyVersionOrAllSourceTypeCheckVersion(final short productClass, final short productSku, boolean isRetry, IMsgCallBack callBack) {
        LogUtils.d("Jas", "mesh升级等待很长时间，查询版本号度设备: cls = " + productClass + " sku = " + productSku);
        List<BaseControlDevice> list = DeviceManager.getInstance().getBleList(false);
        List<BaseControlDevice> supportSourceTypeList = new ArrayList<>();

        for (BaseControlDevice device : list) {
            if ((productClass == device.getProductClass()) && (productSku == device.getProductSku())) {
                supportSourceTypeList.add(device);
                DeviceManager.getInstance().addOrUpdateBriefScanDevice(device, false);
            }
        }
        //只查询版本号
        if (OTAMaganer.getInstance().getSkuCloudVersion(productClass, productSku, 0) < 4266) {
            queryDevicesVersion(supportSourceTypeList, isRetry, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> data) {
                    if (null != callBack)
                        callBack.onSuccess(200, msg, data);
                }

                @Override
                public void onFail(int code, String msg, List<?> data) {
                    if (null != callBack)
                        callBack.onSuccess(901, msg, data);
                }
            });
        } else {
            queryDevicesSourceTypeVersion(supportSourceTypeList, isRetry, new IMsgCallBack() {
                @Override
                public void onSuccess(int code, String msg, List<?> data) {
                    if (null != callBack)
                        callBack.onSuccess(200, msg, data);
                }

                @Override
                public void onFail(int code, String msg, List<?> data) {
                    if (null != callBack)
                        callBack.onSuccess(901, msg, data);
                }
            });
        }
    }

    /**
     * Returns false while the current target is 0, 2, 6, 7, 10, 11, 13, 14, 17, 20, 24, 35, 53 or
     * 55, and true otherwise. That includes -1, the value set after the power-on chain ends, and
     * 54.
     */
    public boolean isAllowProcessData() {
        if (getCurrentTarget() == TARGET_PAIR || getCurrentTarget() == TARGET_REFRESH_DEVICES || getCurrentTarget() == TARGET_FIND_FORGET_DEVICES
                || getCurrentTarget() == TARGET_IFTTT_SET || getCurrentTarget() == TARGET_GROUP_JOIN_REMOVE_DEVICES || getCurrentTarget() == TARGET_JOIN_GROUP
                || getCurrentTarget() == TARGET_QUIT_GROUP || getCurrentTarget() == TARGET_GROUP_SET_SCENE || getCurrentTarget() == TARGET_DELELTE_DEVICES_ONE_BY_ONE ||
                getCurrentTarget() == TARGET_MESH_OTA || getCurrentTarget() == TARGET_SMATRHOME_OTA
                || getCurrentTarget() == TARGET_SINGLE_OTA
                || getCurrentTarget() == TARGET_POWER_ON_LEVEL_ONE_BY_ONE
                || getCurrentTarget() == TARGET_GROUP_SOURCETYPE_VERSION_QUERY) {
            return false;
        }
        return true;
    }


    public int getCurrentBusiness() {
        return currentBusiness;
    }

    public int getCurrentTarget() {
        return currentTarget;
    }

    public AddQuitGroupParm getLastAddDelGroupParm() {
        return lastAddDelGroupParm;
    }

    public void setLastAddDelGroupParm(AddQuitGroupParm lastAddDelGroupParm) {
        this.lastAddDelGroupParm = lastAddDelGroupParm;
    }

    public SaveSceneParam getLastSaveSceneParam() {
        return lastSaveSceneParam;
    }

    public void setLastSaveSceneParam(SaveSceneParam lastSaveSceneParam) {
        this.lastSaveSceneParam = lastSaveSceneParam;
    }

    public int getNetType() {
        return netType;
    }

    /**
     * The operations in this class always pass 1 here.
     */
    public void setNetType(int netType) {
        this.netType = netType;
    }

    /**
     * Returns the password that the operations load from the "newpwd" entry and store through the
     * singleton's setPsd.
     */
    public String getPsd() {
        return psd;
    }

}
