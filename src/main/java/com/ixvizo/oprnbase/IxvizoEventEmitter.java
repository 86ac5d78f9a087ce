/*
 * Each public send method maps one container stage to an event name and passes it to send, which
 * builds the map and emits it on the device event emitter that JS listens to. The React context is
 * fixed at construction, so an emitter built before the context existed stays silent;
 * OPRNBaseActivity swaps in a new emitter once the context appears.
 */
package com.ixvizo.oprnbase;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Sends the life cycle of a native container (activity or fragment) holding a React route to JS as
 * "event.native.ContainerLifeCycle" {eventName, routerName, routerTag}. Without a React context
 * nothing is sent.
 */
public class IxvizoEventEmitter {
    public static final String EVENT_CONTAINER_LIFE_CYCLE = "event.native.ContainerLifeCycle";
    /**
     * May be null; send checks it every time.
     */
    private final ReactContext reactContext;

    public IxvizoEventEmitter(ReactContext reactContext) {
        this.reactContext = reactContext;
    }

    public void sendWillAppear(String routerName, String routerTag) {
        send("viewWillAppear", routerName, routerTag);
    }

    public void sendDidAppear(String routerName, String routerTag) {
        send("viewDidAppear", routerName, routerTag);
    }

    public void sendWillDisappear(String routerName, String routerTag) {
        send("viewWillDisappear", routerName, routerTag);
    }

    public void sendDidDisappear(String routerName, String routerTag) {
        send("viewDidDisappear", routerName, routerTag);
    }

    /**
     * dealloc marks the container as gone; OPRNBaseActivity sends it from onDestroy.
     */
    public void sendDealLoc(String routerName, String routerTag) {
        send("dealloc", routerName, routerTag);
    }

    private void send(String eventName, String routerName, String routerTag) {
        // hasActiveReactInstance is false while the instance is still starting or after it has
        // been torn down; the event is then logged and dropped, not queued.
        if (reactContext == null || !reactContext.hasActiveReactInstance()) {
            Log.d("IxvizoEventEmitter", "no React instance for " + eventName + " " + routerName);
            return;
        }
        // Example: sendDidAppear("Home", "Home-aB3dE5gH7j-Android") emits {eventName:
        // "viewDidAppear", routerName: "Home", routerTag: "Home-aB3dE5gH7j-Android"}.
        WritableMap map = Arguments.createMap();
        map.putString("eventName", eventName);
        map.putString("routerName", routerName);
        map.putString("routerTag", routerTag);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(EVENT_CONTAINER_LIFE_CYCLE, map);
    }
}
