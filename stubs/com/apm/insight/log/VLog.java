// Stand-in for the APM/crash monitoring SDK's local log: kept under files/apm/ with a size cap in MB.
package com.apm.insight.log;

import android.content.Context;

import java.io.File;

public class VLog {
    static File dir;
    static int maxSizeMb;

    public static void init(Context context, int maxSizeMb) {
        dir = new File(context.getFilesDir(), "apm");
        dir.mkdirs();
        VLog.maxSizeMb = maxSizeMb;
    }
}
