package com.ixvizo.room.mapview.view.mapView.subscaleimage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

// The library's SubsamplingScaleImageView with the members the map view calls on top:
// setImage(ImageSource), a public reset(boolean) and a single-tap hook.
public class SubsamplingScaleImageView extends com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView {

    private final GestureDetector tapDetector;

    public SubsamplingScaleImageView(Context context, AttributeSet attr) {
        super(context, attr);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onSingleTapClick(e);
                return true;
            }
        });
    }

    public void setImage(ImageSource imageSource) {
        setImage(imageSource.source);
    }

    // Drops the image and the view state (the library's recycle() does both whatever the flag).
    public void reset(boolean newImage) {
        recycle();
    }

    // A single tap (not part of a double tap) on the view, in view coordinates.
    public void onSingleTapClick(MotionEvent event) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        tapDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
