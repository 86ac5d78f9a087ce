package com.ixvizo.room.mapview.view.mapView;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

// A layer over the map image: clear in light mode, a dark veil in dark mode.
public class ShadeView extends View {
    public boolean isLight = true;

    public ShadeView(Context context) {
        super(context);
        setShadeMode(true);
    }

    public void setShadeMode(boolean isLight) {
        this.isLight = isLight;
        setBackgroundColor(isLight ? Color.TRANSPARENT : Color.parseColor("#99000000"));
    }
}
