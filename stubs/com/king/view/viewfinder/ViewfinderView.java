/*
 * Stand-in for the camera-scan library's ViewfinderView: draws the scan frame with its label (also
 * the view's content description), or, after a hit, the points where the code was found.
 */
package com.king.view.viewfinder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class ViewfinderView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String labelText;
    private List<Point> resultPoints;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
        setContentDescription(labelText);
        invalidate();
    }

    public boolean isShowPoints() {
        return resultPoints != null;
    }

    public void showScanner() {
        resultPoints = null;
        invalidate();
    }

    public void showResultPoints(List<Point> points) {
        resultPoints = points;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = Math.min(getWidth(), getHeight()) * 2 / 3;
        int left = (getWidth() - size) / 2;
        int top = (getHeight() - size) / 2;
        if (resultPoints != null) {
            paint.setStyle(Paint.Style.FILL);
            for (Point point : resultPoints) {
                canvas.drawCircle(point.x, point.y, 8, paint);
            }
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(left, top, left + size, top + size, paint);
        if (labelText != null) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(labelText, getWidth() / 2f, top + size + paint.getTextSize() * 2, paint);
        }
    }
}
