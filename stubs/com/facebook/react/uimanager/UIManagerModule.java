// Stand-in for React Native's UI manager module ("UIManager"): root views get tags 1, 11, 21, ...;
// JS creates native views by component name (createView, through the packages' view managers), sets
// their props (createView, updateView), sends them commands (dispatchViewManagerCommand) and attaches
// them (setChildren); view events go to JS through getEventDispatcher().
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

/**
 * Creates, updates and attaches views at once on the calling thread, without shadow nodes or
 * layout; React Native's UIManagerModule queues these as operations that run in batches on the
 * main thread, after layout of its shadow tree.
 */
public class UIManagerModule extends ReactContextBaseJavaModule {
    private final List<ViewManager> mViewManagers;
    private final EventDispatcher mEventDispatcher;
    private final Map<Integer, View> mViews = new HashMap<>();
    private final Map<Integer, ViewManager> mManagers = new HashMap<>();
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

    @ReactMethod
    public void createView(int tag, String className, int rootViewTag, ReadableMap props) {
        View root = mViews.get(rootViewTag);
        ViewManager manager = viewManager(className);
        ThemedReactContext context = new ThemedReactContext(getReactApplicationContext(), root.getContext());
        View view = manager.createView(tag, context);
        mViews.put(tag, view);
        mManagers.put(tag, manager);
        if (props != null) {
            manager.updateProperties(view, props);
        }
    }

    @ReactMethod
    public void updateView(int tag, String className, ReadableMap props) {
        viewManager(className).updateProperties(mViews.get(tag), props);
    }

    /** Commands go by name (receiveCommand(view, String, ReadableArray)). */
    @ReactMethod
    public void dispatchViewManagerCommand(int reactTag, String commandId, ReadableArray commandArgs) {
        ViewManager manager = mManagers.get(reactTag);
        if (manager == null) {
            throw new IllegalArgumentException("No view with tag " + reactTag);
        }
        manager.receiveCommand(mViews.get(reactTag), commandId, commandArgs);
    }

    public View resolveView(int tag) {
        return mViews.get(tag);
    }

    private ViewManager viewManager(String className) {
        for (ViewManager manager : mViewManagers) {
            if (manager.getName().equals(className)) {
                return manager;
            }
        }
        throw new IllegalArgumentException("No ViewManager found for class " + className);
    }

    /**
     * Only appends children; React Native also offers manageChildren, which moves and removes
     * them.
     */
    @ReactMethod
    public void setChildren(int viewTag, ReadableArray childrenTags) {
        ViewGroup parent = (ViewGroup) mViews.get(viewTag);
        for (int i = 0; i < childrenTags.size(); i++) {
            parent.addView(mViews.get(childrenTags.getInt(i)));
        }
    }
}
