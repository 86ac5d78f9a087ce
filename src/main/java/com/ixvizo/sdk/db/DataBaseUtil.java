/*
 * Wraps the ORMLite DAOs of a DatabaseHelper in static calls for devices, rooms, rules,
 * device-rule links, projects, shares, the user, managers and SKU triggers. Each call runs through
 * run, which holds the class lock and turns a SQLException into a logged false. Reads go through
 * list, so a failed query gives an empty list. init must have run first.
 */
package com.ixvizo.sdk.db;

import android.content.Context;

import com.ixvizo.sdk.bleinterface.IMsgCallBack;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.manger.VersionManager;
import com.ixvizo.sdk.model.Button;
import com.ixvizo.sdk.model.DeviceIfttt;
import com.ixvizo.sdk.model.Ifttt;
import com.ixvizo.sdk.model.Manager;
import com.ixvizo.sdk.model.Project;
import com.ixvizo.sdk.model.Room;
import com.ixvizo.sdk.model.SKUTrigger;
import com.ixvizo.sdk.model.Share;
import com.ixvizo.sdk.model.User;
import com.ixvizo.sdk.util.LogUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's local store: static save/get/delete over DatabaseHelper's DAOs. A save with refresh
 * set is a local change and bumps the client database version (see VersionManager); the callback,
 * if any, hears 200 or 901.
 */
public class DataBaseUtil {
    private static final String TAG = "DataBaseUtil";
    /**
     * Null until init runs. In that case the getter call inside a lambda throws a
     * NullPointerException, which run does not catch.
     */
    private static DatabaseHelper helper;

    /**
     * Holds the same class lock as run, so the helper cannot be swapped while a database step is
     * running.
     */
    public static synchronized void init(Context context) {
        if (helper != null) {
            // Closes the earlier helper before replacing it, so a repeated init does not leave the
            // old database open.
            helper.close();
        }
        // Keeps the application context, not the caller's, so a long-lived helper does not hold on
        // to an Activity.
        helper = new DatabaseHelper(context.getApplicationContext());
    }

    private interface Work {
        void run() throws SQLException;
    }

    /**
     * Only SQLException is caught and logged, and the method returns false. Any other exception
     * reaches the caller.
     */
    private static synchronized boolean run(Work work) {
        try {
            work.run();
            return true;
        } catch (SQLException e) {
            LogUtils.d(TAG, String.valueOf(e));
            return false;
        }
    }

    /**
     * The version is bumped only on a successful write with refresh set, and before the callback
     * runs. A null callback is skipped, and msg and data are always null.
     */
    private static void done(boolean ok, boolean refresh, IMsgCallBack callBack) {
        if (ok && refresh) {
            VersionManager.getInstance().refreshClientDeviceDbVersion(true);
        }
        if (callBack != null) {
            if (ok) {
                callBack.onSuccess(200, null, null);
            } else {
                callBack.onFail(901, null, null);
            }
        }
    }

    /**
     * If the query throws, addAll never runs and the caller gets the empty list, never null.
     */
    private static <T> List<T> list(Query<T> query) {
        final List<T> result = new ArrayList<>();
        run(() -> result.addAll(query.get()));
        return result;
    }

    private interface Query<T> {
        List<T> get() throws SQLException;
    }

    // ---- devices ----
    public static void saveBleDevice(BaseControlDevice device, boolean refresh, IMsgCallBack callBack) {
        // createOrUpdate inserts the row, or updates it when a row with the same id already
        // exists.
        done(run(() -> helper.getBleDeviceDao().createOrUpdate(device)), refresh, callBack);
    }

    public static List<BaseControlDevice> getBleList() {
        return list(() -> helper.getBleDeviceDao().queryForAll());
    }

    public static void deleteDevice(BaseControlDevice device) {
        // Deletes by MAC as the id. Success always bumps the version, and there is no refresh flag
        // or callback.
        if (run(() -> helper.getBleDeviceDao().deleteById(device.getMac()))) {
            VersionManager.getInstance().refreshClientDeviceDbVersion(true);
        }
    }

    public static void deleteAllDevices(boolean refresh) {
        done(run(() -> helper.getBleDeviceDao().deleteBuilder().delete()), refresh, null);
    }

    // ---- rooms ----
    public static void saveRoom(Room room, boolean refresh, IMsgCallBack callBack) {
        done(run(() -> helper.getRoomDao().createOrUpdate(room)), refresh, callBack);
    }

    public static List<Room> getRoomList() {
        return list(() -> helper.getRoomDao().queryForAll());
    }

