package com.ixvizo.room.mapview.view.pointAdjustment;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

// The movable layer of point adjustment: maps marker (map pixel) coordinates onto the view with
// its own scale and origin, which a drag moves and the zoom buttons scale.
public class AdjustmentMapView extends View {
    public float SCALE_MIN;
    public float SCALE_MAX;
    private final AdjustmentMapViewContainer container;
    private float scale;
    // view position of map point (0, 0)
    private float originX;
    private float originY;
    private float lastX;
    private float lastY;

    public AdjustmentMapView(Context context, AdjustmentMapViewContainer container, float originX, float originY,
                             float scale, float scaleMin, float scaleMax) {
        super(context);
        this.container = container;
        this.originX = originX;
        this.originY = originY;
        this.scale = scale;
        this.SCALE_MIN = scaleMin;
        this.SCALE_MAX = scaleMax;
    }

    public float getDrawableScale() {
        return scale;
    }

    public float toViewX(float mapX) {
        return originX + mapX * scale;
    }

    public float toViewY(float mapY) {
        return originY + mapY * scale;
    }

    // (x, y): the view point kept in place while the scale changes
    public void zoomIn(float x, float y, float scale) {
        zoomTo(x, y, scale);
    }

    public void zoomOut(float x, float y, float scale) {
        zoomTo(x, y, scale);
    }

    private void zoomTo(float x, float y, float newScale) {
        newScale = Math.max(SCALE_MIN, Math.min(SCALE_MAX, newScale));
        originX = x - (x - originX) * newScale / scale;
        originY = y - (y - originY) * newScale / scale;
        scale = newScale;
        container.onAdjusted();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                originX += event.getX() - lastX;
                originY += event.getY() - lastY;
                container.onAdjusted();
                break;
            default:
                return true;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
