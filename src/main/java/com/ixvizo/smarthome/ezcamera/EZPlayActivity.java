/*
 * Plays one camera named by the intent extras. onCreate wires the views and creates one EZPlayer
 * for camera number 1. onResume starts the live stream, onPause stops it, and onDestroy releases
 * the player. Player results and pan/tilt failures arrive as messages on mHandler, where they
 * update the status line or show a toast. Video-level and pan/tilt SDK calls run in submission
 * order on one background thread and post their results back to mHandler. The day's recordings
 * arrive from QueryPlayBackListTask into mRows, and tapping one switches the player from live view
 * to playback of that clip.
 */
package com.ixvizo.smarthome.ezcamera;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ixvizo.smarthome.R;
import com.ixvizo.smarthome.ezcamera.playback.bean.CloudPartInfoFileEx;
import com.ixvizo.smarthome.ezcamera.playback.querylist.QueryPlayBackListTask;
import com.ixvizo.smarthome.ezcamera.playback.querylist.SectionListAdapter;
import com.ixvizo.smarthome.ezcamera.playback.querylist.StandardArrayAdapter;
import com.ixvizo.smarthome.widget.dialog.AutoDissmissDialog;
import com.ixvizo.smarthome.widget.dialog.ChangeDefinitionDialog;
import com.ixvizo.smarthome.widget.dialog.ChangeDefinitionDialog2;
import com.ixvizo.smarthome.widget.dialog.SpeakDialog;
import com.videogo.exception.BaseException;
import com.videogo.exception.ErrorInfo;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.resp.CloudPartInfoFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Camera screen: live view, pan/tilt, definition, talk, capture, and the playback list of a day
 * from the camera's SD card.
 */
public class EZPlayActivity extends EZBaseActivity {
    /**
     * These extra keys are written by intent() and read back in onCreate, so every launcher of
     * this screen or a subclass fills them the same way.
     */
    static final String EXTRA_SERIAL = "deviceSerial";
    static final String EXTRA_VERIFY_CODE = "verifyCode";
    static final String EXTRA_NAME = "name";
    static final String EXTRA_DESCRIPTION = "description";
    /**
     * The channel number passed to each SDK call made here: player creation, video level, pan/tilt
     * and record search.
     */
    private static final int CAMERA_NO = 1;

