package com.ixvizo.room.mapview.view.listener;

import android.graphics.RectF;

public interface OnMapViewListener {
    // rect: the image's rectangle in view coordinates
    void onScale(RectF rect, boolean isFinish);

    void onTranslate(float left, float top, boolean isFinish);

    void onLoadError(Exception e);

    void onLoadFinish();
}
