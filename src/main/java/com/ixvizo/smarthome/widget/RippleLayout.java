/*
 * Draws expanding, fading rings behind the layout's children. The constructor reads colour, stroke
 * width, base radius, growth scale, ring count, an optional bottom offset and the cycle duration
 * from XML attributes, then sets up an endlessly repeating linear animator. On each frame the
 * animator writes its 0-to-1 value into phase and invalidates. onDraw turns that value into
 * rippleNums rings that are evenly spaced in phase. startRippleAnimation and stopRippleAnimation
 * switch rings on and off, and detaching from the window stops the animator.
 */
package com.ixvizo.smarthome.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.ixvizo.smarthome.R;

/**
 * Draws rings spreading out from the centre behind its children while the ripple runs
 * (the talk button's "speaking" sign).
 */
public class RippleLayout extends RelativeLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float scale;
    private final int rippleNums;
    private final float marginBottom;
    private final ValueAnimator animator;
    /**
     * Current point of the cycle, from 0 to 1. It is written only by the animator listener and
     * reset to 0 when the ripple stops.
     */
    private float phase;

    public RippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default. Without this call no ring would ever be drawn.
        setWillNotDraw(false);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RippleLayout);
        paint.setColor(a.getColor(R.styleable.RippleLayout_mscolor, 0xFF489FF8));
        paint.setStrokeWidth(a.getDimension(R.styleable.RippleLayout_msstrokeWidth, 2f));
        paint.setStyle(Paint.Style.STROKE);
        radius = a.getDimension(R.styleable.RippleLayout_msradius, 40f);
        scale = a.getFloat(R.styleable.RippleLayout_scale, 3f);
        rippleNums = a.getInt(R.styleable.RippleLayout_rippleNums, 3);
        // -1 marks the attribute as unset, and onDraw then centres the rings vertically instead of
        // measuring from the bottom edge.
        marginBottom = a.getDimension(R.styleable.RippleLayout_msmarginbom, -1f);
        int duration = a.getInt(R.styleable.RippleLayout_duration, 3000);
        a.recycle();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
    }

    public void startRippleAnimation() {
        // The guard keeps a second start call from restarting the cycle from zero while the rings
        // are already spreading.
        if (!animator.isRunning()) {
            animator.start();
        }
    }

    public void stopRippleAnimation() {
        animator.cancel();
        // Once cancelled, the animator is no longer running, so the redraw that follows draws no
        // rings and the old ones disappear.
        phase = 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!animator.isRunning()) {
            return;
        }
        float cx = getWidth() / 2f;
        // With a bottom offset, the base ring touches a line marginBottom above the bottom edge.
        // For example, height 200, margin 20 and radius 40 give cy = 140.
        float cy = marginBottom >= 0 ? getHeight() - marginBottom - radius : getHeight() / 2f;
        for (int i = 0; i < rippleNums; i++) {
            // Each ring is shifted by i/rippleNums of a cycle and wraps at 1. For example, with 3
            // rings and phase 0.5 the rings sit at p = 0.5, 0.833 and 0.167.
            float p = (phase + (float) i / rippleNums) % 1f;
            // Opacity falls linearly from 255 at p = 0 to 0 at p = 1, so a ring fades out as it
            // reaches its largest size. setAlpha keeps the colour's RGB.
            paint.setAlpha((int) (255 * (1 - p)));
            // The radius grows linearly from radius to radius * scale. With the defaults, that is
            // 40 at p = 0 and 120 at p = 1.
            canvas.drawCircle(cx, cy, radius * (1 + (scale - 1) * p), paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops the listener from invalidating a view that is no longer attached.
        animator.cancel();
        super.onDetachedFromWindow();
    }
}
