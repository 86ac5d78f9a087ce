package com.ixvizo.room.mapview.view;

import android.view.ViewGroup;

// A layer whose direct children are the marker views.
public interface IMapViewParent {
    ViewGroup getMapViewParent();
}
