/*
 * Shows a modal for a discovered access point in one of two layouts, a single-device panel or a
 * multiple-device panel, chosen on each call from the bean's count. updateContent must be called
 * to fill the view and register the Callback; until then, taps are only tracked. Tapping confirm
 * reports true and tapping the backdrop reports false. Every click is passed to Sensors Analytics.
 */
package com.ixvizo.hud;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.ixvizo.hud.bean.ApModalBean;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

/**
 * 发现AP
 */
public class OPFindAPDeviceModalView extends FrameLayout implements View.OnClickListener {

    private TextView mTvTitle;
    private TextView mBtConfirm;
    private AppCompatImageView mIv;
    private Callback mCallback;
    private FrameLayout flRoot;
    private TextView mIvName;
    private AppCompatImageView mMultipleIv;
    private TextView mMultipleIvName;
    private FrameLayout singleContainer;
    private FrameLayout multipleContainer;

    public OPFindAPDeviceModalView(Context context) {
        super(context);
        initView();
    }


    private void initView() {
        // Inflating with this as root and attaching returns the root itself, so flRoot is this
        // view and acts as the backdrop around the content.
        flRoot = (FrameLayout) LayoutInflater
                .from(getContext()).inflate(R.layout.layout_native_ap_modal, this);
        LinearLayout llContent = flRoot.findViewById(R.id.ll_content);
        mTvTitle = flRoot.findViewById(R.id.tv_modal_title);
        mBtConfirm = flRoot.findViewById(R.id.bt_confirm);
        mIv = flRoot.findViewById(R.id.iv_img);
        mIvName = flRoot.findViewById(R.id.iv_name);

        singleContainer = flRoot.findViewById(R.id.single_view);
        multipleContainer = flRoot.findViewById(R.id.multiple_view);

        mMultipleIv = flRoot.findViewById(R.id.iv_img2);
        mMultipleIvName = flRoot.findViewById(R.id.iv_name2);
        flRoot.setOnClickListener(this);
        // The content panel gets a listener only so that taps on it are consumed instead of
        // reaching the backdrop; its ID matches no branch in onClick, so no callback fires.
        llContent.setOnClickListener(this);
        mBtConfirm.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == mBtConfirm.getId()) {
            if (mCallback != null) {
                mCallback.callback(true);
            }
        } else if (view.getId() == flRoot.getId()) {
            if (mCallback != null) {
                mCallback.callback(false);
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }


    /**
     * 更新界面数据
     */
    public void updateContent(ApModalBean bean, Callback callback) {

        this.mCallback = callback;

        // A count of 2 or more uses the multiple panel; 1, 0 or a negative count falls to the
        // single panel, which ignores the range fields and shows the title plain.
        if (bean.count > 1) {
            multipleContainer.setVisibility(VISIBLE);
            singleContainer.setVisibility(GONE);
            // Highlighting needs a positive end and a colour string. For example, the title "Found
            // 3 devices" with startRange 6 and endRange 7 colours only "3". parseColor throws on a
            // colour it cannot parse, and setSpan needs the range to lie within the title.
            if (bean.endRange > 0 && !TextUtils.isEmpty(bean.rangeColor)) {
                SpannableStringBuilder builder=new SpannableStringBuilder(bean.title);
                ForegroundColorSpan colorSpan=new ForegroundColorSpan(Color.parseColor(bean.rangeColor));
                //设置spannable文字开始位置与结束位置，以及样式
                builder.setSpan(colorSpan, bean.startRange, bean.endRange, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // TextView设置文字内容
                mTvTitle.setText(builder);
            }else {
                mTvTitle.setText(bean.title);
            }
            mMultipleIvName.setText(bean.iconDesc);
            Glide
                    .with(this)
                    .load(bean.iconUrl)
                    .fitCenter()
                    .into(mMultipleIv);
        } else {
            multipleContainer.setVisibility(GONE);
            singleContainer.setVisibility(VISIBLE);
            mTvTitle.setText(bean.title);
            mIvName.setText(bean.iconDesc);
            Glide
                    .with(this)
                    .load(bean.iconUrl)
                    .fitCenter()
                    .into(mIv);

        }

        mBtConfirm.setText(bean.confirmTitle);

    }


    public interface Callback {
        void callback(boolean isYes);
    }

}
