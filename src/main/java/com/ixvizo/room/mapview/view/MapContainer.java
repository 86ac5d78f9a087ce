/*
 * Stacks a full-size touch-dispatching map layer under a tools view pinned to the top right, and
 * switches between touch modes on top of them. While batch-add-marker mode is on, this container
 * takes every touch away from its children and feeds it to a gesture detector that only logs the
 * down point. Point-adjustment mode hides the tools, adds a full-size overlay built from the map
 * layer's current markers, and tells the map view to switch mode. The overlay is built with the
 * injected MapViewContainer, so injectMapViewContainer should run before enterPointAdjustmentMode.
 */
package com.ixvizo.room.mapview.view;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.ixvizo.room.mapview.model.Marker;
import com.ixvizo.room.mapview.view.mapTools.MapToolsView;
import com.ixvizo.room.mapview.view.mapView.DispatchTouchMapViewContainer;
import com.ixvizo.room.mapview.view.pointAdjustment.AdjustmentDispatchTouchMapViewContainer;

import java.util.List;

//地图容器view,包含坐标系统与地图显示view
public class MapContainer extends FrameLayout {
    /**
     * Back-reference to the owning root view; it stays null until injectMapViewContainer runs.
     */
    public MapViewContainer mapViewContainer;
    /**
     * Read by both touch overrides below; while true, no touch reaches the map layer or the tools.
     */
    public boolean isJoinBatchAddMarkeMode = false;
    public boolean isJoinPointAdjustmentMode = false;
    /**
     * The listener only logs; onTouchEvent returns true in batch mode whatever the detector
     * reports.
     */
    public GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            Log.d("netlog-", "mapviewContainerOnDown," + "x:" + e.getRawX() + ",y:" + e.getY() + ",isBatchAddMarkerMode:" + isJoinBatchAddMarkeMode);
            return true;
        }
    });
    /**
     * Non-null exactly while point-adjustment mode is active, so enter and exit use it as their
     * guard.
     */
    AdjustmentDispatchTouchMapViewContainer adjustmentDispatchTouchMapViewContainer;
    private DispatchTouchMapViewContainer dispatchTouchMapViewContainer;

    private MapToolsView mapToolsView;

    /**
     * The map layer is added first and the tools view second, so the tools are drawn above the
     * map. The margins are in pixels.
     */
    public MapContainer(Context context) {
        super(context);
        this.dispatchTouchMapViewContainer = new DispatchTouchMapViewContainer(context);
        this.addView(dispatchTouchMapViewContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.mapToolsView = new MapToolsView(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin = 20;
        layoutParams.topMargin = 20;
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        this.addView(mapToolsView, layoutParams);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting hands this gesture to onTouchEvent, and children that were already
        // receiving it get a cancel event under the standard Android dispatch rules.
        if (isJoinBatchAddMarkeMode) return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isJoinBatchAddMarkeMode) {
            this.gestureDetector.onTouchEvent(event);
            return true;
        }
        return super.onTouchEvent(event);
    }

    public IMapImageView getMapView() {
        return dispatchTouchMapViewContainer.getMapView();
    }

    public void injectMapViewContainer(MapViewContainer mapViewContainer) {
        this.mapViewContainer = mapViewContainer;
        this.dispatchTouchMapViewContainer.injectMapViewContainer(mapViewContainer);
        this.mapToolsView.injectMapViewContainer(mapViewContainer);
    }


    /**
     * Calling this outside point-adjustment mode does nothing, so repeated calls are harmless. The
     * map layer is put back into aggregate-marker mode whatever mode it was in before.
     */
    public void exitPointAdjustmentMode() {
        if (adjustmentDispatchTouchMapViewContainer == null) return;
        isJoinPointAdjustmentMode = false;
        this.dispatchTouchMapViewContainer.isAggMarkerMode = true;
        this.mapToolsView.setVisibility(VISIBLE);
        if (adjustmentDispatchTouchMapViewContainer != null) {
            this.adjustmentDispatchTouchMapViewContainer.remove();
            adjustmentDispatchTouchMapViewContainer = null;
        }

        getMapView().exitPointAdjustmentMode();
    }

    /**
     * Does nothing, and leaves the flag false, if the mode is already active, the map layer has no
     * markers or the map view has no drawable yet.
     */
    public void enterPointAdjustmentMode() {
        if (adjustmentDispatchTouchMapViewContainer != null)
            return;
        List<Marker> markers = this.dispatchTouchMapViewContainer.markers;
        if (markers == null || markers.size() == 0)
            return;

        if (getMapView().getDrawable() == null) return;

        isJoinPointAdjustmentMode = true;
        this.mapToolsView.setVisibility(GONE);
        // The overlay gets the map layer's own marker list, not a new list built here.
        this.adjustmentDispatchTouchMapViewContainer = new AdjustmentDispatchTouchMapViewContainer(getContext(), mapViewContainer, markers);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        // Added last, so it is drawn above both the map layer and the tools.
        this.addView(this.adjustmentDispatchTouchMapViewContainer, layoutParams);

        getMapView().enterPointAdjustmentMode();
    }

    public void onAfterUpdateTransaction() {
        getDispatchTouchMapViewContainer().onAfterUpdateTransaction();
    }

	public AdjustmentDispatchTouchMapViewContainer getAdjustmentDispatchTouchMapViewContainer() {
		return adjustmentDispatchTouchMapViewContainer;
	}

    public DispatchTouchMapViewContainer getDispatchTouchMapViewContainer() {
        return dispatchTouchMapViewContainer;
    }

    public MapToolsView getMapToolsView() {
        return mapToolsView;
    }
    
}
