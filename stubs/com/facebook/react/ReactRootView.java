// Stand-in for React Native's host: the view a JS app renders into. It records the app (module name)
// and initial properties it was asked to start; the JS side is JSStandIn.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
    private ReactInstanceManager mReactInstanceManager;
    private String mJSModuleName;
    private Bundle mAppProperties;
    private int mRootViewTag;

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
        mReactInstanceManager = reactInstanceManager;
        mJSModuleName = moduleName;
        mAppProperties = initialProperties;
        reactInstanceManager.attachRootView(this);
    }

    public void unmountReactApplication() {
        if (mReactInstanceManager != null) {
            mReactInstanceManager.detachRootView(this);
            mReactInstanceManager = null;
        }
    }

    public String getJSModuleName() {
        return mJSModuleName;
    }

    public Bundle getAppProperties() {
        return mAppProperties;
    }

    public int getRootViewTag() {
        return mRootViewTag;
    }

    public void setRootViewTag(int rootViewTag) {
        mRootViewTag = rootViewTag;
    }
}