    protected String mSerial;
    protected EZPlayer mPlayer;
    private TextView mStatus;
    private Date mDate;
    /**
     * The level given to the definition dialogs. It changes only after the SDK accepts a new level
     * (2 for clear, 0 otherwise).
     */
    private int mVideoLevel = 2;
    /**
     * Changed only in place (clear and addAll), because mRowAdapter was built on this same list.
     */
    private final List<CloudPartInfoFileEx> mRows = new ArrayList<>();
    private StandardArrayAdapter mRowAdapter;
    /**
     * A single thread, so pan/tilt start and stop tasks and level changes run in the order they
     * were sent.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private Handler mHandler;

    public static void launch(Activity activity, String deviceSerial, String verifyCode, String name, String description) {
        activity.startActivity(intent(activity, EZPlayActivity.class, deviceSerial, verifyCode, name, description));
    }

    /**
     * Shared by both launch methods, so a cat-eye screen carries the same four extras under the
     * same keys.
     */
    static Intent intent(Activity activity, Class<?> screen, String deviceSerial, String verifyCode, String name, String description) {
        return new Intent(activity, screen)
                .putExtra(EXTRA_SERIAL, deviceSerial)
                .putExtra(EXTRA_VERIFY_CODE, verifyCode)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_DESCRIPTION, description);
    }

    /** A camera pans and tilts; a cat-eye does not. */
    protected boolean hasPtz() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ez_play);
        mSerial = getIntent().getStringExtra(EXTRA_SERIAL);
        mVerifyCode = getIntent().getStringExtra(EXTRA_VERIFY_CODE);
        mTitle = getIntent().getStringExtra(EXTRA_NAME);
        deviceStr = getIntent().getStringExtra(EXTRA_DESCRIPTION);
        // Messages are handled by handleMessage below. The Handler is created in onCreate, so it
        // runs on the main looper.
        mHandler = new Handler(this);

        ((TextView) findViewById(R.id.ez_title)).setText(mTitle);
        mStatus = findViewById(R.id.ez_status);
        ((SurfaceView) findViewById(R.id.ez_surface)).getHolder().addCallback(this);
        for (int id : new int[]{R.id.ez_back, R.id.ez_more, R.id.ez_definition, R.id.ez_talk, R.id.ez_capture, R.id.ez_date}) {
            findViewById(id).setOnClickListener(this);
        }
        // Hidden when hasPtz() is false. The touch listeners below are still attached to the arrow
        // buttons.
        findViewById(R.id.ez_ptz_panel).setVisibility(hasPtz() ? View.VISIBLE : View.GONE);
        for (int id : new int[]{R.id.ez_ptz_up, R.id.ez_ptz_down, R.id.ez_ptz_left, R.id.ez_ptz_right}) {
            findViewById(id).setOnTouchListener(this);
        }

        mRowAdapter = new StandardArrayAdapter(this, mRows, this);
        ListView list = findViewById(R.id.ez_record_list);
        // SectionListAdapter listens to mRowAdapter, so a notifyDataSetChanged on mRowAdapter
        // rebuilds the hour headings as well.
        list.setAdapter(new SectionListAdapter(mRowAdapter, this));

        // The player is created once, and its handler and verify code are set before onResume
        // first starts playback.
        mPlayer = EZOpenSDK.getInstance().createPlayer(mSerial, CAMERA_NO);
        mPlayer.setHandler(mHandler);
        mPlayer.setPlayVerifyCode(mVerifyCode);
        // The list starts on today's date. Later dates come from the date button.
        queryRecords(new Date());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This status stays until MSG_REALPLAY_PLAY_SUCCESS or a failure message replaces it.
        // Every resume goes back to live view, even if a recording was playing before the pause.
        mStatus.setText(R.string.stream_trans_ing);
        mPlayer.startRealPlay();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPlayer.stopRealPlay();
    }

    @Override
    protected void onDestroy() {
        // The player is released before the executor is shut down. Shutdown still lets already
        // queued tasks run.
        mPlayer.release();
        mExecutor.shutdown();
        super.onDestroy();
    }

    private void queryRecords(Date date) {
        // Remembered so the date picker opens on the day now listed.
        mDate = date;
        ((TextView) findViewById(R.id.ez_date)).setText(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date));
        new QueryPlayBackListTask(mSerial, CAMERA_NO, this).query(date);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ez_back) {
            finish();
        } else if (id == R.id.ez_more) {
            startDetailActivity(deviceStr);
        } else if (id == R.id.ez_date) {
            pickDate(mDate, this::queryRecords);
        } else if (id == R.id.ez_capture) {
            capture();
        } else if (id == R.id.ez_definition) {
            showDefinition();
        } else if (id == R.id.ez_talk) {
            showTalk();
        }
    }

    private void showDefinition() {
        // Landscape and portrait use different dialog classes. Both map the choice to a level in
        // the same way.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) {
            ChangeDefinitionDialog2 dialog = ChangeDefinitionDialog2.newInstance(mVideoLevel);
            dialog.setListener(new ChangeDefinitionDialog2.onDefinitionChangeListener() {
                @Override
                public void onDefinitionChange(boolean switchToClear) {
                    // A choice of clear maps to level 2 and anything else to 0. For example,
                    // picking clear while at 0 calls setVideoLevel(2).
                    setVideoLevel(switchToClear ? 2 : 0);
                }

                @Override
                public void onDismiss() {
                }
            });
            dialog.show(getSupportFragmentManager(), "definition");
        } else {
            ChangeDefinitionDialog dialog = ChangeDefinitionDialog.newInstance(mVideoLevel);
            dialog.setListener(new ChangeDefinitionDialog.onDefinitionChangeListener() {
                @Override
                public void onDefinitionChange(boolean switchToClear) {
                    setVideoLevel(switchToClear ? 2 : 0);
                }

                @Override
                public void onDismiss() {
                }
            });
            dialog.show(getSupportFragmentManager(), "definition");
        }
    }

    private void setVideoLevel(int level) {
        mExecutor.execute(() -> {
            try {
                // Runs on the executor thread. On success the main thread stores the level and
                // restarts the live stream so the new level takes effect. On failure mVideoLevel
                // stays unchanged and a toast shows the error.
                EZOpenSDK.getInstance().setVideoLevel(mSerial, CAMERA_NO, level);
                mHandler.post(() -> {
                    mVideoLevel = level;
                    mPlayer.stopRealPlay();
                    mPlayer.startRealPlay();
                });
            } catch (BaseException e) {
                mHandler.post(() -> toast(e.getErrorInfo()));
            }
        });
    }

    private void showTalk() {
        SpeakDialog dialog = SpeakDialog.newInstance(0);
        dialog.setListener(new SpeakDialog.onSpeakChangeListener() {
            @Override
            public void onSpeakChange(boolean isStart) {
                if (isStart) {
                    mPlayer.startVoiceTalk();
                } else {
                    mPlayer.stopVoiceTalk();
                }
            }

            @Override
            public void onDismiss() {
                // Dismissing the dialog always stops the talk, even in the middle of a call.
                mPlayer.stopVoiceTalk();
            }
        });
        dialog.show(getSupportFragmentManager(), "speak");
    }

    private void capture() {
        // Takes the frame currently on screen. A null frame means nothing was saved.
        Bitmap frame = mPlayer.capturePicture();
        if (frame == null) {
            Toast.makeText(this, R.string.remoteplayback_capture_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        // Named from the serial and the current time in milliseconds, for example the serial
        // followed by _1700000000000.jpg, in the app's own pictures folder.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), mSerial + "_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90. The stream is closed by try-with-resources. A write error shows
            // the failure toast and skips the "saved" dialog.
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Toast.makeText(this, R.string.remoteplayback_capture_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        AutoDissmissDialog.newInstance(getString(R.string.already_saved_to_volume)).show(getSupportFragmentManager(), "capture");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        // Only press and release matter. Holding the up arrow sends a start of the Up command, and
        // lifting the finger sends its stop. Moves are ignored.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) {
            return false;
        }
        int id = v.getId();
        // Any id other than up, down or left maps to Right. Only the four arrow buttons have this
        // listener.
        EZConstants.EZPTZCommand command = id == R.id.ez_ptz_up ? EZConstants.EZPTZCommand.EZPTZCommandUp
                : id == R.id.ez_ptz_down ? EZConstants.EZPTZCommand.EZPTZCommandDown
                : id == R.id.ez_ptz_left ? EZConstants.EZPTZCommand.EZPTZCommandLeft
                : EZConstants.EZPTZCommand.EZPTZCommandRight;
        EZConstants.EZPTZAction ptzAction = action == MotionEvent.ACTION_DOWN
                ? EZConstants.EZPTZAction.EZPTZActionSTART : EZConstants.EZPTZAction.EZPTZActionSTOP;
        mExecutor.execute(new PtzTask(command, ptzAction, mSerial, CAMERA_NO, mHandler));
        // Returning false lets the button's own touch handling run as well.
        return false;
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Returns true for the codes handled here and false for any other, leaving those unhandled
        // by this callback.
        switch (msg.what) {
            case EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_SUCCESS:
                mStatus.setText(R.string.live_video);
                break;
            case EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_FAIL:
            case EZConstants.EZRealPlayConstants.MSG_REMOTEPLAYBACK_PLAY_FAIL:
                // For both live and playback failures, msg.obj is read as an ErrorInfo and its
                // code is shown after the message.
                mStatus.setText(getString(R.string.realplay_play_fail) + " (" + ((ErrorInfo) msg.obj).errorCode + ")");
                break;
            case EZConstants.EZRealPlayConstants.MSG_REMOTEPLAYBACK_PLAY_SUCCESS:
                mStatus.setText(R.string.play_back);
                break;
            case EZConstants.EZRealPlayConstants.MSG_REALPLAY_VOICETALK_SUCCESS:
                mStatus.setText(R.string.calling);
                break;
            case EZConstants.EZRealPlayConstants.MSG_REALPLAY_VOICETALK_FAIL:
                toast((ErrorInfo) msg.obj);
                break;
            case EZConstants.EZRealPlayConstants.MSG_REALPLAY_VOICETALK_STOP:
                mStatus.setText(R.string.live_video);
                break;
            case 2046:
                // This message carries its code in arg1 rather than in obj.
                Toast.makeText(this, getString(R.string.ptz_operation_failed) + " (" + msg.arg1 + ")", Toast.LENGTH_SHORT).show();
                break;
            default:
                return false;
        }
        return true;
    }

    private void toast(ErrorInfo error) {
        Toast.makeText(this, error.description + " (" + error.errorCode + ")", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void querySuccessFromDevice(List<CloudPartInfoFileEx> list) {
        // Runs on the main thread via the task's handler. The list is replaced in place, then the
        // adapter chain is notified.
        mRows.clear();
        mRows.addAll(list);
        mRowAdapter.notifyDataSetChanged();
    }

    @Override
    public void queryFailed(int errorCode) {
        // A failed query empties the list, so the previous day's rows are not shown under the new
        // date.
        mRows.clear();
        mRowAdapter.notifyDataSetChanged();
        Toast.makeText(this, getString(R.string.query_video_fail) + " (" + errorCode + ")", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onArrayAdapterChange(int count) {
        // The count comes from the row adapter. The empty view shows only when there are no rows.
        findViewById(R.id.ez_empty).setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onHikItemClickListener(CloudPartInfoFile file, int position) {
        // The clip times were written as TIME_FORMAT strings by QueryPlayBackListTask.group and
        // are parsed back here. Parsing finishes before the live stream stops, so a bad time
        // leaves live view playing and only sets the failure status.
        SimpleDateFormat format = new SimpleDateFormat(QueryPlayBackListTask.TIME_FORMAT, Locale.US);
        try {
            Calendar start = Calendar.getInstance();
            start.setTime(format.parse(file.getStartTime()));
            Calendar end = Calendar.getInstance();
            end.setTime(format.parse(file.getEndTime()));
            mPlayer.stopRealPlay();
            mPlayer.startPlayback(start, end);
        } catch (ParseException e) {
            mStatus.setText(R.string.realplay_play_fail);
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // The player gets the surface while it exists and is given null when it goes away, so it
        // never draws to a destroyed surface.
        mPlayer.setSurfaceHold(holder);
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        mPlayer.setSurfaceHold(null);
    }
}
