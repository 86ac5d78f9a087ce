/*
 * Builds a plain Android Dialog around one content view, which is either inflated from a layout id
 * or passed in. The chained setters find child views inside that view and change their visibility,
 * text or click listener. builder() then detaches the view from any earlier parent and creates an
 * OKDialog. That dialog sets the view as its content in its constructor and sizes its window in
 * onCreate according to the chosen style. The same view object is reused, so a later builder()
 * call moves it into the new dialog.
 */
package com.ixvizo.smarthome.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BottomDialog {

    /**
     * These are the values for setStyle. Any value other than STYLE_BOTTOM gets the normal layout,
     * and the style field starts at 0, which equals STYLE_NORMAL.
     */
    public static int STYLE_NORMAL = 0;
    public static int STYLE_BOTTOM = 1;

    private Context context;
    private int style;
    private View contentView;

    /**
     * A non-static inner class: it reads the outer contentView and style, so both must be set
     * before builder() creates it.
     */
    class OKDialog extends Dialog {

        public OKDialog(@NonNull Context context) {
            super(context);
            super.setContentView(contentView);
        }

        public OKDialog(@NonNull Context context, int themeResId) {
            super(context, themeResId);
            super.setContentView(contentView);
        }

        protected OKDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
            super.setContentView(contentView);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (style == STYLE_BOTTOM)
                createBottomDialog();
            else
                createNormalDialog();
        }

        private void createNormalDialog() {
            Display d = getWindow().getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams p = getWindow().getAttributes();
            // The window takes the full display width in pixels, and the 120 px side padding then
            // narrows the content. On a 1080 px wide display the content is 840 px wide.
            p.width = d.getWidth();
            getWindow().setAttributes(p);
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            getWindow().getDecorView().setPadding(120, 0, 120, 0);
        }

        private void createBottomDialog() {
            // Gravity BOTTOM pins the window to the lower edge of the screen, and zero padding
            // lets the content span the whole width.
            getWindow().setGravity(Gravity.BOTTOM);

            Display d = getWindow().getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams p = getWindow().getAttributes();
            p.width = d.getWidth();
            getWindow().setAttributes(p);
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            getWindow().getDecorView().setPadding(0, 0, 0, 0);
        }

    }

    public BottomDialog(@NonNull Context context, View layoutView) {
        this.context = context;
        this.contentView = layoutView;
    }

    public BottomDialog(@NonNull Context context, @LayoutRes int layoutId) {
        this.context = context;
        // Inflating with a null root gives a view with no parent, and the layout_ attributes on
        // the layout's root element are not applied.
        this.contentView = LayoutInflater.from(context).inflate(layoutId, null);
    }

    /**
     * The id must exist in the content view. Otherwise findViewById returns null and the call
     * throws NullPointerException. Every setter returns this so calls can be chained.
     */
    public BottomDialog setViewGone(@IdRes int viewId) {
        View v = contentView.findViewById(viewId);
        v.setVisibility(View.GONE);
        return this;
    }

    public BottomDialog setViewGone(@IdRes int viewId, boolean gone) {
        if (gone)
            this.setViewGone(viewId);
        else
            this.setViewVisible(viewId);
        return this;
    }

    public BottomDialog setViewInvisible(@IdRes int viewId) {
        View v = contentView.findViewById(viewId);
        v.setVisibility(View.INVISIBLE);
        return this;
    }

    public BottomDialog setViewVisible(@IdRes int viewId) {
        View v = contentView.findViewById(viewId);
        v.setVisibility(View.VISIBLE);
        return this;
    }

    public BottomDialog setText(@IdRes int textViewId, @NonNull String text) {
        TextView v = contentView.findViewById(textViewId);
        v.setText(text);
        return this;
    }

    public BottomDialog setText(@IdRes int textViewId, @NonNull SpannableString text) {
        TextView v = contentView.findViewById(textViewId);
        v.setText(text);
        return this;
    }

    public BottomDialog setOnclickListener(@IdRes int viewId, View.OnClickListener listener) {
        View v = contentView.findViewById(viewId);
        v.setOnClickListener(listener);
        return this;
    }

    public Dialog builder() {
        // A View can have only one parent, and setContentView throws if the view is still attached
        // to an earlier dialog, so it is removed first.
        if (contentView.getParent() instanceof ViewGroup)
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        return new OKDialog(context);
    }

    public BottomDialog setStyle(int style) {
        this.style = style;
        return this;
    }

}
