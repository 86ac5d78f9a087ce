/*
 * Shows a short tip in a borderless, undimmed dialog that closes itself three seconds after show()
 * is called. The tip text comes from the arguments bundle that newInstance writes, and it is read
 * when the view is built. A tap anywhere on the view tells the optional listener, opens the
 * gallery app in a new task and then dismisses. show() owns a java.util.Timer whose task runs on a
 * background thread and posts the dismissal to the UI thread. onDestroy cancels that timer.
 */
package com.ixvizo.smarthome.widget.dialog;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ixvizo.smarthome.R;
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

import java.util.Timer;
import java.util.TimerTask;

public class AutoDissmissDialog extends DialogFragment {

    TextView tip;
    /**
     * Optional. It is set only through setListener and is not stored in the arguments, so a
     * fragment that the system recreates has no listener.
     */
    onDialogClickliostener clickliostener;
    private Timer timer;

    public AutoDissmissDialog() {
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Color 0 is fully transparent, so only the inflated layout draws, and a dim amount of 0
        // leaves the screen behind unshaded.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getDialog().getWindow().setDimAmount(0);//背景透明
        View view = inflater.inflate(R.layout.layout_autodismiss_dialog, container);
        tip = view.findViewById(R.id.id_tv_tip);
        // The dialog must be created through newInstance, because without arguments getArguments()
        // returns null and this line throws.
        tip.setText(getArguments().getString("tips"));
        view.setOnClickListener(clickedView -> {
            if (clickliostener != null) {
                clickliostener.onDialogClick();
            }
            // ACTION_MAIN with CATEGORY_APP_GALLERY asks the system for the gallery app's main
            // entry, and FLAG_ACTIVITY_NEW_TASK starts it in its own task.
            Intent galleryIntent = new Intent();
            galleryIntent.setAction(Intent.ACTION_MAIN);
            galleryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            galleryIntent.addCategory(Intent.CATEGORY_APP_GALLERY);
            startActivity(galleryIntent);
            dismiss();
            SensorsDataAutoTrackHelper.trackViewOnClick(clickedView);
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public static AutoDissmissDialog newInstance(String tips) {
        AutoDissmissDialog dialog = new AutoDissmissDialog();
        Bundle bundle = new Bundle();
        bundle.putString("tips", tips);
        dialog.setArguments(bundle);
        return dialog;
    }


    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        super.show(manager, tag);
        // Dismiss automatically after 3 seconds unless the activity is gone
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
                // TimerTask.run executes on the Timer's background thread, so the dismissal is
                // posted to the UI thread. The state-loss variant avoids an exception if the
                // activity has already saved its state.
                activity.runOnUiThread(AutoDissmissDialog.this::dismissAllowingStateLoss);
            }
        };

        // Cancelling the earlier timer means a second show() restarts the countdown instead of
        // leaving two dismissals pending.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(task, 3000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a countdown that is still pending when the fragment is destroyed. The null check
        // covers a fragment that was never shown through show().
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // This and the remaining lifecycle overrides only forward the event to the analytics
        // auto-track helper after the base call.
        super.onHiddenChanged(hidden);
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        FragmentTrackHelper.trackFragmentPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentTrackHelper.trackFragmentResume(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser);
    }

    public interface onDialogClickliostener {

        void onDialogClick();

    }

    public void setListener(onDialogClickliostener listener) {
        this.clickliostener = listener;
    }
}
