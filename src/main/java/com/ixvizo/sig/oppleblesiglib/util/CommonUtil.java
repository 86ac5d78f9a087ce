package com.ixvizo.sig.oppleblesiglib.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The library's saved values (next unicast address, network key, sequence number and IV index per
 * network key and local address). Before {@link #init} they are kept in memory and written to the
 * preferences at init.
 */
public class CommonUtil {
    private static final String PREFS = "oppleblesiglib";
    private static final String KEY_UNICAST = "next_unicast_address";
    private static final String KEY_NET_KEY = "current_network_key";
    private static final String PREFIX_SNO = "sno_";
    private static final String PREFIX_IV = "iv_";
    private static final String PREFIX_LOCAL = "local_";
    /** First address handed to a node when none was saved: 0x0001 is the app's own. */
    public static final int DEFAULT_UNICAST_ADDRESS = 0x0002;

    private static SharedPreferences sp;
    private static final Map<String, Object> early = new HashMap<>();

    public static synchronized void init(Context context) {
        sp = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (early.isEmpty()) return;
        SharedPreferences.Editor editor = sp.edit();
        for (Map.Entry<String, Object> e : early.entrySet()) {
            if (e.getValue() instanceof Integer) editor.putInt(e.getKey(), (Integer) e.getValue());
            else editor.putString(e.getKey(), (String) e.getValue());
        }
        editor.apply();
        early.clear();
    }

    private static synchronized int getInt(String key, int def) {
        if (sp == null) {
            Object v = early.get(key);
            return v instanceof Integer ? (Integer) v : def;
        }
        return sp.getInt(key, def);
    }

    private static synchronized void putInt(String key, int value) {
        if (sp == null) early.put(key, value);
        else sp.edit().putInt(key, value).apply();
    }

    public static int getUnicastAddress() {
        return getInt(KEY_UNICAST, DEFAULT_UNICAST_ADDRESS);
    }

    public static void saveUnicastAddress(int address) {
        putInt(KEY_UNICAST, address);
    }

    public static synchronized String getCurrentNetWorkKey() {
        if (sp == null) return (String) early.get(KEY_NET_KEY);
        return sp.getString(KEY_NET_KEY, null);
    }

    public static synchronized void saveCurrentNetWorkKey(String netKey) {
        if (sp == null) early.put(KEY_NET_KEY, netKey);
        else sp.edit().putString(KEY_NET_KEY, netKey).apply();
    }

    public static int getSequenceNumber(String key) {
        return getInt(PREFIX_SNO + key, 0);
    }

    public static void saveSequenceNumber(String key, int sno) {
        putInt(PREFIX_SNO + key, sno);
    }

    public static int getIvIndex(String key) {
        return getInt(PREFIX_IV + key, 0);
    }

    public static void saveIvIndex(String key, int ivIndex) {
        putInt(PREFIX_IV + key, ivIndex);
    }

    public static void saveLocalAddress(String netKey, int localAddress) {
        putInt(PREFIX_LOCAL + netKey, localAddress);
    }
}
