package com.ixvizo.room.mapview.view;

import android.view.View;

// A view placed over the map, centred on the map point (getStartX, getStartY).
public interface ISyncPositionView {
    int getViewWidth();

    int getViewHeight();

    float getStartX();

    float getStartY();

    boolean isAggMarker();

    boolean isMarker();

    View getView();
}
