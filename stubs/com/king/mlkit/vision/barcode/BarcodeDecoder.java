/*
 * Stand-in for the camera-scan library's BarcodeDecoder (ML Kit underneath): decodes the barcode in
 * a picture with zxing. A picture in which no code is found is refused at once
 * (IllegalArgumentException); a code found but unreadable fails the returned Task.
 */
package com.king.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class BarcodeDecoder {

    private BarcodeDecoder() {
    }

    public static Task<List<Barcode>> process(Bitmap bitmap, int format) {
        try {
            return Tasks.forResult(decode(bitmap, format));
        } catch (NotFoundException e) {
            throw new IllegalArgumentException("no barcode in the picture", e);
        } catch (ReaderException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * The barcode in bitmap (only QR codes when format is FORMAT_QR_CODE, any zxing format otherwise).
     */
    public static List<Barcode> decode(Bitmap bitmap, int format) throws ReaderException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        if (format == Barcode.FORMAT_QR_CODE) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        }
        Result result = new MultiFormatReader().decode(binary, hints);
        ResultPoint[] found = result.getResultPoints();
        Point[] corners = new Point[found == null ? 0 : found.length];
        for (int i = 0; i < corners.length; i++) {
            corners[i] = new Point(Math.round(found[i].getX()), Math.round(found[i].getY()));
        }
        return Collections.singletonList(new Barcode(result.getText(), corners));
    }
}
