/*
 * Stand-in for the camera-scan library's CameraScan (a camera preview with frame analysis). There is
 * no camera here: the camera's picture is the image file named by the system property
 * "camera.scan.frame" (read when the camera starts). It is shown in the preview view, when that is
 * an ImageView, and handed to the analyzer every 100 ms while image analysis is on; each frame in
 * which the analyzer finds something is reported (with beep and vibration when set).
 */
package com.king.camera.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CameraScan<T> {

    public static final String FRAME_PROPERTY = "camera.scan.frame";
    private static final long FRAME_INTERVAL_MS = 100;

    /** Looks at one frame; null when nothing is found in it. */
    public interface Analyzer<T> {
        AnalyzeResult<T> analyze(Bitmap frame);
    }

    public interface OnScanResultCallback<T> {
        void onScanResultCallback(AnalyzeResult<T> result);
    }

    private final Context context;
    private final View previewView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Analyzer<T> analyzer;
    private OnScanResultCallback<T> callback;
    private boolean playBeep = true;
    private boolean vibrate;
    private boolean analyzeImage = true;
    private Bitmap frame;

    public CameraScan(Context context, View previewView) {
        this.context = context;
        this.previewView = previewView;
    }

    public CameraScan<T> setPlayBeep(boolean playBeep) {
        this.playBeep = playBeep;
        return this;
    }

    public CameraScan<T> setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
        return this;
    }

    public CameraScan<T> setAnalyzeImage(boolean analyze) {
        analyzeImage = analyze;
        return this;
    }

    public void setAnalyzer(Analyzer<T> analyzer) {
        this.analyzer = analyzer;
    }

    public void setOnScanResultCallback(OnScanResultCallback<T> callback) {
        this.callback = callback;
    }

    public void startCamera() {
        String path = System.getProperty(FRAME_PROPERTY);
        frame = null;
        if (path != null) {
            try {
                byte[] picture = Files.readAllBytes(Paths.get(path));
                frame = BitmapFactory.decodeByteArray(picture, 0, picture.length);
            } catch (IOException e) {
                frame = null;
            }
        }
        if (previewView instanceof ImageView) {
            ((ImageView) previewView).setImageBitmap(frame);
        }
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::nextFrame, FRAME_INTERVAL_MS);
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
    }

    private void nextFrame() {
        if (analyzeImage && frame != null && analyzer != null) {
            AnalyzeResult<T> result = analyzer.analyze(frame);
            if (result != null) {
                if (playBeep) {
                    new ToneGenerator(AudioManager.STREAM_MUSIC, 80).startTone(ToneGenerator.TONE_PROP_BEEP, 150);
                }
                if (vibrate) {
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
                }
                if (callback != null) {
                    callback.onScanResultCallback(result);
                }
            }
        }
        handler.postDelayed(this::nextFrame, FRAME_INTERVAL_MS);
    }
}
