/*
 * Runs a camera QR-code scanner and reports the outcome through one static OnCallBack, which the
 * caller sets with setOnCallBack before opening the screen. Live camera results arrive in
 * onScanResultCallback. A gallery image chosen with the photo button goes through
 * checkExternalStoragePermissions, then onActivityResult, then parsePhoto, which decodes it on a
 * single background thread. When a callback is set, result paths post it to the main-thread
 * handler 600 ms later and call finish straight away, so the caller hears the result after the
 * screen has started closing. Leaving by back reports onCallBackFail. The optional input button
 * returns the launching intent's inputFlag extra as the result.
 */
package com.ixvizo.smarthome.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.king.camera.scan.AnalyzeResult;
import com.king.camera.scan.CameraScan;
import com.king.mlkit.vision.barcode.BarcodeDecoder;
import com.king.mlkit.vision.barcode.QRCodeCameraScanActivity;
import com.ixvizo.questionfeedback.utils.ToastUtil;
import com.ixvizo.questionfeedback.view.imagepicker.utils.PermissionUtil;
import com.ixvizo.smarthome.R;
import com.ixvizo.smarthome.utils.LogUtils;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @desc : 二维码扫描
 */

public class OPScanQrCodeActivity extends QRCodeCameraScanActivity {

    /**
     * Request code for the image picker; onActivityResult matches on it so that only a picked
     * image's Uri reaches parsePhoto.
     */
    public static final int RC_READ_PHOTO = 3;

    public static final int Autocale = 4;

