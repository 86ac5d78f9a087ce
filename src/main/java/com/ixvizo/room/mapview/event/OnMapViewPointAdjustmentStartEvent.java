/*
 * A React Native event with no payload that tells JS the point-adjustment button was pressed;
 * entering the mode is left to JS.
 */
package com.ixvizo.room.mapview.event;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;

// The point-adjustment button: JS decides whether to enter the mode (command enterPointAdjustmentMode).
public class OnMapViewPointAdjustmentStartEvent extends Event<OnMapViewPointAdjustmentStartEvent> {
    public static final String EVENT_NAME = "onMapViewPointAdjustmentStart";

    public OnMapViewPointAdjustmentStartEvent(int viewId) {
        super(viewId);
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    protected WritableMap getEventData() {
        // JS receives an empty object as the event payload.
        return Arguments.createMap();
    }
}
