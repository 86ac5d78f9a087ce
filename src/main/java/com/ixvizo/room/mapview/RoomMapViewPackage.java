/*
 * Plugs the map view into React Native: the package adds no native modules and exposes a single
 * view manager, RoomMapViewManager.
 */
package com.ixvizo.room.mapview;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

// Registers the room map view (RoomMapViewManager) with the React host.
public class RoomMapViewPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // A new manager is built on each call, and the returned list cannot be changed.
        return Collections.<ViewManager>singletonList(new RoomMapViewManager());
    }
}
