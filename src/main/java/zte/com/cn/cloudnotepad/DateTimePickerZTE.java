/*
 * Vertical layout that stacks a date picker, with its calendar view hidden, above a time picker.
 * Both pickers are package-visible fields, so the dialog in this package sets and reads them
 * directly.
 */
package zte.com.cn.cloudnotepad;

import android.content.Context;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

/**
 * 日期和时间选择器
 */
public class DateTimePickerZTE extends LinearLayout {
    DatePicker mDatePicker;
    TimePicker mTimePicker;

    public DateTimePickerZTE(Context context) {
        super(context);
        setOrientation(VERTICAL);
        mDatePicker = new DatePicker(context);
        mDatePicker.setCalendarViewShown(false);
        mTimePicker = new TimePicker(context);
        addView(mDatePicker);
        addView(mTimePicker);
    }
}
