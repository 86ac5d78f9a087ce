// Stand-in for the Baidu Map SDK's MapView: a plain view holding a BaiduMap; a drag moves the map's
// centre and is reported as a status change. No map is drawn.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.SDKInitializer;

public class MapView extends View {
    private final BaiduMap map = new BaiduMap();
    private float lastX;
    private float lastY;
    private boolean zoomControls = true;
    private boolean resumed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SDKInitializer.requireInitialized();
        setBackgroundColor(Color.rgb(0xE8, 0xEE, 0xE4));
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showZoomControls(boolean show) {
        zoomControls = show;
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onDestroy() {
        resumed = false;
        map.setOnMapStatusChangeListener(null);
    }

    /**
     * Only one-finger drags move the map here. Pinch zoom, double-tap and rotation, which the real
     * map view handles, do nothing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                map.gesture(0, 0, 0);
                return true;
            case MotionEvent.ACTION_MOVE:
                map.gesture(1, event.getX() - lastX, event.getY() - lastY);
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                map.gesture(2, 0, 0);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
