package com.ixvizo.smarthome.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * The app's name for the push framework's registration helper (same rule).
 */
public class CompatReceviceHelp {
    public static void compatRegisterReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        com.ixvizo.framework.push.receiver.CompatReceviceHelp.compatRegisterReceiver(context, receiver, filter, exported);
    }
}
