// Stand-in for the Baidu Map SDK's initializer: maps and searches need initialize(Context) first, as in the SDK.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context context;

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /** Throws as the SDK does when a map or search is made before initialize. */
    public static void requireInitialized() {
        if (context == null) {
            throw new IllegalStateException("BDMapSDKException: call SDKInitializer.initialize(Context) first");
        }
    }
}
