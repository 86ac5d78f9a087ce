/*
 * Shows high and low definition choices in a right-aligned, undimmed panel as tall as the physical
 * screen, and marks the current choice by text color. The current value comes from the arguments
 * that newInstance writes. Tapping an entry reports true for high or false for low through
 * onDefinitionChange and then dismisses. After that, onDismiss notifies the listener's onDismiss
 * as well. There is no cancel entry, so leaving without a choice depends on the dialog being
 * dismissed some other way.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ixvizo.smarthome.R;
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

public class ChangeDefinitionDialog2 extends DialogFragment {

    TextView tvHigh;
    TextView tvLow;
    /**
     * Kept only in this field and not in the arguments, so it is null after the system recreates
     * the fragment, until setListener runs again.
     */
    onDefinitionChangeListener clicklistener;

    public ChangeDefinitionDialog2() {
    }

    /**
     * definition: 2 marks high as current, 0 marks low, and other values leave the layout colors.
     */
    public static ChangeDefinitionDialog2 newInstance(int definition) {
        ChangeDefinitionDialog2 dialog = new ChangeDefinitionDialog2();
        Bundle bundle = new Bundle();
        bundle.putInt("definition", definition);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getRealSize reports the full physical display, including the areas used by system bars.
        // For example, a 1080 x 2340 display gives a window height of 2340.
        WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        manager.getDefaultDisplay().getRealSize(point);
        int width = point.x;// 屏幕宽度（像素）
        int height = point.y;// 屏幕高度（像素）
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Gravity RIGHT with that height docks a full-height panel against the right edge. The
        // width stays as the layout and theme set it.
        wlp.gravity = Gravity.RIGHT;
        wlp.height = height;
        window.setAttributes(wlp);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A transparent background and zero dim leave the content behind the panel fully visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getDialog().getWindow().setDimAmount(0);//背景透明
        View view = inflater.inflate(R.layout.layout_definition_dialog2, container);
        tvHigh = view.findViewById(R.id.id_tv_definition_high);
        tvLow = view.findViewById(R.id.id_tv_definition_low);

        // Reading with a default of 0 means that a bundle without the key marks low as current.
        int definition = getArguments().getInt("definition", 0);
        if (definition == 2) {
            toggleTextColor(true);
        } else if (definition == 0) {
            toggleTextColor(false);
        }

        // The listener is called before dismiss, so the choice always reaches it before its
        // onDismiss callback.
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
        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (clicklistener != null) {
            clicklistener.onDismiss();
        }
    }

    /**
     * When isclear is true, high gets the first color and low the second, and false swaps them.
     * The second color here differs from the one in ChangeDefinitionDialog.
     */
    void toggleTextColor(boolean isclear) {
        if (isclear) {
            tvHigh.setTextColor(Color.parseColor("#489FF8"));
            tvLow.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            tvHigh.setTextColor(Color.parseColor("#FFFFFF"));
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
