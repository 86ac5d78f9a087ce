/*
 * Wraps an Android PopupWindow that is configured once through PopupWindowBuilder, whose fields
 * the private constructor copies into the popup. When dimming is enabled and the builder's context
 * is an Activity, showing the popup lowers that activity window's alpha to bgDarkAlpha. The
 * dismiss listener sets the alpha back to 1, so the dim lasts only while the popup is visible.
 * Callers chain builder setters, call create, then showAsDropDown.
 */
package com.ixvizo.questionfeedback.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A PopupWindow made by a builder; it can dim the screen behind it while it shows.
 */
public class CustomPopWindow {

    private final PopupWindow popupWindow;
    /**
     * Null unless dimming is enabled and the context is an Activity; setWindowAlpha then does
     * nothing, so other contexts get no dim.
     */
    private final Window dimmedWindow;
    private final float bgDarkAlpha;

    private CustomPopWindow(PopupWindowBuilder builder) {
        popupWindow = new PopupWindow(builder.contentView, builder.width, builder.height);
        popupWindow.setTouchable(builder.touchable);
        popupWindow.setOutsideTouchable(builder.outsideTouchable);
        // Focusability follows the outside-touchable flag rather than a flag of its own.
        popupWindow.setFocusable(builder.outsideTouchable);
        // A background drawable lets the popup react to outside taps on older platform versions,
        // and being transparent it leaves the content view's look unchanged.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        bgDarkAlpha = builder.bgDarkAlpha;
        dimmedWindow = builder.backgroundDark && builder.context instanceof Activity
                ? ((Activity) builder.context).getWindow() : null;
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores full opacity however the popup closes, so the dim ends with the popup.
                setWindowAlpha(1f);
            }
        });
    }

    public CustomPopWindow showAsDropDown(View anchor, int xOff, int yOff) {
        // Dims before showing: for example, 0.5 halves the window's opacity, while the default 1
        // leaves it unchanged.
        setWindowAlpha(bgDarkAlpha);
        popupWindow.showAsDropDown(anchor, xOff, yOff);
        return this;
    }

    public void dissmiss() {
        popupWindow.dismiss();
    }

    private void setWindowAlpha(float alpha) {
        if (dimmedWindow != null) {
            WindowManager.LayoutParams params = dimmedWindow.getAttributes();
            params.alpha = alpha;
            dimmedWindow.setAttributes(params);
        }
    }

    public static class PopupWindowBuilder {
        private final Context context;
        private View contentView;
        /**
         * Width and height stay 0 unless size is called, and they go to PopupWindow unchanged, so
         * layout values such as WRAP_CONTENT work.
         */
        private int width;
        private int height;
        private boolean backgroundDark;
        private boolean touchable = true;
        private boolean outsideTouchable;
        private float bgDarkAlpha = 1f;

        public PopupWindowBuilder(Context context) {
            this.context = context;
        }

        public PopupWindowBuilder setView(View view) {
            contentView = view;
            return this;
        }

        public PopupWindowBuilder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public PopupWindowBuilder enableBackgroundDark(boolean dark) {
            backgroundDark = dark;
            return this;
        }

        public PopupWindowBuilder setTouchable(boolean touchable) {
            this.touchable = touchable;
            return this;
        }

        public PopupWindowBuilder setOutsideTouchable(boolean outsideTouchable) {
            this.outsideTouchable = outsideTouchable;
            return this;
        }

        public PopupWindowBuilder setBgDarkAlpha(float alpha) {
            bgDarkAlpha = alpha;
            return this;
        }

        public CustomPopWindow create() {
            return new CustomPopWindow(this);
        }
    }
}
