package com.ixvizo.questionfeedback.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Cuts the text of an EditText to maxLength and reports each change with the new length.
 */
public class InputTextLengthWatcher implements TextWatcher {

    private final EditText editText;
    private final int maxLength;
    private final InputContentLengthCallback callback;

    public InputTextLengthWatcher(EditText editText, int maxLength, InputContentLengthCallback callback) {
        this.editText = editText;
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
        if (s.length() > maxLength) {
            // Deleting calls this watcher again with the cut text.
            s.delete(maxLength, s.length());
            return;
        }
        if (callback != null) {
            callback.onInputContentLengthChanged(editText, s.toString(), s.length());
        }
    }

    public interface InputContentLengthCallback {
        void onInputContentLengthChanged(EditText editText, String inputContent, int length);
    }
}
