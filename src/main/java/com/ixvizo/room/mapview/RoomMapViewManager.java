/*
 * Maps the JavaScript side of a React Native view onto a MapViewContainer. Each prop setter
 * converts bridge values and pushes them into the container's map view, tools view or touch
 * container. receiveCommand runs actions by name, and four direct events are exported. Array props
 * are first turned into plain maps by maps, then read with string and number, so missing or
 * differently typed JS values fall back to defaults. After each batch of prop updates the
 * container's onAfterUpdateTransaction runs, so work that needs all the new props together can go
 * there.
 */
package com.ixvizo.room.mapview;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.ixvizo.room.mapview.event.MapViewInitializeScaleEvent;
import com.ixvizo.room.mapview.event.MapViewLocationEvent;
import com.ixvizo.room.mapview.event.OnMapViewPointAdjustmentEndEvent;
import com.ixvizo.room.mapview.event.OnMapViewPointAdjustmentStartEvent;
import com.ixvizo.room.mapview.model.AggMarker;
import com.ixvizo.room.mapview.model.Marker;
import com.ixvizo.room.mapview.model.Room;
import com.ixvizo.room.mapview.view.IMapImageView;
import com.ixvizo.room.mapview.view.MapViewContainer;
import com.ixvizo.room.mapview.view.mapView.DispatchTouchMapViewContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The React Native view "RoomMapView": a MapViewContainer with its settings as props, its actions as
// commands and its four events.
public class RoomMapViewManager extends ViewGroupManager<MapViewContainer> {
    /**
     * The name JS uses to require this native view; getName returns it.
     */
    public static final String NAME = "RoomMapView";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected MapViewContainer createViewInstance(ThemedReactContext reactContext) {
        // Creates one container per JS view instance.
        return new MapViewContainer(reactContext);
    }

    @ReactProp(name = "backgroundImageUrl")
    public void setBackgroundImageUrl(MapViewContainer view, String url) {
        mapView(view).setBackgroundImageUrl(url);
        // The same image also goes to the small overview map in the tools view.
        view.getMapContainer().getMapToolsView().getsmallMapViewImage().setUrl(url);
    }

    @ReactProp(name = "rooms")
    public void setRooms(MapViewContainer view, ReadableArray rooms) {
        List<Room> list = new ArrayList<>();
        for (Map<String, Object> map : maps(rooms)) {
            Room room = new Room();
            // Ids go through string, so numeric JS ids become text: 7 becomes "7".
            room.id = string(map.get("id"));
            room.name = string(map.get("name"));
            list.add(room);
        }
        view.setRooms(list);
    }

    @ReactProp(name = "system")
    public void setSystem(MapViewContainer view, int system) {
        view.system = system;
    }

    @ReactProp(name = "markers")
    public void setMarkers(MapViewContainer view, ReadableArray markers) {
        List<Marker> list = new ArrayList<>();
        for (Map<String, Object> map : maps(markers)) {
            Marker marker = new Marker();
            marker.id = string(map.get("id"));
            marker.url = string(map.get("url"));
            // Missing coordinates become 0.
            marker.x = number(map.get("x"), 0);
            marker.y = number(map.get("y"), 0);
            // Without an old position the current one is used, so oldX equals x.
            marker.oldX = number(map.get("oldX"), marker.x);
            marker.oldY = number(map.get("oldY"), marker.y);
            // Only a real boolean true counts; a missing value or any other type gives false.
            marker.isActive = Boolean.TRUE.equals(map.get("isActive"));
            // JS numbers arrive as doubles and are truncated here: 2.9 becomes 2.
            marker.CreateByType = (int) number(map.get("CreateByType"), 0);
            marker.GpNo = string(map.get("GpNo"));
            list.add(marker);
        }
        // Each prop update replaces the whole previous marker list.
        container(view).markers = list;
    }

    @ReactProp(name = "aggMarkers")
    public void setAggMarkers(MapViewContainer view, ReadableArray aggMarkers) {
        List<AggMarker> list = new ArrayList<>();
        for (Map<String, Object> map : maps(aggMarkers)) {
            AggMarker aggMarker = new AggMarker();
            aggMarker.id = string(map.get("id"));
            aggMarker.x = number(map.get("x"), 0);
            aggMarker.y = number(map.get("y"), 0);
            aggMarker.title = string(map.get("title"));
            aggMarker.count = (int) number(map.get("count"), 0);
            list.add(aggMarker);
        }
        container(view).aggMarkers = list;
    }

    /**
     * defaultBoolean is applied when JS omits or clears the prop, so aggregated mode starts on.
     */
    @ReactProp(name = "aggMarkerMode", defaultBoolean = true)
    public void setAggMarkerMode(MapViewContainer view, boolean aggMarkerMode) {
        container(view).isAggMarkerMode = aggMarkerMode;
    }

    @ReactProp(name = "moveMarkerMode")
    public void setMoveMarkerMode(MapViewContainer view, boolean moveMarkerMode) {
        container(view).isMoveMarkerMode = moveMarkerMode;
    }

    @ReactProp(name = "batchAddMarkerMode")
    public void setBatchAddMarkerMode(MapViewContainer view, boolean batchAddMarkerMode) {
        // Written directly on the map container, not through the touch container like the other
        // mode flags.
        view.getMapContainer().isJoinBatchAddMarkeMode = batchAddMarkerMode;
    }

