/*
 * A React Native event that carries one float, the map scale, to the JS prop
 * onMapViewInitializeScale as {scale}.
 */
package com.ixvizo.room.mapview.event;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;

// The map image is shown: its scale (view px per map px) to JS.
public class MapViewInitializeScaleEvent extends Event<MapViewInitializeScaleEvent> {
    public static final String EVENT_NAME = "onMapViewInitializeScale";
    private final float scale;

    /**
     * viewId is the React tag of the map view the event is sent from.
     */
    public MapViewInitializeScaleEvent(int viewId, float scale) {
        super(viewId);
        this.scale = scale;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    protected WritableMap getEventData() {
        WritableMap data = Arguments.createMap();
        // The float is widened to double because WritableMap keeps JS numbers as doubles.
        data.putDouble("scale", scale);
        return data;
    }
}
