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
package com.ixvizo.sdk.manger;

import android.content.Intent;
import com.ixvizo.sdk.R;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.Light;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.SPUtils;
import com.ixvizo.sdk.util.business.ListUtil;
import com.ixvizo.sdk.vo.AddQuitGroupParm;
import com.ixvizo.sdk.vo.SaveSceneParam;

import java.util.ArrayList;
import java.util.List;

public class BusinessManager {
    /**
     * Operation code set at the start of each operation here and matching the code given to
     * setTopCallBack (53, 54 or 55). The power-on chain sets it back to -1 when it ends or fails,
     * and isAllowProcessData checks it.
     */
    private int currentTarget;/**当前操作类型 和topcallback一致**/
    private String psd;/**密码**/
    /**
     * Every public operation in this class sets this to 1 before it checks the connection.
     */
    private int netType;/**网络类型 1：蓝牙 **/

    /**
     * Registers callBack as the top callback under 53, sets the target to 53 and loads the
     * password saved under "newpwd", which defaults to an empty string. If scanning is in progress
     * or the connect state is 0, it fails at once with 903 and resets the target to -1. Connect
     * state 1 starts the batch directly. Any other state disconnects and runs scan-and-connect,
     * then starts the batch on success or passes the failure on unchanged.
     */
    public void sendPowerOnLevelOneByOne(List<Light> lightList, int mode, int bright, int cct, int r, int g, int b, IMsgCallBack callBack) {
        OPGATTAdapter.getInstance().setTopCallBack(53, callBack);

        setNetType(1);
        BusinessManager.getInstance().setCurrentTarget(53);
        String password = (String) SPUtils.get("newpwd", "");
        BusinessManager.getInstance().setPsd(password);
        // A scan state of 1 means a scan is running, so no connection is tried and the caller gets
        // 903.
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            setCurrentTarget(-1);
            if (null != callBack)
                callBack.onFail(903, null, null);
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                setCurrentTarget(-1);
                if (null != callBack)
                    callBack.onFail(903, null, null);
            } else if (OPGATTAdapter.getInstance().getConnectState() != 1) {
                OPGATTAdapter.getInstance().setGattConnectStateType(2);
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
                        setCurrentTarget(-1);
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
     * Index into lightList of the light now being sent to; set to 0 when a batch starts.
     */
    private int curDeviceNum = 0;/**当前第几个设备**/
    /**
     * Counts failed sends for onFail to compare with 3; set to 0 when a batch starts.
     */
    private int curFailTimes;/**当前重试次数**/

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
                            setCurrentTarget(-1);//复位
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
                            setCurrentTarget(-1);//复位
                            // The failed light is added to the list, and the batch then continues
                            // with the next light.
                            Light fail = lightList.get(curDeviceNum);
                            failLightList.add(fail);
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
            setCurrentTarget(-1);//复位
            callBack.onFail(903, null, null);
        }
    }

    /**
     * Uses the same scan and connection checks as the power-on batch, under code 54. It does not
     * disconnect before scan-and-connect, and it does not reset the target on failure. Once
     * connected, the single device runs the query and reports straight to callBack.
     */
    public void sendSourceTypeVersionQuery(BaseControlDevice device, int sourceTypeNum, IMsgCallBack callBack) {
        OPGATTAdapter.getInstance().setTopCallBack(54, callBack);

        setNetType(1);
        BusinessManager.getInstance().setCurrentTarget(54);
        String password = (String) SPUtils.get("newpwd", "");
        BusinessManager.getInstance().setPsd(password);
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //如果扫描中 禁止进行连接 直接返回错误
            if (null != callBack)
                callBack.onFail(903, null, null);
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                if (null != callBack)
                    callBack.onFail(903, null, null);
            } else if (OPGATTAdapter.getInstance().getConnectState() != 1) {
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
        if (BusinessManager.getInstance().getCurrentTarget() != 10 && BusinessManager.getInstance().getCurrentTarget() != 11) {
            BusinessManager.getInstance().setCurrentTarget(55);
        }
        OPGATTAdapter.getInstance().setTopCallBack(55, callBack);
        setNetType(1);
        String password = (String) SPUtils.get("newpwd", "");
        BusinessManager.getInstance().setPsd(password);
        if (OPScanAdapter.getInstance().getScanState() == 1) {
            //如果扫描中 禁止进行连接 直接返回错误
            if (null != callBack)
                callBack.onFail(903, null, null);
        } else {
            if (OPGATTAdapter.getInstance().getConnectState() == 0) {
                if (null != callBack)
                    callBack.onFail(903, null, null);
            } else if (OPGATTAdapter.getInstance().getConnectState() != 1) {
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
     * Index of the source type being queried; set to 0 before each query starts.
     */
    private int nowSourceTypeNum;

    /**
     * 源版本查询下一个数据
     *
     * @param deviceList 设备列表
     */
    private void nextSourceTypeCheck(final List<BaseControlDevice> deviceList, IMsgCallBack callBack) {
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
            DeviceManager.getInstance().getConnectDevice().sourceTypeVersionSearchQuick(nowSourceTypeNum, true, callBack);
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
        if (getCurrentTarget() == 2 || getCurrentTarget() == 0 || getCurrentTarget() == 7
                || getCurrentTarget() == 13 || getCurrentTarget() == 24 || getCurrentTarget() == 6
                || getCurrentTarget() == 20 || getCurrentTarget() == 17 || getCurrentTarget() == 35 ||
                getCurrentTarget() == 10 || getCurrentTarget() == 14
                || getCurrentTarget() == 11
                || getCurrentTarget() == 53
                || getCurrentTarget() == 55) {
            return false;
        }
        return true;
    }

    /**
     * Only read through getCurrentBusiness.
     */
    private int currentBusiness;

    public int getCurrentBusiness() {
        return currentBusiness;
    }

    public int getCurrentTarget() {
        return currentTarget;
    }

    /**
     * Starts as a new empty object, so the getter returns null only if null is set.
     */
    private AddQuitGroupParm lastAddDelGroupParm = new AddQuitGroupParm();
    public AddQuitGroupParm getLastAddDelGroupParm() {
        return lastAddDelGroupParm;
    }

    public void setLastAddDelGroupParm(AddQuitGroupParm lastAddDelGroupParm) {
        this.lastAddDelGroupParm = lastAddDelGroupParm;
    }

    /**
     * Starts as a new empty object, so the getter returns null only if null is set.
     */
    private SaveSceneParam lastSaveSceneParam = new SaveSceneParam();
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
