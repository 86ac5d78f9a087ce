/*
 * Stand-in for ML Kit's Barcode (barcode scanning): one decoded barcode, made here from a zxing
 * result by the stand-in BarcodeDecoder.
 */
package com.google.mlkit.vision.barcode.common;

import android.graphics.Point;

import java.util.Arrays;

public class Barcode {

    public static final int FORMAT_QR_CODE = 256;

    private final String displayValue;
    private final Point[] cornerPoints;

    public Barcode(String displayValue, Point[] cornerPoints) {
        this.displayValue = displayValue;
        this.cornerPoints = cornerPoints;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public Point[] getCornerPoints() {
        return cornerPoints;
    }

    @Override
    public String toString() {
        return "Barcode{displayValue=" + displayValue + ", cornerPoints=" + Arrays.toString(cornerPoints) + "}";
    }
}
