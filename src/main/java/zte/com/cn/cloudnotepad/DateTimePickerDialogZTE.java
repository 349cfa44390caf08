/*
 * Builds an alert dialog around a combined date and time picker, placed in a scroll view and
 * seeded with the given date, time and clock format. Only the OK button is wired to this class.
 * Its onClick reads the picker's current values for whichever listeners are set.
 */
package zte.com.cn.cloudnotepad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ScrollView;

/**
 * 选择日期和时间的对话框, 确定时先回调日期再回调时间
 */
public class DateTimePickerDialogZTE extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnDateSetListener {
        void onDateSet(DateTimePickerZTE view, int year, int monthOfYear, int dayOfMonth);
    }

    public interface OnTimeSetListener {
        void onTimeSet(DateTimePickerZTE view, int hourOfDay, int minute);
    }

    private final DateTimePickerZTE mPicker;
    private final OnDateSetListener mDateListener;
    private final OnTimeSetListener mTimeListener;

    /**
     * monthOfYear follows DatePicker's zero-based months, where 0 is January. getMonth in onClick
     * returns the same zero-based form.
     */
    public DateTimePickerDialogZTE(Context context, OnDateSetListener dateListener, OnTimeSetListener timeListener,
            int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute, boolean is24HourView) {
        super(context);
        mDateListener = dateListener;
        mTimeListener = timeListener;
        mPicker = new DateTimePickerZTE(context);
        mPicker.mDatePicker.updateDate(year, monthOfYear, dayOfMonth);
        mPicker.mTimePicker.setIs24HourView(is24HourView);
        mPicker.mTimePicker.setHour(hourOfDay);
        mPicker.mTimePicker.setMinute(minute);
        // The scroll view lets the stacked pickers scroll when they are taller than the dialog.
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(mPicker);
        setView(scrollView);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
        // Cancel has no listener, so it only dismisses the dialog and neither callback runs.
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mDateListener != null) {
            mDateListener.onDateSet(mPicker, mPicker.mDatePicker.getYear(), mPicker.mDatePicker.getMonth(),
                    mPicker.mDatePicker.getDayOfMonth());
        }
        if (mTimeListener != null) {
            mTimeListener.onTimeSet(mPicker, mPicker.mTimePicker.getHour(), mPicker.mTimePicker.getMinute());
        }
    }
}
