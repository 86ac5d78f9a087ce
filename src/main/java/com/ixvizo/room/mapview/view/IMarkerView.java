/*
 * A view bound to one Marker, with flags that tell single, image and aggregate marker views apart.
 */
package com.ixvizo.room.mapview.view;

import android.view.View;

import com.ixvizo.room.mapview.model.Marker;

public interface IMarkerView {
    Marker getMarker();

    void setMarker(Marker marker);

    View getView();

    boolean isAggMarker();

    boolean isImageMarker();

    boolean isMarker();
}
