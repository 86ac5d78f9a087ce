/*
 * Turns a list of markers into a React Native event for onMapViewPointAdjustmentEnd, shaped as
 * {markers: [...]}, with one map per marker in list order.
 */
package com.ixvizo.room.mapview.event;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.ixvizo.room.mapview.model.Marker;

import java.util.List;

// Point adjustment finished: each adjusted marker with its new map position.
public class OnMapViewPointAdjustmentEndEvent extends Event<OnMapViewPointAdjustmentEndEvent> {
    public static final String EVENT_NAME = "onMapViewPointAdjustmentEnd";
    private final List<Marker> markers;

    public OnMapViewPointAdjustmentEndEvent(int viewId, List<Marker> markers) {
        super(viewId);
        // The list is kept as given, and getEventData reads the markers when it runs, not when the
        // event is built.
        this.markers = markers;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    protected WritableMap getEventData() {
        WritableArray array = Arguments.createArray();
        for (Marker marker : markers) {
            WritableMap map = Arguments.createMap();
            // Both the starting position x/y and the adjusted newX/newY are sent, so JS can
            // compare them.
            map.putString("id", marker.id);
            map.putString("GpNo", marker.GpNo);
            map.putDouble("x", marker.x);
            map.putDouble("y", marker.y);
            map.putDouble("newX", marker.newX);
            map.putDouble("newY", marker.newY);
            array.pushMap(map);
        }
        WritableMap data = Arguments.createMap();
        // An empty list still produces the markers key, holding an empty array.
        data.putArray("markers", array);
        return data;
    }
}