    public static Room getRoomById(String roomId) {
        final Room[] room = new Room[1];
        // A one-slot array carries the result out of the lambda. It stays null when the id is
        // absent or the query fails.
        run(() -> room[0] = helper.getRoomDao().queryForId(roomId));
        return room[0];
    }

    public static void deleteRoom(Room room) {
        // Always treated as a local change, with no callback.
        done(run(() -> helper.getRoomDao().deleteById(room.getRoomId())), true, null);
    }

    public static void deleteAllRooms() {
        // Goes around done, so the version is not bumped and a failure is only logged.
        run(() -> helper.getRoomDao().deleteBuilder().delete());
    }

    // ---- IFTTT rules ----
    public static void saveIfttt(Ifttt ifttt, boolean refresh, IMsgCallBack callBack) {
        // one row per rule, action group and sensor group
        ifttt.setId(ifttt.getRuleInstID() + "_" + ifttt.getGroupNo() + "_" + ifttt.getSensorGpNo());
        // Example: rule 5, group 3 and sensor group 7 give the id 5_3_7, so saving that
        // combination again updates the row instead of adding one.
        done(run(() -> helper.getIftttDao().createOrUpdate(ifttt)), refresh, callBack);
    }

    public static List<Ifttt> getIftttList() {
        return list(() -> helper.getIftttDao().queryForAll());
    }

    /**
     * Matches one column, or two joined by AND when column2 is non-null. The column names must be
     * the stored field names used by the callers below.
     */
    private static void deleteIfttts(String column, Object value, String column2, Object value2) {
        boolean ok = run(() -> {
            DeleteBuilder<Ifttt, String> builder = helper.getIftttDao().deleteBuilder();
            if (column2 == null) {
                builder.where().eq(column, value);
            } else {
                builder.where().eq(column, value).and().eq(column2, value2);
            }
            builder.delete();
        });
        // A success bumps the version. No callback is told either way.
        done(ok, true, null);
    }

    public static void deleteIftttByGpNo(int gpNo) {
        deleteIfttts("groupNo", gpNo, null, null);
    }

    public static void deleteIftttByRuleInstId(int ruleInstId) {
        deleteIfttts("ruleInstID", ruleInstId, null, null);
    }

    public static void deleteIftttByRuleInstIdAndSensor(int ruleInstId, int sensorGpNo) {
        deleteIfttts("ruleInstID", ruleInstId, "sensorGpNo", sensorGpNo);
    }

    public static void deleteAllIfttts() {
        run(() -> helper.getIftttDao().deleteBuilder().delete());
    }

    // ---- device-rule links ----
    public static void saveBaseControlDeviceIfttt(DeviceIfttt deviceIfttt, boolean refresh, IMsgCallBack callBack) {
        // one row per device, group, rule and sensor group
        deviceIfttt.setId(deviceIfttt.getDeviceShortId() + "_" + deviceIfttt.getGpNo() + "_"
                + deviceIfttt.getRuleInstID() + "_" + deviceIfttt.getSensorGpNo());
        // Example: short id 12, group 3, rule 5 and sensor group 7 give the id 12_3_5_7, so saving
        // the same link again updates it.
        done(run(() -> helper.getBaseControlDeviceIftttDao().createOrUpdate(deviceIfttt)), refresh, callBack);
    }

    public static List<DeviceIfttt> getBaseControlDeviceIftttList() {
        return list(() -> helper.getBaseControlDeviceIftttDao().queryForAll());
    }

    public static List<DeviceIfttt> getBaseControlDeviceIftttByGpNo(int gpNo) {
        // queryForEq compares the stored gpNo column for equality.
        return list(() -> helper.getBaseControlDeviceIftttDao().queryForEq("gpNo", gpNo));
    }

    public static List<DeviceIfttt> getBaseControlDeviceIftttByRuleId(int ruleInstId) {
        return list(() -> helper.getBaseControlDeviceIftttDao().queryForEq("ruleInstID", ruleInstId));
    }

    public static List<DeviceIfttt> getBaseControlDeviceIftttBySensorGpNo(int sensorGpNo) {
        return list(() -> helper.getBaseControlDeviceIftttDao().queryForEq("sensorGpNo", sensorGpNo));
    }

    /** The links made by a button: its group. */
    public static List<DeviceIfttt> getBaseControlDeviceIftttByButton(Button button) {
        // Selects by the button's group number only, so the links of every device in that group
        // are returned.
        return getBaseControlDeviceIftttByGpNo(button.getGpNo());
    }

