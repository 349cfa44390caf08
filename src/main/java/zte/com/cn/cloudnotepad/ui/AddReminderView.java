/*
 * Shows one reminder time for a note as a row with an icon, a text and a delete icon, where a time
 * of 0 millis means no reminder. initView must run first, because it creates mReminderTime and the
 * child views that the click listeners and updateReminderDisplay rely on. Tapping the row opens a
 * combined date and time picker. Its date callback stores the chosen day in mReminderTime, and its
 * time callback then merges hour and minute into that day, refreshes the row and reports the
 * millis to the listener. The shared mIsCancel flag makes one callback skip its update after a
 * cancel.
 */
package zte.com.cn.cloudnotepad.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import zte.com.cn.cloudnotepad.DateTimePickerDialogZTE;
import zte.com.cn.cloudnotepad.DateTimePickerZTE;
import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.utils.DataFormatUtils;

public class AddReminderView extends LinearLayout {
    private TextView mAddReminderText;
    private ImageView mAddReminderImage;
    private ImageView mDeleteReminder;
    private Context mContext;
    private Time mReminderTime;
    private OnReminderCompleteListener mListener;
    /**
     * When true, the next date or time callback leaves mReminderTime alone and resets the flag to
     * false; only the cancel button in showDatePickerDialog sets it.
     */
    private boolean mIsCancel = false;

    private View.OnClickListener mAddReminderClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            startAddReminder(v);
        }
    };
    private View.OnClickListener mDeleteReminderClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The time is cleared before the listener runs, so the listener always receives 0, the
            // no-reminder value.
            cancelAddReminder();
            if (mListener != null) {
                mListener.onReminderComplete(mReminderTime.toMillis(true));
            }
        }
    };

    public AddReminderView(Context context, AttributeSet set) {
        super(context, set);
        mContext = context;
    }

    public interface OnReminderCompleteListener {
        public void onReminderComplete(long milis);
    }

    public void setOnReminderCompleteListener(OnReminderCompleteListener listener) {
        mListener = listener;
    }

    /**
     * The layout is inflated with no parent and then added as a child of this view; a reminderTime
     * of 0 shows the add prompt and hides the delete icon.
     */
    public void initView(long reminderTime) {
        mReminderTime = new Time();
        mReminderTime.set(reminderTime);
        View view = inflate(mContext,R.layout.add_reminder_layout, null);

        View layout = view.findViewById(R.id.reminder_add);
        layout.setOnClickListener(mAddReminderClickListener);
        mAddReminderText = (TextView)view.findViewById(R.id.reminder_add_text);
        mAddReminderImage = (ImageView)view.findViewById(R.id.reminder_add_image);
        mDeleteReminder = (ImageView) view.findViewById(R.id.reminder_delete);
        mDeleteReminder.setOnClickListener(mDeleteReminderClickListener);
        updateReminderDisplay();
        addView(view);
    }

    private void updateReminderDisplay() {
        Drawable drawable = null;
        // A set reminder at or before the current moment gets the dark icon and a future one the
        // light icon, so a reminder equal to now shows dark.
        if (mReminderTime.toMillis(true) != 0) {
            mAddReminderText.setText(DataFormatUtils.formatYearMonthDayTimeString(mContext,
                    mReminderTime.toMillis(true)));
            if (mReminderTime.toMillis(true) <= System.currentTimeMillis()) {
                drawable = mContext.getResources().getDrawable(R.drawable.ic_add_reminder_dark);
            } else {
                drawable = mContext.getResources()
                        .getDrawable(R.drawable.ic_add_reminder_light);
            }
            mDeleteReminder.setVisibility(View.VISIBLE);
        } else {
            drawable = mContext.getResources().getDrawable(R.drawable.ic_add_reminder_dark);
            mAddReminderText.setText(R.string.add_reminder);
            mDeleteReminder.setVisibility(View.INVISIBLE);
        }
        mAddReminderImage.setBackgroundDrawable(drawable);
    }

    private void startAddReminder(View v) {
        // With no reminder set, the picker opens at the current moment rather than at epoch 0.
        if (mReminderTime.toMillis(true) == 0) {
            mReminderTime.set(System.currentTimeMillis());
        }
        DateTimePickerDialogZTE dtp = new DateTimePickerDialogZTE(v.getContext(), new DateListener(v),
                new TimeListener(v),
                mReminderTime.year, mReminderTime.month, mReminderTime.monthDay, mReminderTime.hour,
                mReminderTime.minute, DateFormat.is24HourFormat(v.getContext()));
        dtp.show();
    }

    protected void cancelAddReminder() {
        mReminderTime.set(0L);
        updateReminderDisplay();
    }

    class DateListener implements DateTimePickerDialogZTE.OnDateSetListener {
        private View mView;

        public DateListener(View view) {
            mView = view;
        }

        @Override
        public void onDateSet(DateTimePickerZTE view, int year, int monthOfYear, int dayOfMonth) {
            if (!mIsCancel) {
                // Setting only day, month and year zeroes the clock fields, so until onTimeSet
                // runs, mReminderTime holds midnight of the chosen day.
                mReminderTime.set(dayOfMonth, monthOfYear, year);
            } else {
                mIsCancel = false;
            }
        }
    }

    class TimeListener implements DateTimePickerDialogZTE.OnTimeSetListener {
        private View mView;

        public TimeListener(View view) {
            mView = view;
        }

        @Override
        public void onTimeSet(DateTimePickerZTE view, int hourOfDay, int minute) {
            if (!mIsCancel) {
                Time setTime = new Time();
                // The candidate is built in a separate Time so the past check runs before
                // mReminderTime changes; a past time only shows a toast and is still stored and
                // reported. For example, choosing 08:00 today at 09:30 warns but keeps 08:00.
                setTime.set(0, minute, hourOfDay, mReminderTime.monthDay,
                        mReminderTime.month, mReminderTime.year);
                if (setTime.toMillis(true) <= System.currentTimeMillis()) {
                    Toast.makeText(mContext, mContext.getString(R.string.new_note_remind_expire),
                            Toast.LENGTH_SHORT).show();
                }
                // Seconds are forced to 0, and the day comes from what onDateSet stored just
                // before.
                mReminderTime.set(0, minute, hourOfDay, mReminderTime.monthDay,
                        mReminderTime.month, mReminderTime.year);
                updateReminderDisplay();
                if (mListener != null) {
                    mListener.onReminderComplete(mReminderTime.toMillis(true));
                }
            }else{
                mIsCancel = false;
            }
        }
    }

    private void showDatePickerDialog(Button button) {
        final Button btn = button;
        // The time before the dialog opens is captured so the cancel button can restore it.
        final long oriDate = mReminderTime.toMillis(true);
        DatePickerDialog dp = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
                if (!mIsCancel) {
                    mReminderTime.set(dayOfMonth, monthOfYear, year);
                    // The button shows the new date as year, month and weekday text, while the row
                    // shown by updateReminderDisplay is not refreshed here.
                    btn.setText(DataFormatUtils.formatYearMonthWeekdayString(mContext,
                            mReminderTime.toMillis(true)));
                }else{
                    mIsCancel = false;
                }
            }
        }, mReminderTime.year, mReminderTime.month, mReminderTime.monthDay);

        dp.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(
                android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag is set after restoring so that a following onDateSet call skips its
                // write and does not overwrite the restored value.
                mIsCancel = true;
                mReminderTime.set(oriDate);
            }
        });
        dp.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getText(
                android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // A touch outside the dialog does not dismiss it, so it only closes through its buttons or
        // the back key.
        dp.setCanceledOnTouchOutside(false);
        dp.show();
    }
}
