/*
 * reset re-initialises CenterManager with the given application and clears its static brand
 * registration id. It then uses reflection to replace DataManager's private static preferences
 * field with the application's "ixvizo_push" preferences. captureHub registers a receiver for
 * CenterManager's hub action and collects every delivered intent into a list that the caller reads
 * after idling the main looper.
 */
package com.ixvizo.framework.push;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixvizo.framework.push.base.CenterManager;
import com.ixvizo.framework.push.base.utils.DataManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Push singletons live as long as the JVM: each test points them at its own application. */
public class PushTestSupport {

    public static void reset(Application app) throws Exception {
        CenterManager.getInstance().init(app, false);
        // A static field outlives the test that set it, so it is cleared explicitly.
        CenterManager.pushBrandRegisterId = null;
        // Reflection by name: if the field "db" is renamed, this throws NoSuchFieldException and
        // every test's setUp fails.
        Field db = DataManager.class.getDeclaredField("db");
        db.setAccessible(true);
        db.set(null, app.getSharedPreferences("ixvizo_push", Context.MODE_PRIVATE));
    }

    /** Records the hub's broadcasts (actionType and message). */
    public static List<Intent> captureHub(Application app) {
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter(CenterManager.RECEIVER_ACTION);
        // An intent matches only if all its categories are in the filter, so this filter accepts
        // hub intents that carry no category or only this package's name.
        filter.addCategory(app.getPackageName());
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // The list is live: it fills as broadcasts are delivered, which under Robolectric happens
        // when the main looper is idled.
        return got;
    }
}
