package com.ixvizo.smarthome.location;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

/**
 * 实现文字背景图片的制作
 */
public class BitmapTextView {
    private static final String TAG = "BitmapTextView";

    /**
     * Overwritten on every call with the latest result.
     */
    public Bitmap bitmap = null;

    /**
     * 绘制文字的图片
     * 
     * @param hint 显示的文字
     * @param textSize 文字的大小
     * @param padding 内边距
     * @param cornerRadius 圆角半径
     */
    public Bitmap drawBitMapText(String hint, Bitmap bp,int textSize, int padding, int cornerRadius) {
        // 绘制产生的bitmap
        bitmap = Bitmap.createBitmap(bp.getWidth(), bp.getHeight(), Bitmap.Config.ARGB_4444);
        // 创建画笔
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setDither(true);
        textPaint.setFilterBitmap(true);
        // 设置文字颜色
        textPaint.setColor(Color.parseColor("#181818"));
        // 设置文字大小
        textPaint.setTextSize(textSize);
        // 设置矩形
        Rect textBounds = new Rect();
        // 测量文字
        textPaint.getTextBounds(hint, 0, hint.length(), textBounds);
        // 根据文字大小，控制bitmap的填充度
        bitmap = scaleBitmap(bitmap, textBounds);
        // 背景矩形 画布
        Canvas canvas = new Canvas(bitmap);
        // 背景矩形大小
        RectF backgroundRect = null;
        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 设置矩形的填充和描边
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // 设置背景矩形的颜色
        backgroundPaint.setColor(Color.WHITE);
        Log.e(TAG, "left:" + (float) canvas.getHeight() + ";" + canvas.getWidth());
        backgroundRect = new RectF();
        backgroundRect.left = 0;
        backgroundRect.top = 0;
        // 矩形的大小为内边距+文字的宽带
        backgroundRect.right = textBounds.width() + 2 * padding;
        // The rounded background covers only the text plus padding on each side, not the whole
        // bitmap.
        backgroundRect.bottom = textBounds.height() + 2 * padding;
        // 背景矩形的大小、画笔
        canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, backgroundPaint);

        // 将文字变为矩形
        canvas.drawText(hint, padding, textBounds.height() + padding, textPaint);
        // 画布长宽
        RectF rect = new RectF();
        rect.left = 0;
        rect.top = 0;
        rect.right = bitmap.getWidth();
        rect.bottom = bitmap.getHeight();
        return bitmap;
    }

    /**
     * Returns the input unchanged when either argument is null.
     */
    private Bitmap scaleBitmap(Bitmap bitmap,
            Rect textBounds) {
        if (textBounds != null) {
            if (bitmap != null) {
                int ow = bitmap.getWidth();
                int oh = bitmap.getHeight();
                int textWidth = textBounds.width();
                int textHeight = textBounds.height();
                // 计算文字高度。保证图片长度够用,根据文字大小计算图片的宽高
                int heightWithText = oh + textHeight;
                // Width is a whole multiple of the source width, at least two widths past the text
                // width; with ow=100 and textWidth=250 it is (2+2)*100=400. ow is never zero here,
                // since createBitmap rejects zero sizes.
                int sw = (textWidth / ow + 2) * ow;
                // Height adds the text height and a fixed 15 px margin to the source height; with
                // oh=40 and textHeight=30 it is 85.
                int sh = heightWithText + 15;
                // 以计算出来的宽高，重绘图片
                return Bitmap.createScaledBitmap(bitmap, sw, sh, true);
            }
        }
        return bitmap;
    }
}
