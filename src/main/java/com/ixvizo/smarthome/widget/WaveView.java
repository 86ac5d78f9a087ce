/*
 * Draws a fixed row of round-capped vertical bars whose heights rise linearly towards the middle
 * bar. The colour, bar width and gap come from XML attributes in the constructor. The number of
 * bars and their heights are worked out from the current size on every onDraw.
 */
package com.ixvizo.smarthome.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixvizo.smarthome.R;

/**
 * A row of vertical bars, tallest in the middle: the voice sign of the talk panel.
 */
public class WaveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float lineSpace;
    private final float lineWidth;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WaveView);
        paint.setColor(a.getColor(R.styleable.WaveView_lineColor, 0xFF489FF8));
        lineSpace = a.getDimension(R.styleable.WaveView_lineSpace, 6f);
        lineWidth = a.getDimension(R.styleable.WaveView_lineWidth, 4f);
        a.recycle();
        paint.setStrokeWidth(lineWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The number of bars is how many full bar-plus-gap steps fit in the width. For example,
        // width 100 with width 4 and gap 6 gives 10 bars.
        int count = (int) (getWidth() / (lineWidth + lineSpace));
        float mid = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            // Adding half a bar width places the stroke, which is centred on x, so that the first
            // bar starts at the left edge.
            float x = i * (lineWidth + lineSpace) + lineWidth / 2;
            // The position is mapped from -1 to 1 and folded with abs, so height is 0 at the ends
            // and 1 at the centre. It is then scaled to 90% of half the height, plus 2 so the end
            // bars still show as short dashes. For example, with 10 bars and height 40, bar 0 gets
            // h = 2 and bar 4 gets about 18. max(1, …) avoids dividing by zero when only one bar
            // fits, and that single bar gets h = 2.
            float h = mid * (1 - Math.abs(2f * i / Math.max(1, count - 1) - 1)) * 0.9f + 2;
            canvas.drawLine(x, mid - h, x, mid + h, paint);
        }
    }
}
