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
package com.ixvizo.sdk.manger;

import com.ixvizo.sdk.bleinterface.IHttpCallBack;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.model.Room;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.PhoneUtil;
import com.ixvizo.sdk.util.SKUUtil;
import com.ixvizo.sdk.util.SPUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BusinessManager {

    /**
     * Set to 1 by restoreSingleDevice before a reset starts.
     */
    private int netType;

    /**
     * Cleared at the start of downLoadProjectData.
     */
    private String returnMsg;

    /**
     * Completion markers for the five project-data requests (1 device, 2 room, 3 ifttt, 4
     * device-ifttt, 5 manager). A marker is added on fresh data and also on error 12, and the
     * poller waits for five entries.
     */
    private ArrayList<Object> downloadProjectDataCallBacks = new ArrayList<>();

    /**
     * Markers only for requests that returned fresh data through onSuccess. The manager request
     * never adds here, so this list holds at most four entries. Its contents pick which database
     * handlers run, and its size is the target for the second phase.
     */
    private ArrayList<Object> downloadProjectDataRealSuccesss = new ArrayList<>();

    /**
     * Markers added by database handlers that reported success. The second phase waits until this
     * list is as long as the fresh-data list.
     */
    private ArrayList<Object> dealdownloadProjectDataCallBacks = new ArrayList<>();

    /**
     * Completion markers 1 to 3 for the trigger, app-update and SKU requests of downLoadBasicData.
     */
    private ArrayList<Object> downloadBasicDataCallBacks = new ArrayList<>();
    //保证失败只回调一次
    private Boolean canDownLoadProjectDataCallBack;
    /**
     * Counterpart flag for downLoadBasicData. Its polling loop does not watch this flag, so after
     * a failure the loop still runs to the count or the timeout and then exits without a callback.
     */
    private Boolean canDownloadBasicDatasCallBack;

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
                                                                List<BaseControlDevice> mDeviceList = DeviceManager.getInstance().getBleList(true);
                                                                AreaManager.getInstance().checkData(mDeviceList);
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
            if (OPGATTAdapter.getInstance().getConnectState() != 0) {
                if (OPGATTAdapter.getInstance().getConnectState() == 1) {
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
}
