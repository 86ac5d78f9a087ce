/*
 * Serves as the root view: it builds the MapContainer, gives it a back-reference to itself, and
 * holds React Native's event dispatcher and the current room list. Nested views reach it through
 * that reference to send events to JavaScript or to read the rooms. reset puts the mode flags and
 * zoom abilities back to their starting values.
 */
package com.ixvizo.room.mapview.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.ixvizo.room.mapview.model.Room;

import java.util.ArrayList;
import java.util.List;

public class MapViewContainer extends FrameLayout {
    private MapContainer mapContainer;

    private EventDispatcher eventDispatcher;
    public int system;

    public MapViewContainer(Context context) {
        super(context);

        // The cast requires a ReactContext; any other context throws ClassCastException. The
        // dispatcher is looked up once here and reused for every event.
        ReactContext reactContext = (ReactContext) context;
        UIManagerModule uiManagerModule = reactContext.getNativeModule(UIManagerModule.class);
        this.eventDispatcher = uiManagerModule.getEventDispatcher();

        this.mapContainer = new MapContainer(context);
        // The reference is injected before the view is attached, so the map layer and tools have
        // it from the start.
        this.mapContainer.injectMapViewContainer(this);
        this.addView(mapContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void dispatchRNEvent(Event event) {
        this.eventDispatcher.dispatchEvent(event);
    }

    /**
     * The Android view id of this root view serves as the id that outgoing events carry.
     */
    public int getEventId() {
        return this.getId();
    }


    public void onAfterUpdateTransaction() {
        getMapContainer().onAfterUpdateTransaction();
    }

    /**
     * Only writes fields: it removes no view and leaves adjustmentDispatchTouchMapViewContainer as
     * it was. Zoom-out is enabled and zoom-in disabled.
     */
    public void reset() {
        getMapContainer().isJoinBatchAddMarkeMode = false;
        getMapContainer().isJoinPointAdjustmentMode = false;
        getMapContainer().getDispatchTouchMapViewContainer().currentMoveMarker = null;

        getMapContainer().getDispatchTouchMapViewContainer().isMoveMarkerMode = false;
        getMapContainer().getDispatchTouchMapViewContainer().isAggMarkerMode = true;
        getMapContainer().getDispatchTouchMapViewContainer().getMapView().setCanZoomOut(true);
        getMapContainer().getDispatchTouchMapViewContainer().getMapView().setCanZoomIn(false);
    }

    /**
     * Starts as an empty list; setRooms stores the caller's list reference as given.
     */
    private List<Room> rooms = new ArrayList<>();

    public MapContainer getMapContainer() {
        return mapContainer;
    }

    public List<Room> getRooms() {
        return rooms;
    }

    public void setRooms(List<Room> rooms) {
        this.rooms = rooms;
    }

}
