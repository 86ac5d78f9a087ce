/*
 * Wraps Context.registerReceiver so callers pass one exported flag and get the call the running
 * API level accepts.
 */
package com.ixvizo.oprnbase.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public class CompatReceviceHelp {

    /** exported: whether other apps' broadcasts reach the receiver (API 33+ needs the choice). */
    public static void compatRegisterReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
            context.registerReceiver(receiver, filter, exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before API 33 there is no flag, so the exported argument is ignored and other apps'
            // broadcasts can reach the receiver.
            context.registerReceiver(receiver, filter);
        }
    }
}