    @ReactProp(name = "enableTranslate", defaultBoolean = true)
    public void setEnableTranslate(MapViewContainer view, boolean enable) {
        mapView(view).setEnableTranslate(enable);
    }

    @ReactProp(name = "enableScale", defaultBoolean = true)
    public void setEnableScale(MapViewContainer view, boolean enable) {
        mapView(view).setEnableScale(enable);
    }

    @ReactProp(name = "enableDoubleClickScale", defaultBoolean = true)
    public void setEnableDoubleClickScale(MapViewContainer view, boolean enable) {
        mapView(view).setEnableDoubleClickScale(enable);
    }

    /**
     * An unset prop falls back to a maximum zoom of 2.
     */
    @ReactProp(name = "maxZoomScale", defaultFloat = 2f)
    public void setMaxZoomScale(MapViewContainer view, float scale) {
        mapView(view).setMaxZoomScale(scale);
    }

    /**
     * Zooming in defaults to off, unlike zooming out.
     */
    @ReactProp(name = "canZoomIn")
    public void setCanZoomIn(MapViewContainer view, boolean canZoomIn) {
        mapView(view).setCanZoomIn(canZoomIn);
    }

    @ReactProp(name = "canZoomOut", defaultBoolean = true)
    public void setCanZoomOut(MapViewContainer view, boolean canZoomOut) {
        mapView(view).setCanZoomOut(canZoomOut);
    }

    @ReactProp(name = "enableSingleAddMarker", defaultBoolean = true)
    public void setEnableSingleAddMarker(MapViewContainer view, boolean enable) {
        mapView(view).setEnableSingleAddMarker(enable);
    }

    @ReactProp(name = "enableBatchAddMarker", defaultBoolean = true)
    public void setEnableBatchAddMarker(MapViewContainer view, boolean show) {
        view.getMapContainer().getMapToolsView().setEnableBatchAddMarke(show);
    }

    @ReactProp(name = "enableSwitchLightMode", defaultBoolean = true)
    public void setEnableSwitchLightMode(MapViewContainer view, boolean show) {
        view.getMapContainer().getMapToolsView().setEnableSwitchLightMode(show);
    }

    @ReactProp(name = "enablePointAdjustment", defaultBoolean = true)
    public void setEnablePointAdjustment(MapViewContainer view, boolean show) {
        view.getMapContainer().getMapToolsView().setEnablePointAdjustment(show);
    }

    @Override
    protected void onAfterUpdateTransaction(MapViewContainer view) {
        // React Native calls this once after every prop of an update has been set, so the
        // container sees new markers and modes together.
        view.onAfterUpdateTransaction();
    }

    @Override
    public void receiveCommand(MapViewContainer root, String commandId, ReadableArray args) {
        switch (commandId) {
            case "reset":
                root.reset();
                break;
            case "enterPointAdjustmentMode":
                root.getMapContainer().enterPointAdjustmentMode();
                break;
            case "exitPointAdjustmentMode":
                root.getMapContainer().exitPointAdjustmentMode();
                break;
            case "animationToPosition":
                // Arguments are read by position: x and y here, and three floats for zoomIn and
                // zoomOut, in the order JS sends them.
                mapView(root).animationToPosition(args.getDouble(0), args.getDouble(1));
                break;
            case "zoomIn":
                mapView(root).zoomIn((float) args.getDouble(0), (float) args.getDouble(1), (float) args.getDouble(2));
                break;
            case "zoomOut":
                mapView(root).zoomOut((float) args.getDouble(0), (float) args.getDouble(1), (float) args.getDouble(2));
                break;
            default:
                // An unknown command name fails loudly instead of being ignored.
                throw new IllegalArgumentException("Unsupported command " + commandId + " received by " + NAME);
        }
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        Map<String, Object> events = new HashMap<>();
        for (String name : new String[]{MapViewInitializeScaleEvent.EVENT_NAME, MapViewLocationEvent.EVENT_NAME,
                OnMapViewPointAdjustmentStartEvent.EVENT_NAME, OnMapViewPointAdjustmentEndEvent.EVENT_NAME}) {
            Map<String, Object> registration = new HashMap<>();
            // registrationName equals the event name, so the JS prop that carries the handler has
            // the same name as the event.
            registration.put("registrationName", name);
            events.put(name, registration);
        }
        return events;
    }

    private static IMapImageView mapView(MapViewContainer view) {
        return view.getMapContainer().getMapView();
    }

    private static DispatchTouchMapViewContainer container(MapViewContainer view) {
        return view.getMapContainer().getDispatchTouchMapViewContainer();
    }

    private static List<Map<String, Object>> maps(ReadableArray array) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (int i = 0; array != null && i < array.size(); i++) {
            // toHashMap yields JS numbers as Double, which string and number both handle; a null
            // array gives an empty list.
            maps.add(array.getMap(i).toHashMap());
        }
        return maps;
    }

    // JS ids may come as numbers: 12 is "12"
    private static String string(Object value) {
        // Whole doubles print without a fraction: 12.0 gives "12", 12.5 keeps "12.5", and
        // non-numbers use toString.
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return value == null ? null : value.toString();
    }

    private static float number(Object value, float fallback) {
        // Any Number type is accepted; null or a string gives the fallback.
        return value instanceof Number ? ((Number) value).floatValue() : fallback;
    }
}
