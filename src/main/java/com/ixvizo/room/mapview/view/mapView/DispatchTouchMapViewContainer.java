/*
 * Holds the map state that tools and popups share: the marker and aggregate marker lists, the mode
 * flags and the marker chosen for moving. Callers change markers or aggMarkers and then call
 * onAfterUpdateTransaction, which adds and removes child views to match and then places them.
 * Placement is redone on every scale, pan, finished load and draw, so the views follow the image.
 * A marker tap toggles its active state, or picks the marker to move while in move mode; an
 * aggregate tap switches to single markers and pans to that room.
 */
package com.ixvizo.room.mapview.view.mapView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixvizo.room.mapview.config.AggMarkerConfig;
import com.ixvizo.room.mapview.config.MarkerConfig;
import com.ixvizo.room.mapview.model.AggMarker;
import com.ixvizo.room.mapview.model.Marker;
import com.ixvizo.room.mapview.view.IMapImageView;
import com.ixvizo.room.mapview.view.IMapViewParent;
import com.ixvizo.room.mapview.view.IMarkerView;
import com.ixvizo.room.mapview.view.ISyncPositionView;
import com.ixvizo.room.mapview.view.MapViewContainer;
import com.ixvizo.room.mapview.view.MapViewHelp;
import com.ixvizo.room.mapview.view.ViewHelp;
import com.ixvizo.room.mapview.view.aggMarker.AggMarkerView;
import com.ixvizo.room.mapview.view.listener.OnMapViewListener;
import com.ixvizo.room.mapview.view.marker.MarkerView;

import java.util.ArrayList;
import java.util.List;

// The map layer: the map image, the light/dark shade and the marker views over it. Every touch
// goes whole to each shown marker view (in its own coordinates) and then to the map image.
public class DispatchTouchMapViewContainer extends FrameLayout implements IMapViewParent, OnMapViewListener {
    /**
     * True shows aggregate (room) views and hides single markers, and false does the reverse;
     * refreshMarkerViews applies the setting.
     */
    public boolean isAggMarkerMode = true;
    /**
     * Set by a marker long-click; from then on, a plain marker tap picks the marker to move
     * instead of toggling it.
     */
    public boolean isMoveMarkerMode = false;
    // set when the gesture started on a marker or aggregate marker
    public boolean isTouchInMarkerAndAggMarker = false;
    // the marker the next map tap moves (move mode)
    public Marker currentMoveMarker;
    public List<Marker> markers = new ArrayList<>();
    public List<AggMarker> aggMarkers = new ArrayList<>();
    public ShadeView shadeView;
    /**
     * One config object is shared by every marker view this container creates, so its listener and
     * sizes apply to all of them.
     */
    public MarkerConfig markerConfig = new MarkerConfig();
    public AggMarkerConfig aggMarkerConfig = new AggMarkerConfig();

    private final LargeMapView mapView;
    private MapViewContainer mapViewContainer;

