/*
 * Loading overlay that shows a title and an animated indicator, running the indicator's animation
 * only while the view is attached to a window and the indicator is visible. Each constructor
 * inflates the same layout into this view. showAnimView and hideAnimView switch the indicator's
 * visibility and its animation together.
 */
package com.ixvizo.hud;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

/**
 * 网络加载弹框
 */
public class OPLoadingView extends LinearLayout {
    private Animatable mAnimatable;
    private ImageView mIvLoading;
    private TextView mTitleText;

    public OPLoadingView(Context context) {
        super(context);
        initView();
    }

    public OPLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public OPLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public OPLoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_loading_view, this);
        mTitleText = view.findViewById(R.id.tv_title);
        mIvLoading = view.findViewById(R.id.iv_loading);
        // The listener only reports the click, but having one makes the overlay clickable, so taps
        // on it are consumed rather than passed to the views beneath.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnim();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnim();
    }

    public void updateTitle(String text) {
        if (mTitleText != null) {
            mTitleText.setText(text);
        }
    }

    public void hideAnimView() {
        if (mIvLoading != null) {
            // The visibility check makes repeated calls do nothing, so the animation is stopped
            // only when the visibility actually changes.
            if (mIvLoading.getVisibility() != GONE) {
                mIvLoading.setVisibility(GONE);
                stopAnim();
            }
        }
    }

    public void showAnimView() {
        if (mIvLoading != null) {
            if (mIvLoading.getVisibility() != VISIBLE) {
                mIvLoading.setVisibility(VISIBLE);
                startAnim();
            }
        }
    }

    private void startAnim() {
        if (mIvLoading != null) {
            // Starts only when the indicator is visible and its drawable is Animatable; the
            // drawable is kept so stopAnim can stop it later, even after the image is hidden.
            if (mIvLoading.getVisibility() == VISIBLE) {
                Drawable drawable = mIvLoading.getDrawable();
                if (drawable instanceof Animatable) {
                    mAnimatable = (Animatable) drawable;
                    mAnimatable.start();
                }
            }
        }
    }

    private void stopAnim() {
        // Does nothing if no animation was ever started.
        if (mAnimatable != null) {
            if (mAnimatable.isRunning()) {
                mAnimatable.stop();
            }
        }
    }

}
