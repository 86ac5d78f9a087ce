// Stand-in for React Native's host: creates the React context, the packages' native modules and view
// managers (plus the UIManager module), tracks the host's current Activity and starts the JS app of each
// root view (AppRegistry.runApplication to JSStandIn). There is no JS bundle to load, so the context is
// created at once.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.appregistry.AppRegistry;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private ReactApplicationContext mCurrentReactContext;
    private Activity mCurrentActivity;

    public ReactInstanceManager(Application application, List<ReactPackage> packages) {
        mApplication = application;
        mPackages = packages;
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public boolean hasStartedCreatingInitialContext() {
        return mCurrentReactContext != null;
    }

    public void createReactContextInBackground() {
        ReactApplicationContext context = new ReactApplicationContext(mApplication);
        List<NativeModule> modules = new ArrayList<>();
        List<ViewManager> viewManagers = new ArrayList<>();
        for (ReactPackage reactPackage : mPackages) {
            modules.addAll(reactPackage.createNativeModules(context));
            viewManagers.addAll(reactPackage.createViewManagers(context));
        }
        modules.add(new UIManagerModule(context, viewManagers));
        context.initializeWithInstance(new CatalystInstance(modules));
        if (mCurrentActivity != null) {
            context.onHostResume(mCurrentActivity);
        }
        mCurrentReactContext = context;
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostResume(activity);
        }
    }

    /** The current Activity paused. No module of the app listens for the host's life cycle, so none is told. */
    public void onHostPause(Activity activity) {
    }

    public void onHostDestroy(Activity activity) {
        if (activity == mCurrentActivity) {
            mCurrentActivity = null;
            if (mCurrentReactContext != null) {
                mCurrentReactContext.onHostDestroy();
            }
        }
    }

    /** Ends the React instance: every module gets onCatalystInstanceDestroy. */
    public void destroy() {
        if (mCurrentReactContext != null) {
            mCurrentReactContext.getCatalystInstance().destroy();
            mCurrentReactContext = null;
        }
    }

    void attachRootView(ReactRootView rootView) {
        if (!hasStartedCreatingInitialContext()) {
            createReactContextInBackground();
        }
        int rootTag = mCurrentReactContext.getNativeModule(UIManagerModule.class).addRootView(rootView);
        WritableMap appParams = Arguments.createMap();
        appParams.putInt("rootTag", rootTag);
        Bundle props = rootView.getAppProperties();
        if (props != null) {
            appParams.putMap("initialProps", Arguments.fromBundle(props));
        }
        mCurrentReactContext.getJSModule(AppRegistry.class).runApplication(rootView.getJSModuleName(), appParams);
    }

    void detachRootView(ReactRootView rootView) {
        if (mCurrentReactContext != null && rootView.getRootViewTag() != 0) {
            mCurrentReactContext.getJSModule(AppRegistry.class).unmountApplicationComponentAtRootTag(rootView.getRootViewTag());
        }
    }
}
