/*
 * Checks that the reminder receiver, given a broadcast for a reminder time, posts a notification
 * for each note whose reminder is due, sets those notes' reminder_status to -1, and schedules the
 * alarm for the next pending reminder. Notes are inserted through the provider helper and then
 * given a reminder time by a separate update.
 */
package zte.com.cn.cloudnotepad.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zte.com.cn.cloudnotepad.data.NotepadProviderTest;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Inserts a note in the Work notebook, then writes the reminder time with a second update
     * because the insert helper is called with only a title and notebook. It returns the note's
     * URI for later queries.
     */
    private Uri noteWithReminder(String title, long time) {
        Uri note = NotepadProviderTest.insertNote(app.getContentResolver(), title, "Work");
        ContentValues values = new ContentValues();
        values.put("reminder", time);
        app.getContentResolver().update(note, values, null, null);
        return note;
    }

    @Test
    public void dueNotesAreNotifiedMarkedDoneAndTheNextAlarmIsSet() {
        // Two notes are due one second in the past and one is due an hour ahead (3600_000 ms). The
        // receiver gets the due time as its extra, so two notifications are expected and the
        // hour-ahead note becomes the next alarm.
        long due = System.currentTimeMillis() - 1000;
        long later = System.currentTimeMillis() + 3600_000;
        Uri first = noteWithReminder("Call Ann", due);
        noteWithReminder("Pay rent", due);
        noteWithReminder("Dentist", later);

        new ReminderReceiver().onReceive(app, new Intent(app, ReminderReceiver.class).putExtra("reminderTime", due));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(notifications).size());
        Cursor c = app.getContentResolver().query(first, null, null, null, null);
        c.moveToFirst();
        assertEquals(-1, c.getInt(c.getColumnIndex("reminder_status")));
        c.close();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(later, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
    }
}