    public DispatchTouchMapViewContainer(Context context) {
        super(context);
        // The image is added first and the shade second, so the shade draws over the image and the
        // marker views, added later, draw over both.
        mapView = new LargeMapView(context);
        mapView.setOnMapViewListener(this);
        addView(mapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        shadeView = new ShadeView(context);
        addView(shadeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        markerConfig.onMarkerViewClickListener = new MarkerConfig.OnMarkerViewClickListener() {
            @Override
            public void onMarkerViewClick(Marker marker) {
                if (isMoveMarkerMode) {
                    // In move mode a tap only changes which marker will move; move mode is not
                    // left here.
                    currentMoveMarker = marker;
                } else {
                    marker.isActive = !marker.isActive;
                }
                invalidateMarkerViews();
            }

            @Override
            public void onMarkerViewLongClick(Marker marker) {
                isMoveMarkerMode = true;
                currentMoveMarker = marker;
            }
        };
        aggMarkerConfig.onAggMarkerViewClickListener = new AggMarkerConfig.OnAggMarkerViewClickListener() {
            @Override
            public void onAggMarkerViewClick(AggMarker aggMarker) {
                // open the room: its single markers, centred on it once this touch (which would
                // stop the animation) has reached the map
                isAggMarkerMode = false;
                refreshMarkerViews();
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        mapView.animationToPosition(aggMarker.x, aggMarker.y);
                    }
                });
            }

            @Override
            public void onAggMarkerViewLongClick(AggMarker aggMarker) {
                // A long-click on an aggregate marker does the same as a plain click.
                onAggMarkerViewClick(aggMarker);
            }
        };
    }

    public IMapImageView getMapView() {
        return mapView;
    }

    public void injectMapViewContainer(MapViewContainer mapViewContainer) {
        this.mapViewContainer = mapViewContainer;
        mapView.injectMapViewContainer(mapViewContainer);
    }

    // Brings the marker and aggregate marker views in line with markers and aggMarkers.
    public void onAfterUpdateTransaction() {
        List<IMarkerView> markerViews = MapViewHelp.getAllMarkerViews(this);
        // Only the views listed for removal are removed, and only the markers listed for adding
        // get new views; all other views stay as they are.
        List<IMarkerView> removeMarkerViews = MapViewHelp.calculateNeedRemoveMarkerViews(markerViews, markers);
        List<Marker> addMarkers = MapViewHelp.calculateNeedAddMarkerViews(markerViews, markers);
        for (IMarkerView markerView : removeMarkerViews) {
            removeView(markerView.getView());
        }
        for (Marker marker : addMarkers) {
            MarkerView markerView = new MarkerView(getContext());
            markerView.markerConfig = markerConfig;
            markerView.setMarker(marker);
            // New views sit at the layout origin; the translation set by refreshMarkerViews puts
            // them on the map.
            addView(markerView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        List<AggMarkerView> aggMarkerViews = MapViewHelp.getAllAggMarkerViews(this);
        List<AggMarkerView> removeAggMarkerViews = MapViewHelp.calculateNeedRemoveAggMarkerViews(aggMarkerViews, aggMarkers);
        List<AggMarker> addAggMarkers = MapViewHelp.calculateNeedAddAggMarkerViews(aggMarkerViews, aggMarkers);
        for (AggMarkerView aggMarkerView : removeAggMarkerViews) {
            removeView(aggMarkerView);
        }
        for (AggMarker aggMarker : addAggMarkers) {
            AggMarkerView aggMarkerView = new AggMarkerView(getContext());
            aggMarkerView.aggMarkerConfig = aggMarkerConfig;
            aggMarkerView.setAggMarker(aggMarker);
            addView(aggMarkerView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        refreshMarkerViews();
        mapView.onAfterUpdateTransaction();
    }

    // Shows the views of the current mode and centres each on its map point.
    public void refreshMarkerViews() {
        // Without a loaded drawable there is no image rectangle, so every view is hidden and none
        // is moved.
        RectF rect = mapView.getDrawable() == null ? null : mapView.getMatrixRect();
        float scale = mapView.getDrawableScale();
        for (ISyncPositionView view : MapViewHelp.getSyncPositionViews(this)) {
            View v = view.getView();
            v.setVisibility(view.isAggMarker() == isAggMarkerMode && rect != null ? VISIBLE : GONE);
            if (rect == null) continue;
            // For example, image left 100, scale 0.5, marker x 200 and a view 40 px wide give
            // translationX 100 + 200*0.5 - 20 = 180, which puts the view's centre on the map
            // point.
            v.setTranslationX(rect.left + view.getStartX() * scale - view.getViewWidth() / 2f);
            v.setTranslationY(rect.top + view.getStartY() * scale - view.getViewHeight() / 2f);
        }
    }

    private void invalidateMarkerViews() {
        for (IMarkerView markerView : MapViewHelp.getAllMarkerViews(this)) {
            markerView.getView().invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // the image becomes ready while it draws: place the markers then (a change redraws)
        refreshMarkerViews();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Each new gesture clears the flag; it is set again below only if the down event lands
            // on a shown marker view.
            isTouchInMarkerAndAggMarker = false;
        }
        for (ISyncPositionView view : MapViewHelp.getSyncPositionViews(this)) {
            View child = view.getView();
            // Hidden views (wrong mode, or image not loaded) get no events.
            if (child.getVisibility() != VISIBLE) continue;
            // A copy is shifted into the child's coordinates, counting its translation, so the
            // original event stays intact for the next child and for the map.
            MotionEvent event = MotionEvent.obtain(ev);
            event.offsetLocation(-child.getLeft() - child.getTranslationX(), -child.getTop() - child.getTranslationY());
            // Only the down event decides the flag, with a 25 px margin around the view; moving
            // off the marker later does not clear it.
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && ViewHelp.isTouchIn(child, event, 25)) {
                isTouchInMarkerAndAggMarker = true;
            }
            // Every shown child is sent every event whatever its position, and its return value is
            // ignored.
            child.dispatchTouchEvent(event);
            event.recycle();
        }
        // The map always gets the event as well, so panning and zooming work even when the gesture
        // starts on a marker; returning true claims the whole gesture for this container.
        mapView.dispatchTouchEvent(ev);
        return true;
    }

    @Override
    public ViewGroup getMapViewParent() {
        return this;
    }

    @Override
    public void onScale(RectF rect, boolean isFinish) {
        // Panning and zooming move the markers with the image and keep the small map's frame in
        // step.
        refreshMarkerViews();
        updateSmallMap();
    }

    @Override
    public void onTranslate(float left, float top, boolean isFinish) {
        refreshMarkerViews();
        updateSmallMap();
    }

    @Override
    public void onLoadError(Exception e) {
        Log.d("netlog-", "map image load error: " + e);
    }

    @Override
    public void onLoadFinish() {
        refreshMarkerViews();
    }

    private void updateSmallMap() {
        // Does nothing until injectMapViewContainer has been called.
        if (mapViewContainer != null) {
            mapViewContainer.getMapContainer().getMapToolsView().getsmallMapViewImage().updateTranslation();
        }
    }
}
