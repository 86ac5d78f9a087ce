// Stand-in for React Native's UI manager module ("UIManager"): root views get tags 1, 11, 21, ...;
// JS creates native views by component name (createView, through the packages' view managers) and
// attaches them (setChildren); view events go to JS through getEventDispatcher().
package com.facebook.react.uimanager;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIManagerModule extends ReactContextBaseJavaModule {
    private final List<ViewManager> mViewManagers;
    private final EventDispatcher mEventDispatcher;
    private final Map<Integer, View> mViews = new HashMap<>();
    private int mNextRootTag = 1;

    public UIManagerModule(ReactApplicationContext reactContext, List<ViewManager> viewManagers) {
        super(reactContext);
        mViewManagers = viewManagers;
        mEventDispatcher = new EventDispatcher(reactContext);
    }

    @Override
    public String getName() {
        return "UIManager";
    }

    public EventDispatcher getEventDispatcher() {
        return mEventDispatcher;
    }

    public int addRootView(ReactRootView rootView) {
        int tag = mNextRootTag;
        mNextRootTag += 10;
        rootView.setRootViewTag(tag);
        rootView.setId(tag);
        mViews.put(tag, rootView);
        return tag;
    }

    /** props are not applied: no view manager of the app declares properties. */
    @ReactMethod
    public void createView(int tag, String className, int rootViewTag, ReadableMap props) {
        View root = mViews.get(rootViewTag);
        for (ViewManager manager : mViewManagers) {
            if (manager.getName().equals(className)) {
                ThemedReactContext context = new ThemedReactContext(getReactApplicationContext(), root.getContext());
                mViews.put(tag, manager.createView(tag, context));
                return;
            }
        }
        throw new IllegalArgumentException("No ViewManager found for class " + className);
    }

    @ReactMethod
    public void setChildren(int viewTag, ReadableArray childrenTags) {
        ViewGroup parent = (ViewGroup) mViews.get(viewTag);
        for (int i = 0; i < childrenTags.size(); i++) {
            parent.addView(mViews.get(childrenTags.getInt(i)));
        }
    }
}
