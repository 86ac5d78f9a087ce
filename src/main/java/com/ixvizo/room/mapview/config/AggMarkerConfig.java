/*
 * Holds the one click and long-click listener that aggregate marker views report to; it is null
 * until set.
 */
package com.ixvizo.room.mapview.config;

import com.ixvizo.room.mapview.model.AggMarker;

public class AggMarkerConfig {
    public OnAggMarkerViewClickListener onAggMarkerViewClickListener;

    public interface OnAggMarkerViewClickListener {
        void onAggMarkerViewClick(AggMarker aggMarker);

        void onAggMarkerViewLongClick(AggMarker aggMarker);
    }
}
