/*
 * Shows a right-aligned, full-height, undimmed panel with one toggle control, a ripple animation
 * and a close button. Each tap on the control flips isStart and reports the new value to the
 * listener. It then either starts the ripple and shows the pause prompt, or stops it and shows the
 * start prompt. Touches outside the panel do not close it. The close button or any other dismissal
 * ends in onDismiss, which calls the listener's onDismiss.
 */
package com.ixvizo.smarthome.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ixvizo.smarthome.R;
import com.ixvizo.smarthome.widget.RippleLayout;
import com.ixvizo.smarthome.widget.WaveView;
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

public class SpeakDialog extends DialogFragment {

    private RippleLayout mRippleLayout;
    private ImageView ivClose;
    WaveView waveView;
    TextView tvControl;
    onSpeakChangeListener clicklistener;
    /**
     * Starts as false for each new instance, so the first tap sends true and starts the ripple,
     * and the next tap sends false.
     */
    boolean isStart = false;

    public SpeakDialog() {
    }

    public static SpeakDialog newInstance(int data) {
        SpeakDialog dialog = new SpeakDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("data", data);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getRealSize includes the areas used by system bars, so the height below is the full
        // physical screen height, for example 2340 on a 1080 x 2340 display.
        WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        manager.getDefaultDisplay().getRealSize(point);
        int width = point.x;// 屏幕宽度（像素）
        int height = point.y;// 屏幕高度（像素）
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Gravity RIGHT with the full height docks the panel against the right edge, and the width
        // is left to the layout.
        wlp.gravity = Gravity.RIGHT;
        wlp.height = height;
        window.setAttributes(wlp);


    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getDialog().getWindow().setDimAmount(0);//背景透明
        // An outside touch no longer closes the panel, so it closes through the close button or
        // through other dismissal paths.
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.layout_speak_dialog, container);
        tvControl = view.findViewById(R.id.id_tv_control);
        // mRippleLayout is assigned further down, but the lambda reads it only when tapped, after
        // this method has returned.
        tvControl.setOnClickListener(clickedView -> {
            isStart = !isStart;
            // The listener hears the new state before the label and the animation change.
            if (clicklistener != null)
                clicklistener.onSpeakChange(isStart);
            if (isStart) {
                mRippleLayout.startRippleAnimation();
                tvControl.setText("点击暂停");
                tvControl.setTextColor(Color.parseColor("#8E8E8E"));
            } else {
                tvControl.setText("点击开始");
                tvControl.setTextColor(Color.parseColor("#489FF8"));
                mRippleLayout.stopRippleAnimation();
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(clickedView);
        });
        mRippleLayout = view.findViewById(R.id.rp_layout);
        ivClose = view.findViewById(R.id.id_iv_close_landscape);
        ivClose.setOnClickListener(clickedView -> {
            dismiss();
            SensorsDataAutoTrackHelper.trackViewOnClick(clickedView);
        });
        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Every dismissal path reaches here, including the close button, so the listener always
        // gets a final onDismiss.
        if (clicklistener != null) {

            clicklistener.onDismiss();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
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


    public interface onSpeakChangeListener {
        void onSpeakChange(boolean isStart);

        void onDismiss();
    }

    /**
     * The listener is not stored in the arguments, so it must be set again if the system recreates
     * the fragment.
     */
    public void setListener(onSpeakChangeListener listener) {
        this.clicklistener = listener;
    }

}
