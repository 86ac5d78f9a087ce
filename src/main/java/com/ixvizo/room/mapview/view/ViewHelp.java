package com.ixvizo.room.mapview.view;

import android.view.MotionEvent;
import android.view.View;

public class ViewHelp {

    // Whether the event (in the view's own coordinates) lies on the view or within slop px of it.
    public static boolean isTouchIn(View view, MotionEvent event, int slop) {
        float x = event.getX();
        float y = event.getY();
        return x >= -slop && y >= -slop && x <= view.getWidth() + slop && y <= view.getHeight() + slop;
    }

    public static int[] getViewLocationOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }
}
