/*
 * Keeps one process-wide wrapper around a private SharedPreferences file for the push module. The
 * instance is built when the class loads, so storage works only if CenterManager already holds a
 * Context then. Otherwise every read returns its default and every write or remove does nothing.
 */
package com.ixvizo.framework.push.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvizo.framework.push.base.CenterManager;

/**
 * 本地持久化数据存储文件
 */
public class DataManager {

    private static final String SP_NAME = "ixvizo_push";//存储数据的本地文件名
    private static SharedPreferences db;
    private static DataManager share = new DataManager();

    private DataManager() {
        if (CenterManager.getInstance().getContext() != null) {
            db = CenterManager.getInstance().getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }
    }

    public DataManager putString(String key, String value) {
        if (db != null) {
            db.edit().putString(key, value).apply();
        }
        return this;
    }

    public DataManager putInt(String key, int value) {
        if (db != null) {
            db.edit().putInt(key, value).apply();
        }
        return this;
    }

    public String getString(String key) {
        if (db != null) {
            // A missing key and a stored empty string both return "", so callers cannot tell them
            // apart; getInt has the same rule with 0.
            return db.getString(key, "");
        }
        return "";
    }

    public int getInt(String key) {
        if (db != null) {
            return db.getInt(key, 0);
        }
        return 0;
    }

    public void remove(String key) {
        if (db != null) {
            // Unlike the puts, which use apply and write in the background, remove uses commit and
            // writes on the calling thread.
            db.edit().remove(key).commit();
        }
    }

    public static DataManager getInstance() {
        return share;
    }
}
