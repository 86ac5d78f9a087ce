/*
 * Extends the SDK's application so it can host React Native and track the app's foreground state.
 * The ReactNativeHost builds its package list when the instance is created: an inline package for
 * the container life-cycle module plus the router and map packages. onCreate registers lifecycle
 * callbacks that add activities to ActivityManager's list on create and remove them on destroy.
 * The same callbacks count started activities, so only the first start and the last stop each send
 * one broadcast.
 */
package com.ixvizo.oprnbase.base;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.ixvizo.oprnbase.OPRNContainerLifeCycle;
import com.ixvizo.oprnbase.activityManager.ActivityManager;
import com.ixvizo.room.mapview.RoomMapViewPackage;
import com.ixvizo.sdk.application.BLEApplication;
import com.ixvizo.smarthome.rn2native.OPRN2NativePackage;

import java.util.ArrayList;
import java.util.List;

/**
 * The React Native host of the app: one ReactNativeHost over the React packages below. It keeps
 * ActivityManager's list and tells OPRNContainerLifeCycle (broadcast "com.ixvizo.app.state", extra
 * "state") when the app comes to the front ("active") or goes to the back ("background").
 */
// The SDK start (BLEApplication.onCreate) runs first.
public class OPRNBaseApplication extends BLEApplication {
    public static final String ACTION_APP_STATE = "com.ixvizo.app.state";

    /**
     * Set in onCreate; null before that, so getInstance is only usable after the application has
     * started.
     */
    private static OPRNBaseApplication instance;
    /**
     * Number of activities between onStart and onStop; only lifecycle callbacks touch it, and they
     * run on the main thread.
     */
    private int startedActivities;

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Dev support, such as the dev menu and loading JS from the packager, follows the
            // installed app's debuggable flag.
            return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            List<ReactPackage> packages = new ArrayList<>();
            // An anonymous package that supplies only the native module and adds no views.
            packages.add(new ReactPackage() {
                @Override
                public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
                    List<NativeModule> modules = new ArrayList<>();
                    modules.add(new OPRNContainerLifeCycle(reactContext));
                    return modules;
                }

                @Override
                public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
                    // Empty list: this package adds no views.
                    return new ArrayList<>();
                }
            });
            packages.add(new OPRN2NativePackage());
            packages.add(new RoomMapViewPackage());
            return packages;
        }
    };

    /**
     * Returns null until onCreate has run.
     */
    public static OPRNBaseApplication getInstance() {
        return instance;
    }

    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Added on create, so the list is in creation order and its last item is the
                // newest activity.
                ActivityManager.getInstance().activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Post-increment compares the old count, so only the step from 0 to 1 sends
                // "active". Example: A starts (0 to 1, "active"), then B starts over it (1 to 2,
                // nothing).
                if (startedActivities++ == 0) {
                    sendAppState("active");
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Pre-decrement compares the new count. Continuing the example: A stops (2 to 1)
                // while B is shown, nothing; B stops (1 to 0), "background". Switching screens
                // never reaches 0, because the next activity starts before the previous one stops.
                if (--startedActivities == 0) {
                    sendAppState("background");
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Removed on destroy, not on stop, so stopped activities in the back stack still
                // count as open.
                ActivityManager.getInstance().activities.remove(activity);
            }
        });
    }

    private void sendAppState(String state) {
        // setPackage limits delivery to this app's own receivers.
        sendBroadcast(new Intent(ACTION_APP_STATE).putExtra("state", state).setPackage(getPackageName()));
    }
}
