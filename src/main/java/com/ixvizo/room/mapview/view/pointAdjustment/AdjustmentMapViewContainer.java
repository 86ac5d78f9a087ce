/*
 * Builds a layer that copies the map's current position, scale and scale limits into an
 * AdjustmentMapView and places a non-touchable MarkerView above it for each design-system marker.
 * When that view is dragged or zoomed it calls onAdjusted, which moves every marker to its new
 * view position and enables the tools view's button.
 */
package com.ixvizo.room.mapview.view.pointAdjustment;

import android.content.Context;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixvizo.room.mapview.config.MarkerConfig;
import com.ixvizo.room.mapview.model.Marker;
import com.ixvizo.room.mapview.view.IMapImageView;
import com.ixvizo.room.mapview.view.IMapViewParent;
import com.ixvizo.room.mapview.view.IMarkerView;
import com.ixvizo.room.mapview.view.MapViewContainer;
import com.ixvizo.room.mapview.view.MapViewHelp;
import com.ixvizo.room.mapview.view.marker.MarkerView;

import java.util.List;

// Copies of the design-system markers on a layer that starts over the map and is moved as one.
public class AdjustmentMapViewContainer extends FrameLayout implements IMapViewParent {
    public AdjustmentMapViewToolsView toolsView;
    private final AdjustmentMapView adjustmentMapView;
    private final MarkerConfig markerConfig;

    public AdjustmentMapViewContainer(Context context, MapViewContainer mapViewContainer, List<Marker> markers) {
        super(context);
        IMapImageView mapView = mapViewContainer.getMapContainer().getDispatchTouchMapViewContainer().getMapView();
        markerConfig = mapViewContainer.getMapContainer().getDispatchTouchMapViewContainer().markerConfig;
        RectF rect = mapView.getMatrixRect();
        // The map's matrix rect left and top are where map point (0, 0) sits on screen, so the
        // layer starts exactly over the map.
        adjustmentMapView = new AdjustmentMapView(context, this, rect.left, rect.top,
                mapView.getDrawableScale(), mapView.getScaleMin(), mapView.getScaleMax());
        // Added before the markers so it is the bottom child and the markers draw above it.
        addView(adjustmentMapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        for (Marker marker : MapViewHelp.filterDesignSystemMarkers(markers)) {
            MarkerView markerView = new MarkerView(context);
            markerView.markerConfig = markerConfig;
            markerView.setMarker(marker);
            // Markers are display only; drags reach the layer beneath them.
            markerView.canTouchable = false;
            addView(markerView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        // Must run after adjustmentMapView is assigned, because it reads that view's scale and
        // origin.
        syncMarkerViews();
    }

    public AdjustmentMapView getMapView() {
        return adjustmentMapView;
    }

    // the layer was moved or scaled: the markers follow and the result can be taken
    void onAdjusted() {
        syncMarkerViews();
        // toolsView is public and may still be null when an adjustment arrives, so the button is
        // enabled only once it is set.
        if (toolsView != null) toolsView.setButtonDisable(false);
    }

    private void syncMarkerViews() {
        for (IMarkerView markerView : MapViewHelp.getAllMarkerViews(this)) {
            Marker marker = markerView.getMarker();
            // Centres the marker on its point: with originX 10, scale 2 and marker.x 100 the view
            // x is 210, and a width of 40 gives a translation of 190.
            markerView.getView().setTranslationX(adjustmentMapView.toViewX(marker.x) - markerConfig.width / 2f);
            markerView.getView().setTranslationY(adjustmentMapView.toViewY(marker.y) - markerConfig.height / 2f);
        }
    }

    @Override
    public ViewGroup getMapViewParent() {
        return this;
    }
}
