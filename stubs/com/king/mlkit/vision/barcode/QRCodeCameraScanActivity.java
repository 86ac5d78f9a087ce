/*
 * Stand-in for the camera-scan library's QRCodeCameraScanActivity: a screen that runs a CameraScan
 * (stand-in camera) whose frames are searched for QR codes with BarcodeDecoder (zxing). It asks for
 * the camera permission when missing and closes when it is refused. The layout (getLayoutId) holds
 * the views "previewView" and "viewfinderView"; a found code's corners are marked on the viewfinder.
 */
package com.king.mlkit.vision.barcode;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.ReaderException;
import com.king.camera.scan.AnalyzeResult;
import com.king.camera.scan.CameraScan;
import com.king.view.viewfinder.ViewfinderView;

import java.util.Arrays;
import java.util.List;

public abstract class QRCodeCameraScanActivity extends AppCompatActivity {

    private static final int REQUEST_CAMERA = 0x86;

    protected View previewView;
    protected ViewfinderView viewfinderView;
    private CameraScan<List<Barcode>> cameraScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        previewView = findViewById(getResources().getIdentifier("previewView", "id", getPackageName()));
        viewfinderView = findViewById(getResources().getIdentifier("viewfinderView", "id", getPackageName()));
        cameraScan = new CameraScan<>(this, previewView);
        cameraScan.setAnalyzer(frame -> {
            try {
                return new AnalyzeResult<>(frame, BarcodeDecoder.decode(frame, Barcode.FORMAT_QR_CODE));
            } catch (ReaderException e) {
                return null;
            }
        });
        cameraScan.setOnScanResultCallback(result -> {
            viewfinderView.showResultPoints(Arrays.asList(result.getResult().get(0).getCornerPoints()));
            onScanResultCallback(result);
        });
        initCameraScan(cameraScan);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraScan.startCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    public void initCameraScan(CameraScan<List<Barcode>> cameraScan) {
    }

    public abstract int getLayoutId();

    public abstract void onScanResultCallback(AnalyzeResult<List<Barcode>> result);

    public CameraScan<List<Barcode>> getCameraScan() {
        return cameraScan;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraScan.startCamera();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        cameraScan.release();
        super.onDestroy();
    }
}
