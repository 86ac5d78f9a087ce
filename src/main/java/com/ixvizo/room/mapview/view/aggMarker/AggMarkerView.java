/*
 * Draws an aggregate marker on the map as a vertical stack, with a count view on top and a title
 * below, both filled from an AggMarker by setAggMarker. Touches near the view go to a
 * GestureDetector, which turns a single tap or a long press into a call on the listener held in
 * aggMarkerConfig. The ISyncPositionView methods report the bound marker's x and y and the
 * measured size. setAggMarker must run before the position is read, and aggMarkerConfig must be
 * set before any touch arrives.
 */
package com.ixvizo.room.mapview.view.aggMarker;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.ixvizo.room.mapview.config.AggMarkerConfig;
import com.ixvizo.room.mapview.model.AggMarker;
import com.ixvizo.room.mapview.view.IAggMarkerView;
import com.ixvizo.room.mapview.view.ISyncPositionView;
import com.ixvizo.room.mapview.view.ViewHelp;

public class AggMarkerView extends LinearLayoutCompat implements ISyncPositionView, IAggMarkerView {

    public AggMarkerCountView aggMarkerCountView;

    public AppCompatTextView roomTextView;

    public AggMarkerConfig aggMarkerConfig;

    /**
     * Set only through setAggMarker, which also reads its title, so a null marker fails there.
     */
    private AggMarker aggMarker;

    /**
     * Both callbacks read aggMarkerConfig and aggMarker when the gesture fires, so they report
     * whichever marker is bound at that moment.
     */
    private GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            Log.d("netlog-", "aggMarkerViewLongPress");
            if(aggMarkerConfig.onAggMarkerViewClickListener != null) {
                aggMarkerConfig.onAggMarkerViewClickListener.onAggMarkerViewLongClick(aggMarker);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.d("netlog-", "aggMarkerViewPress");
            if(aggMarkerConfig.onAggMarkerViewClickListener != null) {
                aggMarkerConfig.onAggMarkerViewClickListener.onAggMarkerViewClick(aggMarker);
            }
            return super.onSingleTapUp(e);
        }
    });

    public AggMarkerView(Context context) {
        super(context);

        setOrientation(LinearLayoutCompat.VERTICAL);

        setGravity(Gravity.CENTER);

        setPadding(0,0,0,0);

        aggMarkerCountView = new AggMarkerCountView(context);

        LayoutParams countLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);


        addView(aggMarkerCountView,countLayoutParams);


        LayoutParams titleLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);

        // Leaves a 10 px gap between the count and the title.
        titleLayoutParams.topMargin = 10;
        roomTextView = new AppCompatTextView(context);
        roomTextView.setTextSize(12);
        roomTextView.setTextColor(Color.parseColor("#606873"));

        addView(roomTextView,titleLayoutParams);
    }

    public void setAggMarker(AggMarker aggMarker) {
        this.aggMarker = aggMarker;
        aggMarkerCountView.setAggMarker(aggMarker);
        roomTextView.setText(aggMarker.title);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events that ViewHelp.isTouchIn rejects for this view with 25 are dropped before they
        // reach the detector.
        if(!ViewHelp.isTouchIn(this, event, 25)){
            return false;
        }
        gestureDetector.onTouchEvent(event);
        // The result is false whether or not a gesture was seen, so this view never marks an event
        // as consumed.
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

    /**
     * Taken straight from the bound marker, with no offset for the view's own size.
     */
    @Override
    public float getStartX() {
        return aggMarker.x;
    }

    @Override
    public float getStartY() {
        return aggMarker.y;
    }

    /**
     * Together with isMarker returning false, this marks the view as an aggregate rather than a
     * single marker.
     */
    @Override
    public boolean isAggMarker() {
        return true;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean isMarker() {
        return false;
    }

    public AggMarker getAggMarker() {
        return this.aggMarker;
    }

}