    /**
     * Same one- or two-column delete as deleteIfttts, applied to the link table, with the version
     * bumped on success.
     */
    private static void deleteLinks(String column, Object value, String column2, Object value2) {
        boolean ok = run(() -> {
            DeleteBuilder<DeviceIfttt, String> builder = helper.getBaseControlDeviceIftttDao().deleteBuilder();
            if (column2 == null) {
                builder.where().eq(column, value);
            } else {
                builder.where().eq(column, value).and().eq(column2, value2);
            }
            builder.delete();
        });
        done(ok, true, null);
    }

    public static void deleteBaseControlDeviceIfttt(DeviceIfttt deviceIfttt) {
        // Depends on the composite id that saveBaseControlDeviceIfttt set.
        done(run(() -> helper.getBaseControlDeviceIftttDao().deleteById(deviceIfttt.getId())), true, null);
    }

    public static void deleteDeviceIftttByDevice(BaseControlDevice device) {
        deleteLinks("deviceShortId", device.getShortID(), null, null);
    }

    public static void deleteDeviceIftttByGpNo(int gpNo) {
        deleteLinks("gpNo", gpNo, null, null);
    }

    public static void deleteDeviceIftttByButtonAndDevice(BaseControlDevice device, Button button) {
        // Removes only this device's links in the button's group.
        deleteLinks("deviceShortId", device.getShortID(), "gpNo", button.getGpNo());
    }

    public static void deleteDeviceIftttByRuleIdAndDevice(int ruleInstId, short shortId) {
        deleteLinks("ruleInstID", ruleInstId, "deviceShortId", shortId);
    }

    public static void deleteAllBaseControlDeviceIfttts() {
        run(() -> helper.getBaseControlDeviceIftttDao().deleteBuilder().delete());
    }

    // ---- projects, shares, user, managers, SKU triggers ----
    public static void saveProject(Project project) {
        // Projects, shares, the user, managers and triggers are written without a version bump or
        // callback. Failures are only logged.
        run(() -> helper.getProjectDao().createOrUpdate(project));
    }

    public static List<Project> getProjectList() {
        return list(() -> helper.getProjectDao().queryForAll());
    }

    public static void deleteAllProjects() {
        run(() -> helper.getProjectDao().deleteBuilder().delete());
    }

    public static void saveShare(Share share) {
        run(() -> helper.getShareDao().createOrUpdate(share));
    }

    public static List<Share> getShareList() {
        return list(() -> helper.getShareDao().queryForAll());
    }

    public static void deleteShare(Share share) {
        run(() -> helper.getShareDao().delete(share));
    }

    public static void deleteAllShares() {
        run(() -> helper.getShareDao().deleteBuilder().delete());
    }

    public static void saveUser(User user) {
        run(() -> helper.getUserDao().createOrUpdate(user));
    }

    public static void deleteUserInfo() {
        run(() -> helper.getUserDao().deleteBuilder().delete());
    }

    public static void createOrUpdateManager(Manager manager) {
        run(() -> helper.getManagerDao().createOrUpdate(manager));
    }

    public static void deleteManager(Manager manager) {
        // Managers are keyed by email.
        run(() -> helper.getManagerDao().deleteById(manager.getEmail()));
    }

    public static void deleteAllManagers() {
        run(() -> helper.getManagerDao().deleteBuilder().delete());
    }

    public static void saveSkuTrigger(SKUTrigger trigger) {
        run(() -> helper.getSkuTriggerDao().createOrUpdate(trigger));
    }

    /** The trigger table of the device's class and SKU: the newest version not above the device's. */
    public static SKUTrigger getSkuTrigger(BaseControlDevice device) {
        // Sorted by version in descending order and filtered by the device's product class and
        // SKU.
        List<SKUTrigger> triggers = list(() -> helper.getSkuTriggerDao().queryBuilder().orderBy("version", false)
                .where().eq("proClass", device.getProductClass()).and().eq("proSku", device.getProductSku()).query());
        for (SKUTrigger trigger : triggers) {
            // The first version not above the device's is the newest one it can use. Example: with
            // versions 5, 3 and 1, a device at version 4 gets 3.
            if (trigger.getVersion() <= device.getVersion()) {
                return trigger;
            }
        }
        // When every table is newer than the device, the oldest one is returned. Example: with
        // versions 5 and 3, a device at version 2 gets 3. The result is null only when no rows
        // match.
        return triggers.isEmpty() ? null : triggers.get(triggers.size() - 1);
    }

    public static void deleteAllTriggers() {
        run(() -> helper.getSkuTriggerDao().deleteBuilder().delete());
    }
}
