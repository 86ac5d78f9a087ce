/*
 * Firmware-update helpers for bridge devices, with a Bluetooth path and a device-hotspot path. On
 * the Bluetooth path, bleConnect sets up the shared BusinessManager, OPScanAdapter and
 * OPGATTAdapter singletons and connects, and sendBleData then streams the firmware file over GATT.
 * On the hotspot path, apConnect finds and joins the device's access point and uploads over HTTP,
 * while sendAPData uploads without joining any network itself. Every firmware file is resolved as
 * otaPath/<class-sku string>/bridge-<otaType>.bin, and outcomes are reported through IMsgCallBack
 * with 200 on success.
 */
package com.ixvizo.smarthome.rn2native;

import com.ixvizo.sdk.bleinterface.IHttpCallBack;
import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.device.BridgeDevice;
import com.ixvizo.sdk.manger.BusinessManager;
import com.ixvizo.sdk.manger.DeviceManager;
import com.ixvizo.sdk.manger.InterFaceManager;
import com.ixvizo.sdk.manger.OPGATTAdapter;
import com.ixvizo.sdk.manger.OPScanAdapter;
import com.ixvizo.sdk.manger.OTAMaganer;
import com.ixvizo.sdk.manger.wifi.IxvizoWifiManager;
import com.ixvizo.sdk.util.FileUtil;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.sdk.util.PhoneUtil;
import com.ixvizo.sdk.util.SKUUtil;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class OtaUtils {
    /**
     * Scan timeout in milliseconds used by the OTA-starting bleConnect; the other overload passes
     * 10 * 1000 instead.
     */
    public static final int OTA_SCAN_TIME = 15000;

    /**
     * 蓝牙连接（需要蓝牙地址）
     *
     * @param psd
     * @param mac
     */
    public static void bleConnect(String psd, String mac, final short otaType, final IMsgCallBack callBack) {
        // Target 14 is the key under which the callback is registered with OPGATTAdapter below,
        // and sendBleData sets the same target.
        BusinessManager.getInstance().setCurrentTarget(14);
        BusinessManager.getInstance().setNetType(1);
        //设置密码
        BusinessManager.getInstance().setPsd(psd);
        //设置连接地址
        OPScanAdapter.getInstance().setConfirmConnectMac(mac);
        //连接回调
        OPGATTAdapter.getInstance().setTopCallBack(BusinessManager.getInstance().getCurrentTarget(), callBack);
        //连接
        OPGATTAdapter.getInstance().setGattConnectStateType(2);

        // Disconnects first, then branches on the resulting states. A scan state of 1 fails with
        // 903. A connect state other than 0 or 1, for example 2, starts a scan-and-connect. State
        // 1 looks the device up and sends the start-OTA command. State 0 fails with 903.
        OPGATTAdapter.getInstance().disConnect();
        if (OPScanAdapter.getInstance().getScanState() != 1) {
            if (OPGATTAdapter.getInstance().getConnectState() != 0 && OPGATTAdapter.getInstance().getConnectState() != 1) {
                // Scan success is reported as 200 whatever code the scanner gave. Scan failure
                // passes the scanner's code through.
                OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String msg, List<?> list) {
                        callBack.onSuccess(200, "蓝牙连接成功", null);
                    }

                    @Override
                    public void onFail(int code, String msg, List<?> list) {
                        callBack.onFail(code, "连接失败2", null);
                    }
                }, OTA_SCAN_TIME, 300);
            } else if (OPGATTAdapter.getInstance().getConnectState() == 1) {
                //已连接
                BaseControlDevice device = getDeviceByMac(mac);
                if (device == null) {
                    callBack.onFail(902, "连接失败3", null);
                } else {
                    LogUtils.d("jas", "11短地址：" + device.getShortID());
                    // Only this overload sends the start-OTA command, and only when the device is
                    // found in the scan list.
                    device.sendStartOTACommand(otaType);
                    callBack.onSuccess(200, "连接成功，发送ota升级消息2", null);
                }
            } else {
                callBack.onFail(903, "连接失败4", null);
            }
        } else {
            callBack.onFail(903, "连接失败5", null);
        }
    }

    /**
     * 蓝牙连接（需要蓝牙地址）
     *
     * @param psd
     * @param mac
     */
    public static void bleConnect(String psd, String mac, final IMsgCallBack callBack) {
        BusinessManager.getInstance().setCurrentTarget(14);
        BusinessManager.getInstance().setNetType(1);
        //设置密码
        BusinessManager.getInstance().setPsd(psd);

        OPScanAdapter.getInstance().setConfirmConnectMac(mac);
        OPScanAdapter.getInstance().isConfirmMac(true);
        //连接回调
        OPGATTAdapter.getInstance().setTopCallBack(BusinessManager.getInstance().getCurrentTarget(), callBack);
        //连接
        OPGATTAdapter.getInstance().setGattConnectStateType(2);

        OPGATTAdapter.getInstance().disConnect();
        if (OPScanAdapter.getInstance().getScanState() != 1) {
            if (OPGATTAdapter.getInstance().getConnectState() != 0 && OPGATTAdapter.getInstance().getConnectState() != 1) {
                OPScanAdapter.getInstance().beginScanAndConnect(true, new IMsgCallBack() {
                    @Override
                    public void onSuccess(int code, String msg, List<?> list) {
                        callBack.onSuccess(200, "蓝牙连接成功", null);
                    }

                    @Override
                    public void onFail(int code, String msg, List<?> list) {
                        callBack.onFail(-1, "连接失败2", null);
                    }


                }, 10 * 1000, 300);

            } else if (OPGATTAdapter.getInstance().getConnectState() == 1) {
                //已连接
                BaseControlDevice device = getDeviceByMac(mac);
                if (device == null) {
                    callBack.onFail(-1, "连接失败3", null);
                } else {
                    LogUtils.d("jas", "11短地址：" + device.getShortID());
                    callBack.onSuccess(200, "蓝牙连接成功", null);
                }
            } else {
                callBack.onFail(-1, "连接失败4", null);
            }
        } else {
            callBack.onFail(-1, "连接失败5", null);
        }
    }

    /**
     * Sets business 8 and registers the same callback both as the business callback and as the top
     * callback for target 14. The SKU goes to OTAMaganer before the transfer starts.
     */
    public static void sendBleData(short productClass, short productSku, short otaType, final IMsgCallBack callBack) {
        BusinessManager.getInstance().setCurrentTarget(14);
        BusinessManager.getInstance().setCurrentBusiness(8);
        BusinessManager.getInstance().setNetType(1);

        OPGATTAdapter.getInstance().setBusinessCallBack(callBack);
        OTAMaganer.getInstance().setCurSku(productClass, productSku);
        OPGATTAdapter.getInstance().setTopCallBack(BusinessManager.getInstance().getCurrentTarget(), callBack);

        // For example, otaPath "/ota", a class-sku string "S1" and otaType 3 give
        // "/ota/S1/bridge-3.bin".
        String filePath = OTAMaganer.getInstance().getOtaPath() + "/" + SKUUtil.getStringClassSKu(productClass, productSku) + "/bridge-" + otaType + ".bin";
        LogUtils.d("jas", "传输固件地址：" + filePath);
        // Reads the whole firmware image into memory before handing it to gattOta.
        byte[] files = FileUtil.readByteFromFile(filePath);
        OPGATTAdapter.getInstance().gattOta(files, new IMsgCallBack() {
            @Override
            public void onSuccess(int code, String msg, List<?> list) {
                LogUtils.d("jasfgqota", "传输成功");
                callBack.onSuccess(200, "传输成功", null);
            }

            @Override
            public void onFail(int code, String msg, List<?> list) {
                LogUtils.d("jasfgqota", "传输失败failcode：" + code);
                // Unlike success, failure passes the transfer's own code and message through.
                callBack.onFail(code, msg, null);
            }
        });
    }

    public static void sendAPData(String apssid, String appsw, short productClass, short productSku, short otaType, final IMsgCallBack callBack) {
        String filePath = OTAMaganer.getInstance().getOtaPath() + "/" + SKUUtil.getStringClassSKu(productClass, productSku) + "/bridge-" + otaType + ".bin";
        File fwFile = new File(filePath);
        // Fails with -1 before any upload when the firmware file is missing. The upload itself
        // assumes the phone is already on the device's network.
        if (fwFile.exists()) {
            InterFaceManager interFaceManager = new InterFaceManager();
            interFaceManager.uploadFWToDevice(fwFile, new IHttpCallBack() {
                @Override
                public void onSuccess(JSONObject jsonObject, String msg) {
                    LogUtils.d("jasfgqota", "AP固件发送成功");
                    callBack.onSuccess(200, "AP固件发送成功", null);
                }

                @Override
                public void onFail(int code, String msg) {
                    LogUtils.d("jasfgqota", "AP固件发送失败code:" + code + " msg" + msg);
                    callBack.onFail(code, msg, null);
                }
            });
        } else {
            LogUtils.d("jasfgqota", "文件不存在");
            callBack.onFail(-1, "文件不存在", null);
        }
    }

    public static void apConnect(String address, short productClass, short productSku, final short otaType, final IMsgCallBack callBack) {
        IxvizoWifiManager ixvizoWifiManager = new IxvizoWifiManager();
        // Name of the hotspot to look for. For example, a merged class/sku "AB" and address "01"
        // give "OPAP_OTA_AB_01".
        String ssid = "OPAP_OTA_" + DeviceManager.mergeClassSku(productClass, productSku) + "_" + address;
        LogUtils.d("jasfgqota", "当前apname = " + ssid);
        ixvizoWifiManager.getIxvizoAp(new IxvizoWifiManager.OpApCallback() {
            @Override
            public void success(String address) {
                LogUtils.d("jasfgqota", "AP扫描成功 ssid：" + address);
                ixvizoWifiManager.connectOpAp(address, new IxvizoWifiManager.OpConnectCallback() {
                    @Override
                    public void success() {
                        LogUtils.d("jasfgqota", "AP连接成功 ssid：" + address + "  ip地址：" + PhoneUtil.getPhoneIp());
                        try {
                            LogUtils.d("jasfgqota", "开始睡眠15秒");
                            // Blocks the thread running this callback for 15 s after joining,
                            // before uploading. An interrupt only prints the trace and the upload
                            // continues.
                            Thread.sleep(15 * 1000);
                            LogUtils.d("jasfgqota", "   睡眠15秒后，开始发送数据");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        File fwFile = new File(OTAMaganer.getInstance().getOtaPath() + "/" + SKUUtil.getStringClassSKu(productClass, productSku) + "/bridge-" + otaType + ".bin");
                        if (fwFile.exists()) {
                            InterFaceManager interFaceManager = new InterFaceManager();
                            interFaceManager.uploadFWToDevice(fwFile, new IHttpCallBack() {
                                @Override
                                public void onSuccess(JSONObject jsonObject, String msg) {
                                    LogUtils.d("jasfgqota", "AP固件发送成功");
                                    // Both upload outcomes leave the hotspot and forget its config
                                    // before reporting, so the phone does not stay on the device's
                                    // network.
                                    ixvizoWifiManager.disconnectWifi();
                                    ixvizoWifiManager.deleteWifiConfig(address);
                                    callBack.onSuccess(200, "AP固件发送成功", null);
                                }

                                @Override
                                public void onFail(int code, String msg) {
                                    LogUtils.d("jasfgqota", "AP固件发送失败code:" + code + " msg" + msg);
                                    ixvizoWifiManager.disconnectWifi();
                                    ixvizoWifiManager.deleteWifiConfig(address);
                                    callBack.onFail(code, msg, null);
                                }
                            });
                        } else {
                            LogUtils.d("jasfgqota", "文件不存在");
                            callBack.onFail(-1, "文件不存在", null);

                        }

                    }


                    @Override
                    public void fail(int i, String s) {
                        LogUtils.d("jasfgqota", "AP连接失败 ssid：" + address);
                        ixvizoWifiManager.disconnectWifi();
                        callBack.onFail(-1, "AP连接失败", null);
                    }

                    @Override
                    public void msg(int i, String s) {
                    }
                });
            }

            @Override
            public void fail() {
                LogUtils.d("jasfgqota", "AP扫描失败");
                callBack.onFail(-1, "AP扫描失败", null);
            }

            @Override
            public void needGPS() {
                LogUtils.d("jasfgqota", "AP扫描失败1");
                callBack.onFail(-1, "AP扫描失败1", null);
            }

            @Override
            public void needPermission() {
                LogUtils.d("jasfgqota", "AP扫描失败2");
                callBack.onFail(-1, "AP扫描失败2", null);
            }
        }, ssid);
    }


    /**
     * Linear search of the scan list with an exact, case-sensitive match, so mac must be non-null.
     * The first match is copied into a new BaseControlDevice holding its class, SKU, short ID and
     * MAC, and null is returned when nothing matches.
     */
    public static BaseControlDevice getDeviceByMac(String mac) {
        for (BridgeDevice device : DeviceManager.getInstance().getScanList()) {
            if (mac.equals(device.getMac())) {
                BaseControlDevice baseControlDevice = new BaseControlDevice();
                baseControlDevice.setProductClass(device.getCls());
                baseControlDevice.setProductSku(device.getSku());
                baseControlDevice.setShortID(device.getShortId());
                baseControlDevice.setMac(device.getMac());
                return baseControlDevice;
            }
        }
        return null;
    }
}
