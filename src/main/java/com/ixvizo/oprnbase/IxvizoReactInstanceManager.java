/*
 * Process-wide singleton for reaching React Native's ReactInstanceManager. The activity-taking
 * getManager asks the application's ReactNativeHost on each call, while the no-argument getManager
 * returns the reactInstanceManager field.
 */
package com.ixvizo.oprnbase;

import com.facebook.react.ReactInstanceManager;
import com.ixvizo.oprnbase.base.OPRNBaseActivity;
import com.ixvizo.oprnbase.base.OPRNBaseApplication;

public class IxvizoReactInstanceManager {

    private static final IxvizoReactInstanceManager instance = new IxvizoReactInstanceManager();
    private static final Object lock = new Object();
    private ReactInstanceManager reactInstanceManager = null;

    private IxvizoReactInstanceManager() {
    }

    /**
     * The activity argument is not read; the result always comes from the application singleton's
     * host.
     */
    public ReactInstanceManager getManager(OPRNBaseActivity ixvizoOPRNBaseActivity) {

        return OPRNBaseApplication.getInstance().getReactNativeHost().getReactInstanceManager();
    }

    public static IxvizoReactInstanceManager getInstance() {
        return instance;
    }

    public ReactInstanceManager getManager() {
        return reactInstanceManager;
    }

}