    /**
     * One worker thread, so gallery decodes run one at a time and off the main thread; onDestroy
     * shuts it down.
     */
    public ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Built while the activity is constructed, so it runs on the main thread; it carries the
     * delayed callback runnables and the toasts, and onScanResultCallback empties its queue.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            }
        }
    };
    public View photoImageButton;
    public View ivBack;
    /**
     * Static, so every instance shares it and it outlives the activity; nothing here clears it, so
     * it stays set for later scans until setOnCallBack replaces it.
     */
    private static OnCallBack onCallBack;


    /**
     * After the base class has configured the scanner, this turns off the beep and turns on
     * vibration for each detected code.
     */
    @Override
    public void initCameraScan(CameraScan<List<Barcode>> cameraScan) {
        super.initCameraScan(cameraScan);
        // 根据需要设置CameraScan相关配置
        cameraScan.setPlayBeep(false)
                .setVibrate(true);
    }

    public AppCompatButton inputBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        photoImageButton = findViewById(R.id.photo);
        ivBack = findViewById(R.id.back);
        inputBtn = findViewById(R.id.inputButton);
        // The title becomes the viewfinder label; buttonTitle and inputFlag control the optional
        // input button.
        String title = getIntent().getStringExtra("title");
        String buttonTitle = getIntent().getStringExtra("buttonTitle");
        String inputFlag = getIntent().getStringExtra("inputFlag");
        // Example: inputFlag "manual" shows the button labelled with buttonTitle, and a tap
        // reports "manual" through onCallBackSuccess in place of a scanned value; with no flag the
        // button is hidden.
        if(!TextUtils.isEmpty(inputFlag)){
            inputBtn.setText(buttonTitle);
            inputBtn.setVisibility(View.VISIBLE);
            inputBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(null != onCallBack){
                        // The result is delivered 600 ms later, while finish runs at once; without
                        // a callback the tap does not close the screen.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onCallBack.onCallBackSuccess(inputFlag);
                            }
                        }, 600);
                        finish();
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(view);
                }
            });
        }else{
            inputBtn.setVisibility(View.GONE);
        }


        photoImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker when read/write permission is already held; otherwise it only
                // asks for it, with request code 202.
                checkExternalStoragePermissions();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back button always reports failure before closing, even while
                // result points are shown.
                if (null != onCallBack) {
                    onCallBack.onCallBackFail();
                }
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        viewfinderView.setLabelText(title);

    }

    @Override
    public int getLayoutId() {
        return R.layout.qr_code_activity;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the worker from taking new decodes; a decode already queued or running still
        // completes.
        singleThreadExecutor.shutdown();
    }

    private void checkExternalStoragePermissions() {
        if (PermissionUtil.checkReadAndWritePermission(this)) {
            Intent intent;
            // Android 13 and later use the system photo picker action; earlier versions use
            // ACTION_PICK, which the setType call below limits to images.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { // below android 13
                intent = new Intent(Intent.ACTION_PICK);
            } else { // android 13+
                intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            }
            intent.setType("image/*");
            startActivityForResult(intent, RC_READ_PHOTO);
        } else {
            PermissionUtil.requestReadAndWritePermission(this, 202);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a missing Intent is ignored, and the scanner stays open.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == RC_READ_PHOTO) {

                parsePhoto(data.getData());

            }
        }
    }

    /**
     * parsePhoto's catch block runs on the worker thread, which has no Looper, so the toast is
     * posted to the main-thread handler.
     */
    private void showToast(String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.show(OPScanQrCodeActivity.this.getApplicationContext(), msg);
            }
        });

    }

    private void parsePhoto(final Uri uri) {
        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Loads the full bitmap from the Uri on the worker thread. The Task listeners
                    // below run on the main thread by default, which is why they can call finish.
                    final Task<List<Barcode>> barcodeTask = BarcodeDecoder.process(MediaStore.Images.Media.getBitmap(getContentResolver(), uri), 256);
                    barcodeTask.addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                        @Override
                        public void onSuccess(List<Barcode> barcodes) {
                            // Only when a callback is set does this close the screen; otherwise
                            // the decoded list is just logged and scanning continues.
                            LogUtils.print("parsePhoto:" + barcodes);
                            if (null != onCallBack) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        String displayValue = "";
                                        // Only the first barcode counts: an image with two codes
                                        // reports the first one's display value, and an empty list
                                        // or a blank value reports "" as success.
                                        if (null != barcodes && barcodes.size() > 0) {
                                            if (!TextUtils.isEmpty(barcodes.get(0).getDisplayValue())) {
                                                displayValue = barcodes.get(0).getDisplayValue();
                                            }
                                        }
                                        onCallBack.onCallBackSuccess(displayValue);
                                    }
                                }, 600);
                                finish();
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        // A decoder failure is also reported through onCallBackSuccess with "",
                        // not onCallBackFail, so callers must treat "" as "no code found".
                        @Override
                        public void onFailure(Exception e) {
                            e.printStackTrace();
                            if (null != onCallBack) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        onCallBack.onCallBackSuccess("");
                                    }
                                }, 600);
                                finish();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Load errors such as an unreadable Uri only show a toast; no callback fires
                    // and the screen stays open for another try.
                    e.printStackTrace();
                    showToast(getString(R.string.qrCodeError));
                }
            }
        });

    }

    @Override
    public void onScanResultCallback(final AnalyzeResult<List<Barcode>> result) {
        // Pauses frame analysis so that no further results arrive while this one is being
        // delivered; onBackPressed turns it back on.
        getCameraScan().setAnalyzeImage(false);
        LogUtils.print("onScanResultCallback:" + result);

        // Drops any delayed callback still pending from an earlier result, so the caller gets this
        // scan's result only once.
        handler.removeCallbacksAndMessages(null);
        //解析出结果时，将回调该方法
        if (null != onCallBack) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String displayValue = "";
                    // Same first-barcode rule as parsePhoto, with null checks on the result and on
                    // its list; anything missing gives "".
                    if (null != result && null != result.getResult() && result.getResult().size() > 0 && !TextUtils.isEmpty(result.getResult().get(0).getDisplayValue())) {
                        displayValue = result.getResult().get(0).getDisplayValue();
                    }
                    onCallBack.onCallBackSuccess(displayValue);
                }
            }, 600);
            finish();
        }
    }

    /**
     * Success carries decoded text, "" when nothing was decoded, or the inputFlag; failure means
     * the user backed out.
     */
    public interface OnCallBack {

        void onCallBackSuccess(String result);

        void onCallBackFail();

    }

    //显示扫描结果点时，返回键恢复扫描
    @Override
    public void onBackPressed() {
        // While result points are shown, back returns to live scanning and re-enables analysis
        // instead of leaving. Leaving tells the caller the scan was given up.
        if (viewfinderView.isShowPoints()) {
            viewfinderView.showScanner();
            getCameraScan().setAnalyzeImage(true);
        } else {
            if (null != onCallBack) {
                onCallBack.onCallBackFail();
            }
            super.onBackPressed();
        }
    }

    /**
     * Call before starting the activity; it replaces the earlier listener for all instances.
     */
    public static void setOnCallBack(OnCallBack onCallBack) {

        OPScanQrCodeActivity.onCallBack = onCallBack;
    }

}
