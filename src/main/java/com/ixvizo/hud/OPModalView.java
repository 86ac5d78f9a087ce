/*
 * Confirm dialog with a title, an image loaded by Glide, and cancel and confirm buttons whose
 * labels come from the caller. updateContent fills the view and sets the Callback. The Callback is
 * told false for cancel or a tap on the backdrop, and true for confirm. Clicks on the content
 * panel fire no callback but, like every click, are sent to Sensors Analytics.
 */
package com.ixvizo.hud;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

/**
 * 自定义弹框
 */
public class OPModalView extends FrameLayout implements View.OnClickListener {

    private TextView mTvTitle;
    private TextView mBtCancel;
    private TextView mBtConfirm;
    private ImageView mIv;
    private Callback mCallback;
    private FrameLayout flRoot;

    public OPModalView(Context context) {
        super(context);
        initView();
    }

    public OPModalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public OPModalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public OPModalView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        // Inflating with this as root and attaching returns this view, so flRoot is the modal
        // itself and serves as the backdrop.
        flRoot = (FrameLayout) LayoutInflater
                .from(getContext()).inflate(R.layout.layout_native_modal, this);
        LinearLayout llContent = flRoot.findViewById(R.id.ll_content);
        mTvTitle = flRoot.findViewById(R.id.tv_modal_title);
        mBtCancel = flRoot.findViewById(R.id.bt_cancel);
        mBtConfirm = flRoot.findViewById(R.id.bt_confirm);
        mIv = flRoot.findViewById(R.id.iv_modal_content);
        flRoot.setOnClickListener(this);
        // Registered only so that taps on the panel are consumed and not reported as a backdrop
        // tap.
        llContent.setOnClickListener(this);
        mBtConfirm.setOnClickListener(this);
        mBtCancel.setOnClickListener(this);
    }

    /**
     * 更新界面数据
     */
    public void updateContent(String title,String iconUrl, String cancel, String confirm, Callback callback) {
        mTvTitle.setText(title);
        mBtCancel.setText(cancel);
        mBtConfirm.setText(confirm);
        // Glide refuses to start a load for a destroyed Activity, so the image is skipped when the
        // hosting Activity is finishing or destroyed; any other Context loads directly.
        if (getContext() instanceof Activity) {
            Activity activity =(Activity) getContext();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                Glide
                        .with(getContext())
                        .load(iconUrl)
                        .into(mIv);
            }
        }else{
            Glide
                    .with(getContext())
                    .load(iconUrl)
                    .into(mIv);
        }
        // Set after the texts and image, so each call replaces the previous callback.
        this.mCallback=callback;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == mBtCancel.getId()) {
            if (mCallback!=null){
                mCallback.callback(false);
            }
        }else if (view.getId() == mBtConfirm.getId()) {
            if (mCallback!=null){
                mCallback.callback(true);
            }
        }else if (view.getId() == flRoot.getId()) {
            if (mCallback!=null){
                mCallback.callback(false);
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    public interface Callback {
        void callback(boolean isYes);
    }


}
