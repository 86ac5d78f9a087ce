/*
 * Wraps one private SharedPreferences file behind static methods that store, read, remove and list
 * values by key. init must be called first to set the shared static Context; every other method
 * dereferences it and throws NullPointerException before then. Writes go through
 * SharedPreferencesCompat, which prefers the asynchronous apply and falls back to the blocking
 * commit. The KEY_ constants are the key names callers pass in.
 */
package com.ixvizo.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class SPUtils {
    /**
     * Every method opens this same file in MODE_PRIVATE, so all keys share one namespace and
     * clear() removes all of them at once.
     */
    public static final String FILE_NAME = "ble_mesh";




    public static final String KEY_OPPID = "oppid";
    public static final String KEY_INSTALLER_OPPID = "installer_oppid";
    public static final String KEY_OPCODE = "opcode";
    public static final String KEY_OPCODE_DOWNLOAD_SUCCESS = "opcode_download_success";
    public static final String KEY_ROOM_GPNO = "room_gp_no";
    public static final String KEY_DEVICE_MAC = "device_mac";
    public static final String KEY_OPNAME = "op_name";
    public static final String KEY_NEW_PWD = "newpwd";
    public static final String KEY_RSSI_DOWN = "rssi_down";
    public static final String KEY_ROOM_ID = "room_id";
    public static final String KEY_BRIEF_END_TIME = "brief_time";
    public static final String KEY_DETAIL_END_TIME = "detail_end_time";
    public static final String KEY_NOTIFY_END_TIME = "notify_end_time";
    public static final String KEY_NOTIFY_COST_TIME = "notify_cost_time";
    public static final String KEY_SINGLE_OTA_MAC = "single_ota_mac";
    public static final String KEY_SINGLE_RETRY_NUM_LIMIT = "single_retry_num_retry";
    public static final String KEY_TL_BRIEF_BACK_COST_TIME = "brief_search_cost_time";
    public static final String KEY_NORMAL_TIMEOUT_TIME = "normal_timeout_time";
    public static final String KEY_TL_BACK_COST_TIME_LESS_10 = "tl_back_less_10";
    public static final String KEY_TL_BACK_COST_TIME_10_TO_50 = "tl_back_10_to_50";
    public static final String KEY_TL_BACK_COST_TIME_50_TO_100 = "tl_back_50_to_100";
    public static final String KEY_TL_BACK_COST_TIME_MORE_100 = "tl_back_more_100";




    public static final String KEY_NOW_SHARE = "now_share";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_USER_TYPE = "user_type";
    public static final String KEY_USER_EMAIL = "user_email";
    public static final String KEY_USER_AGREE_AUTHORIZE = "user_agree_authorize";

    public static final String KEY_VERSION_BASIC_DATA_SERVER = "version_basic_server";
    public static final String KEY_VERSION_BASIC_DATA_CLIENT = "version_basic_client";

    public static final String KEY_VERSION_USER_DEVICE_SERVER = "version_user_device_server";
    public static final String KEY_VERSION_USER_DEVICE_CLIENT = "version_user_device_client";

    public static final String KEY_VERSION_DEVICE_SERVER = "version_device_server";
    public static final String KEY_VERSION_DEVICE_CLIENT = "version_device_client";

    public static final String KEY_VERSION_IFTTT_SERVER = "version_ifttt_server";
    public static final String KEY_VERSION_IFTTT_CLIENT = "version_ifttt_client";

    public static final String KEY_VERSION_DEVICEIFTTT_SERVER = "version_deviceifttt_server";
    public static final String KEY_VERSION_DEVICEIFTTT_CLIENT = "version_deviceifttt_client";

    public static final String KEY_VERSION_ROOM_SERVER = "version_room_server";
    public static final String KEY_VERSION_ROOM_CLIENT = "version_room_client";

    public static final String KEY_CUR_FWNAME="cur_fwname";

    private static long startTimes;
    private static Context context;

    /**
     * 保存数据的方法，我们需要拿到保存数据的具体类型，然后根据类型调用不同的保存方法
     */
    public static void put(String key, Object object) {

        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // The branch is chosen by the value's runtime type. Any other type is stored as its
        // toString() text and can be read back only as a String. A null value matches no branch
        // and throws NullPointerException at toString().
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, object.toString());
        }

        SharedPreferencesCompat.apply(editor);
    }

    /**
     * 得到保存数据的方法，我们根据默认值得到保存的数据的具体类型，然后调用相对于的方法获取值
     */
    public static Object get(String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        // The default value's type selects the getter, so the caller must pass a default of the
        // type that was stored; SharedPreferences throws ClassCastException when the stored type
        // differs. For example, get(KEY_TOKEN, "") returns a String and get(key, 0) returns an
        // Integer.
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // A null default, or one of an unsupported type, returns null without reading the file.
        return null;
    }

    /**
     * 移除某个key值已经对应的值
     */
    public static void remove(String key) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Removing an absent key causes no error; the editor simply records the removal.
        editor.remove(key);
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * 清除所有数据
     */
    public static void clear() {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * 查询某个key是否已经存在
     */
    public static boolean contains(String key) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        // Reads the in-memory view, which apply updates at once, so a key written through put is
        // visible immediately.
        return sp.contains(key);
    }

    /**
     * 返回所有的键值对
     */
    public static Map<String, ?> getAll() {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        // Treat the returned map as read-only; changes made to it are not written back to the
        // file.
        return sp.getAll();
    }

    /**
     * 创建一个解决SharedPreferencesCompat.apply方法的一个工具类
     */
    private static class SharedPreferencesCompat {
        /**
         * Resolved once, when the nested class is first used. It is null if Editor has no public
         * apply method.
         */
        private static final Method sApplyMethod = findApplyMethod();

        /**
         * 反射查找apply的方法
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        private static Method findApplyMethod() {
            try {
                Class clz = SharedPreferences.Editor.class;
                // getMethod finds only public methods, including inherited ones.
                return clz.getMethod("apply");
            } catch (NoSuchMethodException e) {
            }
            return null;
        }

        /**
         * 如果找到则使用apply执行，否则使用commit
         */
        public static void apply(SharedPreferences.Editor editor) {
            // Any reflection failure falls through to commit instead of dropping the edit.
            try {
                if (sApplyMethod != null) {
                    sApplyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
            // Reached when apply is unavailable or invoking it threw. commit writes synchronously
            // on the calling thread.
            editor.commit();
        }
    }

    /**
     * Public but always throws, so no instance can be created and all access goes through the
     * static members.
     */
    public SPUtils() {
        // 工具类不允许实例化
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * Must run before any other method. A later call replaces the stored Context for all
     * subsequent reads and writes.
     */
    public static void init(Context context){
        SPUtils.context = context;
    }


}
