/*
 * Shows a list of PickerItem objects on a NumberPicker by mapping each item index to a wheel
 * value, with the items' texts as labels; the listener receives the item at the new value.
 */
package com.ixvizo.questionfeedback.view.pickerview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.List;

/**
 * A wheel of items, each shown by its text.
 */
public class PickerView extends NumberPicker {

    private List<? extends PickerItem> items;

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Keeps the inner edit field from taking focus, so the wheel cannot be typed into.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public <T extends PickerItem> void setItems(final List<T> items, final OnItemSelectedListener<T> listener) {
        this.items = items;
        // An empty list still gets one blank label, since the wheel needs at least one value.
        String[] texts = new String[Math.max(1, items.size())];
        texts[0] = "";
        for (int i = 0; i < items.size(); i++) {
            texts[i] = items.get(i).getText();
        }
        // Old labels are dropped before the range changes, so they are never matched against the
        // new bounds.
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(texts.length - 1);
        setDisplayedValues(texts);
        setWrapSelectorWheel(false);
        setOnValueChangedListener(listener == null ? null : new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Skips the blank slot shown for an empty list.
                if (newVal < items.size()) {
                    listener.onItemSelected(items.get(newVal));
                }
            }
        });
    }

    public int getSelectedItemPosition() {
        return getValue();
    }

    public interface PickerItem {
        String getText();
    }

    public interface OnItemSelectedListener<T> {
        void onItemSelected(T item);
    }
}
