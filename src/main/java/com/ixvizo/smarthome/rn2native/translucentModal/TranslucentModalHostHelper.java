package com.ixvizo.smarthome.rn2native.translucentModal;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * The size a translucent modal's host covers: the whole display.
 */
public class TranslucentModalHostHelper {
    public static Point getModalHostSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
