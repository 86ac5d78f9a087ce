package com.ixvizo.room.mapview.event;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;

// The locate button: JS finds the user's position and moves the map.
public class MapViewLocationEvent extends Event<MapViewLocationEvent> {
    public static final String EVENT_NAME = "onMapViewLocation";

    public MapViewLocationEvent(int viewId) {
        super(viewId);
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    protected WritableMap getEventData() {
        return Arguments.createMap();
    }
}
