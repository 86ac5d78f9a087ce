/*
 * Draws one map marker as a filled circle whose color follows the marker's active state, sized
 * exactly by its MarkerConfig. Touches that ViewHelp.isTouchIn accepts go to a GestureDetector,
 * which reports taps and long presses on the marker to the config's click listener. Both marker
 * and markerConfig must be set before the view is measured, drawn or touched. The position it
 * reports for syncing comes from the marker model, not from its layout.
 */
package com.ixvizo.room.mapview.view.marker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixvizo.room.mapview.config.MarkerConfig;
import com.ixvizo.room.mapview.model.Marker;
import com.ixvizo.room.mapview.view.IMarkerView;
import com.ixvizo.room.mapview.view.ISyncPositionView;
import com.ixvizo.room.mapview.view.ViewHelp;

public class MarkerView extends View implements ISyncPositionView,IMarkerView {

    /**
     * One Paint is shared by every MarkerView instance, so onDraw resets it before setting its own
     * color.
     */
    public static Paint paint = new Paint();

    protected Marker marker;
    public MarkerConfig markerConfig;
    /**
     * When false, onTouchEvent ignores all events.
     */
    public boolean canTouchable = true;
    private GestureDetector gestureDetector;

    public MarkerView(Context context) {
        super(context);
        // Both callbacks pass the current marker to the listener, and only when the config has a
        // listener set.
        gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener(){
            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                Log.d("netlog-", "markerViewLongPress");
                if(markerConfig.onMarkerViewClickListener!=null){
                    markerConfig.onMarkerViewClickListener.onMarkerViewLongClick(marker);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Log.d("netlog-", "markerViewPress");
                if(markerConfig.onMarkerViewClickListener!=null){
                    markerConfig.onMarkerViewClickListener.onMarkerViewClick(marker);
                }
                return super.onSingleTapUp(e);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's constraints are ignored; the size is always exactly markerConfig.width by
        // markerConfig.height.
        super.onMeasure(MeasureSpec.makeMeasureSpec(markerConfig.width,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(markerConfig.height,MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // These are integer halves of the size: a 41 px wide view gives centerX 20. centerX also
        // serves as the radius, so the circle's diameter follows the width.
        int centerX = getMeasuredWidth()/2;
        int centerY = getMeasuredHeight()/2;
        // The reset clears settings left on the shared paint by another marker's draw.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(marker.isActive?markerConfig.activeColor:markerConfig.inActiveColor);
        canvas.drawCircle(centerX,centerY,centerX,paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events reach the detector only when isTouchIn accepts them with the value 25; false is
        // always returned, so this view never reports an event as consumed.
        if(!canTouchable) return false;
        if(ViewHelp.isTouchIn(this,event,25)){
            gestureDetector.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public int getViewWidth() {
        return getMeasuredWidth();
    }

    @Override
    public int getViewHeight() {
        return getMeasuredHeight();
    }

    @Override
    public float getStartX() {
        // The start coordinates are read from the marker's x and y.
        return marker.x;
    }

    @Override
    public float getStartY() {
        return marker.y;
    }

    @Override
    public Marker getMarker() {
        return marker;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * This plain marker reports true only from isMarker.
     */
    @Override
    public boolean isAggMarker() {
        return false;
    }

    @Override
    public boolean isImageMarker() {
        return false;
    }

    @Override
    public boolean isMarker() {
        return true;
    }

    @Override
    public void setMarker(Marker marker) {
        this.marker = marker;
    }
}
