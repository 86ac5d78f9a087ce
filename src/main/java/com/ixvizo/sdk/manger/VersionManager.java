package com.ixvizo.sdk.manger;

import com.ixvizo.sdk.util.SPUtils;

/**
 * Versions of the project data (rooms, devices, rules): the client version grows with each local
 * change, the server version is the one last agreed with the cloud; a share user's pair is kept
 * apart. Kept in the preferences.
 */
public class VersionManager {
    private static final String KEY_CLIENT = "client_device_db_version";
    private static final String KEY_SERVER = "server_device_db_version";
    private static final String KEY_USER_CLIENT = "user_client_device_db_version";
    private static final String KEY_USER_SERVER = "user_server_device_db_version";
    private static VersionManager versionManager;

    public static synchronized VersionManager getInstance() {
        if (versionManager == null) {
            versionManager = new VersionManager();
        }
        return versionManager;
    }

    /** Back to no data (after log-out). */
    public void init() {
        setClientDeviceDbVersion(0);
        setServerDeviceDbVersion(0);
        setUserClientDeviceDbVersion(0);
        setUserServerDeviceDbVersion(0);
    }

    public int getClientDeviceDbVersion() {
        return (int) SPUtils.get(KEY_CLIENT, 0);
    }

    public int getServerDeviceDbVersion() {
        return (int) SPUtils.get(KEY_SERVER, 0);
    }

    public void setClientDeviceDbVersion(int version) {
        SPUtils.put(KEY_CLIENT, version);
    }

    public void setServerDeviceDbVersion(int version) {
        SPUtils.put(KEY_SERVER, version);
    }

    public void setUserClientDeviceDbVersion(int version) {
        SPUtils.put(KEY_USER_CLIENT, version);
    }

    public void setUserServerDeviceDbVersion(int version) {
        SPUtils.put(KEY_USER_SERVER, version);
    }

    /** A local change: the client data is one version ahead. */
    public synchronized void refreshClientDeviceDbVersion(boolean changed) {
        if (changed) {
            setClientDeviceDbVersion(getClientDeviceDbVersion() + 1);
        }
    }
}
