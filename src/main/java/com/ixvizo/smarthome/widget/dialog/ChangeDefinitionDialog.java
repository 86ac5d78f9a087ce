/*
 * Offers a bottom sheet with high and low definition choices and a cancel entry, and colors the
 * current choice. The current value travels in the arguments bundle from newInstance and is read
 * when the view is built. Picking high or low reports true or false to the listener's
 * onDefinitionChange and then dismisses. Dismissing triggers onDismiss and the listener's
 * onDismiss, so a choice always arrives before the dismiss callback. Cancel only dismisses, so in
 * that case the listener hears onDismiss alone.
 */
package com.ixvizo.smarthome.widget.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ixvizo.smarthome.R;
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

public class ChangeDefinitionDialog extends DialogFragment {

    TextView tvCancle;
    TextView tvHigh;
    TextView tvLow;
    /**
     * This listener is held only in this field, so a fragment that the system recreates has no
     * listener until setListener is called again.
     */
    onDefinitionChangeListener clicklistener;

    public ChangeDefinitionDialog() {
    }

    /**
     * definition is the current one: 2 marks high, 0 marks low.
     */
    public static ChangeDefinitionDialog newInstance(int definition) {
        ChangeDefinitionDialog dialog = new ChangeDefinitionDialog();
        Bundle bundle = new Bundle();
        // Arguments survive fragment recreation, which is why the value is stored here and not in
        // a field.
        bundle.putInt("definition", definition);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs after super.onStart, when the dialog window exists. Gravity BOTTOM with
        // MATCH_PARENT width stretches the sheet along the lower edge of the screen.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View view = inflater.inflate(R.layout.layout_definition_dialog, container);
        tvCancle = view.findViewById(R.id.id_tv_dialog_cancle);
        tvHigh = view.findViewById(R.id.id_tv_definition_high);
        tvLow = view.findViewById(R.id.id_tv_definition_low);

        // A missing argument defaults to 0, so low is marked. A value such as 1 matches neither
        // branch, and the layout's own colors remain.
        int definition = getArguments().getInt("definition", 0);
        if (definition == 2) {
            toggleTextColor(true);
        } else if (definition == 0) {
            toggleTextColor(false);
        }

        tvHigh.setOnClickListener(clickedView -> {
            if (clicklistener != null)
                clicklistener.onDefinitionChange(true);
            dismiss();
            SensorsDataAutoTrackHelper.trackViewOnClick(clickedView);
        });
        tvLow.setOnClickListener(clickedView -> {
            if (clicklistener != null)
                clicklistener.onDefinitionChange(false);
            dismiss();
            SensorsDataAutoTrackHelper.trackViewOnClick(clickedView);
        });
        tvCancle.setOnClickListener(clickedView -> {
            dismiss();
            SensorsDataAutoTrackHelper.trackViewOnClick(clickedView);
        });
        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for every dismissal, not only for the cancel entry, so the listener is told however
        // the sheet closes.
        if (clicklistener != null) {
            clicklistener.onDismiss();
        }
    }

    /**
     * When isclear is true, high gets the first color and low the second. When it is false the
     * colors swap, so only one entry carries the first color at a time.
     */
    void toggleTextColor(boolean isclear) {
        if (isclear) {
            tvHigh.setTextColor(Color.parseColor("#489FF8"));
            tvLow.setTextColor(Color.parseColor("#1C1C1C"));
        } else {
            tvHigh.setTextColor(Color.parseColor("#1C1C1C"));
            tvLow.setTextColor(Color.parseColor("#489FF8"));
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

    public interface onDefinitionChangeListener {

        void onDefinitionChange(boolean switchToClear);

        void onDismiss();
    }

    public void setListener(onDefinitionChangeListener listener) {
        this.clicklistener = listener;
    }

}
