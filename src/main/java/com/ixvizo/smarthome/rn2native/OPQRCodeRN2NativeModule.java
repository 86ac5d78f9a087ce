/*
 * Opens the native QR-code scanner and settles a JavaScript promise with the scanned text, or
 * rejects it. The result callback is set through a static setter on OPScanQrCodeActivity before
 * the activity starts. The optional "tips", "buttonTitle" and "inputFlag" entries of initProps
 * become the intent extras title, buttonTitle and inputFlag.
 */
package com.ixvizo.smarthome.rn2native;

import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.ixvizo.smarthome.qrcode.OPScanQrCodeActivity;

public class OPQRCodeRN2NativeModule extends ReactContextBaseJavaModule {
    public OPQRCodeRN2NativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "OPQRCodeRN2NativeModule";
    }

    @ReactMethod
    public void startScanQRCode(final ReadableMap initProps, final Promise promise) {
        // The callback is registered and the activity launched on the UI thread.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Set before startActivity, so the callback is in place by the time the scanner
                // activity runs.
                OPScanQrCodeActivity.setOnCallBack(new OPScanQrCodeActivity.OnCallBack() {
                    @Override
                    public void onCallBackSuccess(String result) {
                        promise.resolve(result);
                    }

                    @Override
                    public void onCallBackFail() {
                        // Every failed scan rejects with code "error" and message "false".
                        promise.reject("error", "false");
                    }
                });

                // Missing keys fall back to empty strings, so the activity always gets all three
                // extras; e.g. {tips: "Scan"} yields title "Scan", buttonTitle "" and inputFlag
                // "".
                String title = "";
                if (initProps.hasKey("tips")) {
                    title = initProps.getString("tips");
                }

                String buttonTitle = "";
                if (initProps.hasKey("buttonTitle")) {
                    buttonTitle = initProps.getString("buttonTitle");
                }

                String inputFlag = "";
                if (initProps.hasKey("inputFlag")) {
                    inputFlag = initProps.getString("inputFlag");
                }

                Intent intent = new Intent(getCurrentActivity(), OPScanQrCodeActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("buttonTitle", buttonTitle);
                intent.putExtra("inputFlag", inputFlag);
                getCurrentActivity().startActivity(intent);
            }
        });
    }
}
