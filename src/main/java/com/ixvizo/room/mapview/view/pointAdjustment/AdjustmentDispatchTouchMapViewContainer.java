/*
 * Builds the point-adjustment overlay from the main MapViewContainer and the markers to adjust.
 * The adjustment layer fills the overlay, and the tools bar sits on top of it. The two reference
 * each other: the bar gets the main container and the layer, and the layer gets the bar.
 */
package com.ixvizo.room.mapview.view.pointAdjustment;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixvizo.room.mapview.model.Marker;
import com.ixvizo.room.mapview.view.MapViewContainer;

import java.util.List;

// The point-adjustment overlay: the movable marker layer under a bar with zoom and finish.
public class AdjustmentDispatchTouchMapViewContainer extends FrameLayout {

    public AdjustmentDispatchTouchMapViewContainer(Context context, MapViewContainer mapViewContainer, List<Marker> markers) {
        super(context);
        AdjustmentMapViewContainer adjustmentMapViewContainer = new AdjustmentMapViewContainer(context, mapViewContainer, markers);
        addView(adjustmentMapViewContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        AdjustmentMapViewToolsView toolsView = new AdjustmentMapViewToolsView(context);
        toolsView.injectMapViewContainer(mapViewContainer);
        toolsView.injectAdjustmentMapViewContainer(adjustmentMapViewContainer);
        adjustmentMapViewContainer.toolsView = toolsView;
        addView(toolsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    /**
     * Detaches the whole overlay, layer and bar together, from its parent, and does nothing if it
     * is not attached.
     */
    public void remove() {
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
    }
}
