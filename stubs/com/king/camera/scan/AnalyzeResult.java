/*
 * Stand-in for the camera-scan library's AnalyzeResult: the analysed frame and what was found in it.
 */
package com.king.camera.scan;

import android.graphics.Bitmap;

public class AnalyzeResult<T> {

    private final Bitmap bitmap;
    private final T result;

    public AnalyzeResult(Bitmap bitmap, T result) {
        this.bitmap = bitmap;
        this.result = result;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public T getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "AnalyzeResult{" + result + "}";
    }
}
