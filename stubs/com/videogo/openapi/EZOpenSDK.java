// Stand-in for the Ezviz Open SDK (camera cloud and cameras): keeps the app key and access token it
// is given and answers from the stand-in cameras (com.videogo.standin.Camera): hotspot Wi-Fi setup,
// probing, storage, PTZ, video level, recordings and players.
package com.videogo.openapi;

import android.app.Application;
import android.text.TextUtils;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZDeviceRecordFile;
import com.videogo.openapi.bean.EZProbeDeviceInfo;
import com.videogo.openapi.bean.EZProbeDeviceInfoResult;
import com.videogo.openapi.bean.EZStorageStatus;
import com.videogo.standin.Camera;
import com.videogo.wificonfig.APWifiConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Keeps the app key in a static field and the access token per instance, and every cloud call
 * passes checkToken before it answers from the Camera registry. Hotspot setup runs on a worker
 * thread that goes on only while it is still the thread stored in apConfig.
 */
public class EZOpenSDK {
    private static final EZOpenSDK INSTANCE = new EZOpenSDK();
    private static volatile String appKey;
    private volatile String accessToken;
    private volatile Thread apConfig;

    /**
     * The body is empty, so this stub switches no log output, unlike the real SDK, which turns its
     * own logging on or off.
     */
    public static void showSDKLog(boolean show) {
    }

    /**
     * Empty here; the real SDK switches its P2P mode with this flag.
     */
    public static void enableP2P(boolean enable) {
    }

    public static boolean initLib(Application application, String key) {
        if (application == null || TextUtils.isEmpty(key)) {
            return false;
        }
        appKey = key;
        return true;
    }

    public static EZOpenSDK getInstance() {
        return INSTANCE;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    void checkToken() throws BaseException {
        if (appKey == null || TextUtils.isEmpty(accessToken)) {
            throw new BaseException(Camera.ERR_TOKEN, "access token invalid");
        }
    }

    public boolean startAPConfigWifiWithSsid(String ssid, String password, String serial, String verifyCode,
                                             APWifiConfig.APConfigCallback callback) {
        return startAPConfigWifiWithSsid(ssid, password, serial, verifyCode, null, null, true, callback);
    }

    /**
     * The phone, on the camera's hotspot, hands it the Wi-Fi to join; on a worker thread the camera
     * joins it (onSuccess) and registers on the cloud. A stop before then cancels the rest.
     */
    public boolean startAPConfigWifiWithSsid(String ssid, String password, String serial, String verifyCode,
                                             String routerName, String routerPassword, boolean autoConnect,
                                             APWifiConfig.APConfigCallback callback) {
        stopAPConfigWifiWithSsid();
        Thread thread = new Thread(() -> {
            Camera camera = Camera.find(serial);
            if (camera == null || camera.online || !camera.verifyCode.equals(verifyCode)) {
                callback.OnError(camera == null || camera.online ? Camera.ERR_NOT_EXIST : Camera.ERR_VERIFY_CODE);
                return;
            }
            if (TextUtils.isEmpty(ssid)) {
                callback.OnError(Camera.ERR_OFFLINE);
                return;
            }
            camera.wifiSsid = ssid;
            callback.onInfo(EZConstants.EZWifiConfigStatus.DEVICE_WIFI_CONNECTED.code, "wifi connected");
            if (Thread.currentThread() != apConfig) {
                return;
            }
            callback.onSuccess();
            camera.online = true;
            if (Thread.currentThread() == apConfig) {
                callback.onInfo(EZConstants.EZWifiConfigStatus.DEVICE_PLATFORM_REGISTED.code, "registered");
            }
        });
        apConfig = thread;
        thread.start();
        return true;
    }

    public void stopAPConfigWifiWithSsid() {
        apConfig = null;
    }

    public EZProbeDeviceInfoResult probeDeviceInfo(String serial, String verifyCode) {
        try {
            checkToken();
        } catch (BaseException e) {
            return new EZProbeDeviceInfoResult(null, e);
        }
        Camera camera = Camera.find(serial);
        if (camera == null) {
            return new EZProbeDeviceInfoResult(null, new BaseException(Camera.ERR_NOT_EXIST, "device does not exist"));
        }
        if (!camera.online) {
            return new EZProbeDeviceInfoResult(new EZProbeDeviceInfo(2),
                    new BaseException(Camera.ERR_OFFLINE_NOT_ADDED, "device offline, not added"));
        }
        return new EZProbeDeviceInfoResult(new EZProbeDeviceInfo(1), null);
    }

    public List<EZStorageStatus> getStorageStatus(String serial) throws BaseException {
        checkToken();
        return Camera.online(serial).storageStatus();
    }

    public boolean formatStorage(String serial, int index) throws BaseException {
        checkToken();
        Camera camera = Camera.online(serial);
        if (index < 0 || index >= camera.storageStatus().size()) {
            throw new BaseException(Camera.ERR_NOT_EXIST, "no such storage");
        }
        camera.format(index);
        return true;
    }

    /** START moves the camera one step; STOP ends the move. */
    public boolean controlPTZ(String serial, int cameraNo, EZConstants.EZPTZCommand command,
                              EZConstants.EZPTZAction action, int speed) throws BaseException {
        // speed and cameraNo are not used in this stub, whereas the real SDK sends them to the
        // device with the command.
        checkToken();
        Camera camera = Camera.online(serial);
        if (!Camera.TYPE_CAMERA.equals(camera.type)) {
            throw new BaseException(Camera.ERR_PTZ_UNSUPPORTED, "PTZ not supported");
        }
        if (action == EZConstants.EZPTZAction.EZPTZActionSTOP) {
            return true;
        }
        synchronized (camera) {
            int pan = camera.pan, tilt = camera.tilt;
            switch (command) {
                case EZPTZCommandUp: tilt++; break;
                case EZPTZCommandDown: tilt--; break;
                case EZPTZCommandLeft: pan--; break;
                default: pan++; break;
            }
            if (Math.abs(pan) > Camera.PAN_LIMIT || Math.abs(tilt) > Camera.TILT_LIMIT) {
                throw new BaseException(Camera.ERR_PTZ_LIMIT, "PTZ at its limit");
            }
            camera.pan = pan;
            camera.tilt = tilt;
        }
        return true;
    }

    public boolean setVideoLevel(String serial, int cameraNo, int level) throws BaseException {
        checkToken();
        Camera.online(serial).videoLevel = level;
        return true;
    }

    public List<EZDeviceRecordFile> searchRecordFileFromDevice(String serial, int cameraNo, Calendar start, Calendar end)
            throws BaseException {
        checkToken();
        Camera camera = Camera.online(serial);
        List<EZDeviceRecordFile> files = new ArrayList<>();
        synchronized (camera) {
            for (long[] record : camera.records) {
                if (record[0] < end.getTimeInMillis() && record[1] > start.getTimeInMillis()) {
                    Calendar from = Calendar.getInstance();
                    from.setTimeInMillis(record[0]);
                    Calendar to = Calendar.getInstance();
                    to.setTimeInMillis(record[1]);
                    files.add(new EZDeviceRecordFile(from, to));
                }
            }
        }
        return files;
    }

    /**
     * cameraNo is dropped, so every player for a serial plays the same camera, unlike the real
     * SDK, where it picks the channel.
     */
    public EZPlayer createPlayer(String serial, int cameraNo) {
        return new EZPlayer(this, serial);
    }
}
