package com.ixvizo.room.mapview.config;

import android.graphics.Color;

import com.ixvizo.room.mapview.model.Marker;

// Size (px), colours and tap listener shared by the marker views of one map.
public class MarkerConfig {
    public int width = 40;
    public int height = 40;
    public int activeColor = Color.parseColor("#FF9A00");
    public int inActiveColor = Color.parseColor("#1E7BFF");
    public OnMarkerViewClickListener onMarkerViewClickListener;

    public interface OnMarkerViewClickListener {
        void onMarkerViewClick(Marker marker);

        void onMarkerViewLongClick(Marker marker);
    }
}
