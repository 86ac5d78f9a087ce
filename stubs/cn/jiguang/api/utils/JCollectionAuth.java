/*
 * Stand-in for the JPush/JCore SDK (a push service that cannot be had here): the user's consent
 * switch. Without consent the stand-in client does not register (JPushInterface.init does nothing).
 */
package cn.jiguang.api.utils;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

public class JCollectionAuth {
    public static void setAuth(Context context, boolean auth) {
        JPushInterface.store(context).edit().putBoolean("auth", auth).apply();
    }
}
