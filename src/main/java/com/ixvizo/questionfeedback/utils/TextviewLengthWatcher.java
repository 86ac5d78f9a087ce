/*
 * A TextWatcher that hands a view's current text and its length to a callback after every edit,
 * never more than maxLength characters.
 */
package com.ixvizo.questionfeedback.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Reports each change of a TextView's text with its length, cut to maxLength.
 */
public class TextviewLengthWatcher implements TextWatcher {

    private final TextView textView;
    private final int maxLength;
    private final TextviewContentLengthCallback callback;

    public TextviewLengthWatcher(TextView textView, int maxLength, TextviewContentLengthCallback callback) {
        this.textView = textView;
        this.maxLength = maxLength;
        this.callback = callback;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only the reported copy is cut, not the view's text, unlike InputTextLengthWatcher.
        // Example: with maxLength 5 and "abcdefg", the callback gets "abcde" and 5 while the view
        // still shows all seven characters.
        String text = s.length() > maxLength ? s.subSequence(0, maxLength).toString() : s.toString();
        // With no callback the watcher does nothing.
        if (callback != null) {
            callback.onTextviewContentLengthChanged(textView, text, text.length());
        }
    }

    public interface TextviewContentLengthCallback {
        void onTextviewContentLengthChanged(TextView textView, String inputContent, int length);
    }
}
