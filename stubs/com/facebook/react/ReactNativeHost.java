// Stand-in for React Native's host: owns the one ReactInstanceManager, made from the app's packages.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            mReactInstanceManager = new ReactInstanceManager(mApplication, getPackages());
        }
        return mReactInstanceManager;
    }

    /** Whether the developer support (dev menu, bundle from the packager) is on; the stand-in has none to turn on. */
    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();
}
