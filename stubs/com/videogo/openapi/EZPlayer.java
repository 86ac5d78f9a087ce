// Stand-in for the Ezviz SDK's EZPlayer: live view, talk and playback of a stand-in camera,
// reported to the handler as the SDK's messages; no video is decoded (a capture is a plain frame).
package com.videogo.openapi;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.videogo.exception.BaseException;
import com.videogo.exception.ErrorInfo;
import com.videogo.standin.Camera;

import java.util.Calendar;

/**
 * Wraps one camera serial: open checks the token, that the camera is online and the verify code
 * before live view or playback, and each outcome goes to the handler as a Message. Only live view
 * sets playing, and talk and capture need it.
 */
public class EZPlayer {
    private final EZOpenSDK sdk;
    private final String serial;
    private Handler handler;
    private SurfaceHolder holder;
    private String verifyCode;
    private Camera playing;

    EZPlayer(EZOpenSDK sdk, String serial) {
        this.sdk = sdk;
        this.serial = serial;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setSurfaceHold(SurfaceHolder holder) {
        // The holder is only stored and nothing is drawn on it, unlike the real player, which
        // renders the video into it.
        this.holder = holder;
    }

    public void setPlayVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public boolean startRealPlay() {
        Camera camera = open(EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_FAIL);
        if (camera == null) {
            return false;
        }
        playing = camera;
        camera.startLive();
        send(EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_SUCCESS, null);
        return true;
    }

    public boolean stopRealPlay() {
        stopVoiceTalk();
        if (playing != null) {
            playing.stopLive();
            playing = null;
        }
        return true;
    }

    public boolean startVoiceTalk() {
        if (playing == null || !playing.online) {
            send(EZConstants.EZRealPlayConstants.MSG_REALPLAY_VOICETALK_FAIL, new ErrorInfo(Camera.ERR_OFFLINE, "not playing"));
            return false;
        }
        playing.talking = true;
        send(EZConstants.EZRealPlayConstants.MSG_REALPLAY_VOICETALK_SUCCESS, null);
        return true;
    }

    public boolean stopVoiceTalk() {
        if (playing != null && playing.talking) {
            playing.talking = false;
            send(EZConstants.EZRealPlayConstants.MSG_REALPLAY_VOICETALK_STOP, null);
        }
        return true;
    }

    /** The frame on screen: a plain picture while playing, else null. */
    public Bitmap capturePicture() {
        if (playing == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        return bitmap;
    }

    /** Plays a recording of the camera's SD card that covers the given time. */
    public boolean startPlayback(Calendar start, Calendar stop) {
        Camera camera = open(EZConstants.EZRealPlayConstants.MSG_REMOTEPLAYBACK_PLAY_FAIL);
        if (camera == null) {
            return false;
        }
        synchronized (camera) {
            for (long[] record : camera.records) {
                if (record[0] < stop.getTimeInMillis() && start.getTimeInMillis() < record[1]) {
                    send(EZConstants.EZRealPlayConstants.MSG_REMOTEPLAYBACK_PLAY_SUCCESS, null);
                    return true;
                }
            }
        }
        send(EZConstants.EZRealPlayConstants.MSG_REMOTEPLAYBACK_PLAY_FAIL, new ErrorInfo(Camera.ERR_NOT_EXIST, "no recording"));
        return false;
    }

    public boolean stopPlayback() {
        return true;
    }

    public boolean release() {
        stopRealPlay();
        handler = null;
        return true;
    }

    private Camera open(int failMessage) {
        try {
            sdk.checkToken();
            Camera camera = Camera.online(serial);
            if (!camera.verifyCode.equals(verifyCode)) {
                throw new BaseException(Camera.ERR_VERIFY_CODE, "verify code wrong");
            }
            return camera;
        } catch (BaseException e) {
            send(failMessage, e.getErrorInfo());
            return null;
        }
    }

    private void send(int what, Object obj) {
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, what, obj));
        }
    }
}
