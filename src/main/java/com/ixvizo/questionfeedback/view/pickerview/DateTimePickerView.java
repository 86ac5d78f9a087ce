package com.ixvizo.questionfeedback.view.pickerview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A date and time picker within a start and an end date; it holds a DatePicker and a TimePicker
 * given as its children in the layout.
 */
public class DateTimePickerView extends LinearLayout {

    private DatePicker datePicker;
    private TimePicker timePicker;
    private Calendar startDate;
    private Calendar endDate;

    public DateTimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        datePicker = (DatePicker) getChildAt(0);
        timePicker = (TimePicker) getChildAt(1);
        timePicker.setIs24HourView(true);
    }

    public void setStartDate(Calendar start) {
        startDate = start;
        datePicker.setMinDate(start.getTimeInMillis());
    }

    public void setEndDate(Calendar end) {
        endDate = end;
        datePicker.setMaxDate(end.getTimeInMillis());
    }

    public void setSelectedDate(Calendar date) {
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        timePicker.setHour(date.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(date.get(Calendar.MINUTE));
    }

    /**
     * The picked date and time, moved into the start..end range (the pickers bound whole days only).
     */
    public Calendar getSelectedDate() {
        Calendar selected = Calendar.getInstance();
        selected.clear();
        selected.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getHour(), timePicker.getMinute());
        if (startDate != null && selected.before(startDate)) {
            selected.setTimeInMillis(startDate.getTimeInMillis());
        }
        if (endDate != null && selected.after(endDate)) {
            selected.setTimeInMillis(endDate.getTimeInMillis());
        }
        return selected;
    }
}
