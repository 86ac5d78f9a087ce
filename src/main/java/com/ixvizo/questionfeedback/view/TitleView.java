/*
 * Builds a title bar in code rather than inflating it. A centred TextView holds android:text from
 * the layout, and two TextView buttons are pinned to the start and end edges. The buttons stay
 * hidden until setLeftButton or setRightButton fills them. Their side padding scales with
 * setZoomInRate.
 */
package com.ixvizo.questionfeedback.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Title bar: the title (android:text) in the middle, a button on the left and one on the right.
 * A button given no listener closes the screen.
 */
public class TitleView extends FrameLayout {

    private final TextView titleText;
    private final TextView leftButton;
    private final TextView rightButton;
    private int zoomInRate = 1;

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only android:text is requested, so index 0 of the array is that attribute, and the array
        // is recycled once the value is read.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        CharSequence title = a.getText(0);
        a.recycle();
        titleText = new TextView(context);
        titleText.setText(title);
        // The size is in sp, the TextView default unit.
        titleText.setTextSize(18);
        addView(titleText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        leftButton = addButton(Gravity.START | Gravity.CENTER_VERTICAL);
        rightButton = addButton(Gravity.END | Gravity.CENTER_VERTICAL);
    }

    private TextView addButton(int gravity) {
        TextView button = new TextView(getContext());
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setVisibility(GONE);
        // The button takes the bar's full height, so the whole side strip is tappable; GONE keeps
        // it out of layout until setButton runs.
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, gravity));
        return button;
    }

    /**
     * Enlarges the buttons' touch area: their padding is rate times the base padding.
     */
    public void setZoomInRate(int rate) {
        zoomInRate = rate;
        // The 8dp base is truncated to whole pixels before multiplying: at density 2.625, 8dp is
        // 21px, so rate 2 gives 42px on each side.
        int padding = (int) (8 * getResources().getDisplayMetrics().density) * zoomInRate;
        leftButton.setPadding(padding, 0, padding, 0);
        rightButton.setPadding(padding, 0, padding, 0);
    }

    public void setLeftButton(String text, int iconRes, OnClickListener listener) {
        setButton(leftButton, text, iconRes, listener);
    }

    public void setRightButton(String text, int iconRes, OnClickListener listener) {
        setButton(rightButton, text, iconRes, listener);
    }

    private void setButton(TextView button, String text, int iconRes, OnClickListener listener) {
        button.setText(text);
        // The icon goes at the start edge, left of the text in left-to-right layouts; 0 means no
        // icon.
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
        button.setVisibility(VISIBLE);
        button.setOnClickListener(listener != null ? listener : new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });
    }
}
