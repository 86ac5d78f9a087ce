// Part of the Ezviz SDK stand-in: the cameras (devices) it knows, and what each keeps: whether it
// is on the cloud, its Wi-Fi, storages, pan/tilt position, video level, talk state and the
// recordings it made while streaming. A camera is switched on by the device side: tests, or the setting ezviz.cameras (README).
package com.videogo.standin;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZStorageStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Camera {
    public static final String TYPE_CAMERA = "1";
    public static final String TYPE_CATEYE = "2";
    /** Error codes the stand-in answers with. */
    public static final int ERR_TOKEN = 10002, ERR_NOT_EXIST = 120002, ERR_OFFLINE_NOT_ADDED = 120023,
            ERR_OFFLINE = 20007, ERR_VERIFY_CODE = 400035, ERR_PTZ_UNSUPPORTED = 160000, ERR_PTZ_LIMIT = 160002;
    public static final int PAN_LIMIT = 10, TILT_LIMIT = 5;
    /** How long a format takes. */
    public static final long FORMAT_MS = 2000;

    private static final Map<String, Camera> ALL = new ConcurrentHashMap<>();

    static {
        // Cameras switched on by a setting: -Dezviz.cameras=SERIAL:CODE:TYPE[:online][:sd],...
        for (String entry : System.getProperty("ezviz.cameras", "").split(",")) {
            String[] p = entry.trim().split(":");
            if (p.length >= 3) {
                Camera camera = powerOn(p[0], p[1], p[2], entry.contains(":online"));
                if (entry.contains(":sd")) {
                    camera.insertSdCard(0);
                }
            }
        }
    }

    public final String serial;
    public final String verifyCode;
    public final String type;
    public volatile boolean online;
    public volatile String wifiSsid;
    public final List<EZStorageStatus> storages = new ArrayList<>();
    public int pan, tilt;
    public int videoLevel = 2;
    public boolean talking;
    public final List<long[]> records = new ArrayList<>();
    long liveSince = -1;
    long formatStarted;

    private Camera(String serial, String verifyCode, String type) {
        this.serial = serial;
        this.verifyCode = verifyCode;
        this.type = type;
    }

    /** A camera switched on: in hotspot mode waiting for Wi-Fi, or (onCloud) already set up and online. */
    public static Camera powerOn(String serial, String verifyCode, String type, boolean onCloud) {
        Camera camera = new Camera(serial, verifyCode, type);
        camera.online = onCloud;
        ALL.put(serial, camera);
        return camera;
    }

    public Camera insertSdCard(int status) {
        synchronized (storages) {
            storages.add(new EZStorageStatus(storages.size(), "SD card " + (storages.size() + 1), status));
        }
        return this;
    }

    public static Camera find(String serial) {
        return serial == null ? null : ALL.get(serial);
    }

    /** The camera, online, or the error a cloud call about it gets. */
    public static Camera online(String serial) throws BaseException {
        Camera camera = find(serial);
        if (camera == null) {
            throw new BaseException(ERR_NOT_EXIST, "device does not exist");
        }
        if (!camera.online) {
            throw new BaseException(ERR_OFFLINE, "device offline");
        }
        return camera;
    }

    public synchronized void startLive() {
        liveSince = System.currentTimeMillis();
    }

    /** A live view ends: with a working SD card, what was streamed is kept as a recording. */
    public synchronized void stopLive() {
        if (liveSince < 0) {
            return;
        }
        boolean card;
        synchronized (storages) {
            card = !storages.isEmpty() && storages.get(0).getStatus() == 0;
        }
        if (card) {
            records.add(new long[]{liveSince, Math.max(liveSince + 1000, System.currentTimeMillis())});
        }
        liveSince = -1;
    }

    public synchronized void format(int index) {
        synchronized (storages) {
            storages.get(index).setStatus(3);
        }
        records.clear();
        formatStarted = System.currentTimeMillis();
    }

    /** The storages as they stand now (a format is over after FORMAT_MS). */
    public synchronized List<EZStorageStatus> storageStatus() {
        synchronized (storages) {
            for (EZStorageStatus s : storages) {
                if (s.getStatus() == 3 && System.currentTimeMillis() - formatStarted >= FORMAT_MS) {
                    s.setStatus(0);
                }
            }
            return new ArrayList<>(storages);
        }
    }
}
