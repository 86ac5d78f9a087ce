/*
 * Opens the SQLite database named by DB_NAME through ORMLite at schema version 3, creating one
 * table per model class on first open and handing out one cached DAO per model. Callers get DAOs
 * through the getters; each one is built by getDao on first request and reused until close()
 * clears the cache, after which the next getter call builds a new one. On a version change,
 * onUpgrade rebuilds only the DeviceIfttt table. It reads that table's rows through DataBaseUtil
 * first and writes them back afterwards, so the other tables and their data stay as they were.
 */
package com.ixvizo.sdk.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ixvizo.sdk.device.BaseControlDevice;
import com.ixvizo.sdk.model.DeviceIfttt;
import com.ixvizo.sdk.model.Ifttt;
import com.ixvizo.sdk.model.Manager;
import com.ixvizo.sdk.model.Project;
import com.ixvizo.sdk.model.Room;
import com.ixvizo.sdk.model.SKUTrigger;
import com.ixvizo.sdk.model.Share;
import com.ixvizo.sdk.model.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * File name passed to the SQLite open helper; changing it opens a different, empty database
     * rather than carrying data over.
     */
    private static final String DB_NAME = "IxvizoCL";
    /**
     * Asset read by initAllTable, holding one SQL statement per line.
     */
    private static final String SQL_TXT = "sql.txt";
    /**
     * Kept so initAllTable can reach the app's assets.
     */
    private Context context;
    /**
     * Each cached DAO field below is null until its getter first runs and is reset to null by
     * close().
     */
    private Dao<BaseControlDevice, String> bleDeviceDao = null;
    private Dao<Room, String> roomDao = null;
    private Dao<User, String> userDao = null;
    private Dao<Project, String> projectDao = null;
    private Dao<Share, String> shareDao = null;
    private Dao<Ifttt, String> iftttDao = null;
    private Dao<DeviceIfttt, String> baseControlDeviceIftttDao = null;
    /**
     * Unlike the other DAOs, which are keyed by String, this one is declared with an Object id
     * type.
     */
    private Dao<SKUTrigger, Object> skuTriggerDao = null;
    private Dao<Manager, String> managerDao = null;

    public DatabaseHelper(Context context) {
        // The null is the cursor factory, so the default is used. The 3 is the schema version;
        // raising it makes Android call onUpgrade with the old and new numbers on the next open of
        // an existing database.
        super(context, DB_NAME, null, 3);
        this.context = context;
    }

    /**
     * The first call may create or upgrade the database file, which runs onCreate or onUpgrade
     * before the database is returned.
     */
    public SQLiteDatabase getDataBase(){
        return this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // createTableIfNotExists leaves tables that already exist unchanged. If one call throws a
        // SQLException, the tables after it in this list are not created during this call.
        try {
            TableUtils.createTableIfNotExists(connectionSource, BaseControlDevice.class);
            TableUtils.createTableIfNotExists(connectionSource, Room.class);
            TableUtils.createTableIfNotExists(connectionSource, User.class);
            TableUtils.createTableIfNotExists(connectionSource, Project.class);
            TableUtils.createTableIfNotExists(connectionSource, Share.class);
            TableUtils.createTableIfNotExists(connectionSource, Ifttt.class);
            TableUtils.createTableIfNotExists(connectionSource, DeviceIfttt.class);
            TableUtils.createTableIfNotExists(connectionSource, SKUTrigger.class);
            TableUtils.createTableIfNotExists(connectionSource, Manager.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource source, int oldVersion, int newVersion) {
        try {

            // Rows are read before the drop because dropping the table discards them. A null list
            // skips the rebuild entirely and leaves the old table in place. This path runs on
            // every version change, whatever oldVersion and newVersion are.
            List<DeviceIfttt> baseControlDeviceIftttList = DataBaseUtil.getBaseControlDeviceIftttList();
            if (baseControlDeviceIftttList != null) {
                // The true argument ignores errors such as the table not existing. createTable
                // then builds the table from DeviceIfttt's current field mapping.
                TableUtils.dropTable(connectionSource, DeviceIfttt.class, true);
                TableUtils.createTable(connectionSource, DeviceIfttt.class);
                // Reinserts the saved rows one by one into the new table through DataBaseUtil.
                for (int i = 0; i < baseControlDeviceIftttList.size(); i++) {
                    DataBaseUtil.saveBaseControlDeviceIfttt(baseControlDeviceIftttList.get(i), false, null);
                }
            }
        } catch (SQLException e) {

            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    /**
     * Runs each non-empty line of sql.txt as its own statement, so a statement cannot span lines,
     * and empty lines are skipped by the TextUtils.isEmpty check. On IOException, for example when
     * the asset is missing, no statement after the failing point runs.
     */
    private void initAllTable(SQLiteDatabase db) {
        try {
            AssetManager assetManager = context.getResources().getAssets();
            InputStream inputStream = assetManager.open(SQL_TXT);
            BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream));
            String sql = "";
            while ((sql = bf.readLine()) != null) {
                if (!TextUtils.isEmpty(sql)) {
                    db.execSQL(sql);
                }
            }
            bf.close();
            inputStream.close();

        } catch (IOException e) {

        }
    }

    @Override
    public void close() {
        // After the parent closes the database, the cached DAOs are cleared so the next getter
        // call asks getDao again instead of returning the old instance.
        super.close();
        bleDeviceDao = null;
        roomDao = null;
        userDao = null;
        projectDao = null;
        shareDao = null;
        iftttDao = null;
        baseControlDeviceIftttDao = null;
        skuTriggerDao = null;
        managerDao = null;
    }

    /**
     * Lazy cache: the first call gets the DAO from getDao, and later calls return the same object
     * until close(). Every getter below follows this pattern for its own model.
     */
    public Dao<BaseControlDevice, String> getBleDeviceDao() throws SQLException {
        if (this.bleDeviceDao == null) {
            this.bleDeviceDao = this.getDao(BaseControlDevice.class);
        }
        return this.bleDeviceDao;
    }

    public Dao<Room, String> getRoomDao() throws SQLException {
        if (this.roomDao == null) {
            this.roomDao = this.getDao(Room.class);
        }
        return roomDao;
    }

    public Dao<User, String> getUserDao() throws SQLException {
        if (this.userDao == null) {
            this.userDao = this.getDao(User.class);
        }
        return userDao;
    }

    public Dao<Project, String> getProjectDao() throws SQLException {
        if (this.projectDao == null) {
            this.projectDao = this.getDao(Project.class);
        }
        return projectDao;
    }

    public Dao<Share, String> getShareDao() throws SQLException {
        if (this.shareDao == null) {
            this.shareDao = this.getDao(Share.class);
        }
        return shareDao;
    }

    public Dao<Ifttt, String> getIftttDao() throws SQLException {
        if (this.iftttDao == null) {
            this.iftttDao = this.getDao(Ifttt.class);
        }
        return iftttDao;
    }

    public Dao<DeviceIfttt, String> getBaseControlDeviceIftttDao() throws SQLException {
        if (this.baseControlDeviceIftttDao == null) {
            this.baseControlDeviceIftttDao = this.getDao(DeviceIfttt.class);
        }
        return baseControlDeviceIftttDao;
    }

    public Dao<SKUTrigger, Object> getSkuTriggerDao() throws SQLException {
        if (this.skuTriggerDao == null) {
            this.skuTriggerDao = this.getDao(SKUTrigger.class);
        }
        return skuTriggerDao;
    }

    public Dao<Manager, String> getManagerDao() throws SQLException {
        if (this.managerDao == null) {
            this.managerDao = this.getDao(Manager.class);
        }
        return managerDao;
    }
}
