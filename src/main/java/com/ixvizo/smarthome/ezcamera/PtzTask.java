/*
 * Runnable that sends one PTZ command and action for a device serial and camera number through
 * EZOpenSDK. If the SDK throws, it posts a message with the error code to the supplied handler. A
 * true or false result is only logged, so callers hear nothing on success or on a plain false
 * return.
 */
package com.ixvizo.smarthome.ezcamera;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.util.LogUtil;

public class PtzTask implements Runnable {

    private static final String TAG = "PtzTask";
    private final EZConstants.EZPTZCommand command;
    private final EZConstants.EZPTZAction action;
    private final String serial;
    private final int cameraNo;
    /**
     * Used without a null check in the failure path, so it must be non-null whenever the SDK call
     * can throw.
     */
    private Handler mHandler;

    PtzTask(EZConstants.EZPTZCommand command, EZConstants.EZPTZAction action, String serial, int cameraNo, Handler handler) {
        this.command = command;
        this.action = action;
        this.serial = serial;
        this.cameraNo = cameraNo;
        this.mHandler = handler;
    }

    @Override
    public void run() {
        // This stays false when the call throws, so the log line after the catch reports false for
        // failures too.
        boolean result = false;
        try {
            result = EZOpenSDK.getInstance().
                    controlPTZ(serial, cameraNo, command, action, 1);
        } catch (BaseException e) {
            Log.e(TAG, e.getErrorCode() + " ptzCtrl " + e.getErrorInfo());
            Message msg = Message.obtain();
            // PTZ control failure message
            msg.what = 2046;
            // arg1 carries the SDK error code so the handler can decide what to show.
            msg.arg1 = e.getErrorCode();
            mHandler.sendMessage(msg);
            e.printStackTrace();
        }

        LogUtil.i(TAG, "controlPTZ ptzCtrl result: " + result);
    }
}
