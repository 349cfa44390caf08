/*
 * Handles reminder alarms and boot. On boot it skips notifications and the widget refresh, and
 * only schedules the next reminder. On any other broadcast it notifies the notes due at the
 * intent's time, updates them, asks the widget to refresh, and then schedules the next reminder as
 * well.
 */
package zte.com.cn.cloudnotepad.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.data.NotesData;
import zte.com.cn.cloudnotepad.data.NotesData.NOTES_DATA;
import zte.com.cn.cloudnotepad.utils.NoteUtils;

/**
 * 提醒闹钟到时: 通知每条到期的笔记, 标记为已完成, 再设置下一个提醒
 */
public class ReminderReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "note_reminder";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            NotesData notesData = new NotesData(context);
            // A missing reminderTime extra gives 0.
            ArrayList<NOTES_DATA> list = notesData.getReminderNotesData(intent.getLongExtra("reminderTime", 0));
            if (list != null) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Created on every alarm; creating a channel that already exists does not add a
                // second one.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.note_reminder), NotificationManager.IMPORTANCE_HIGH));
                // One immutable PendingIntent, shared by every notification, opens the home
                // screen.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                        new Intent(context, HomeActivity.class), PendingIntent.FLAG_IMMUTABLE);
                for (NOTES_DATA data : list) {
                    Notification notification = new Notification.Builder(context, CHANNEL_ID)
                            .setSmallIcon(R.drawable.stat_event_note)
                            .setContentTitle(context.getString(R.string.note_reminder))
                            .setContentText(data.title)
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true)
                            .build();
                    // The note id is the notification id, so a later reminder for the same note
                    // replaces the earlier one.
                    manager.notify(data.id, notification);
                    ContentValues values = new ContentValues();
                    // -1 marks the reminder as done.
                    values.put("reminder_status", -1);
                    notesData.updateNoteData(data.id, values);
                }
            }
            // Restricted to this package, and sent even when no notes were due.
            context.sendBroadcast(new Intent("talletia.com.cn.cloudnotepad.APPWIDGET_UPDATE").setPackage(context.getPackageName()));
        }
        // Runs for both boot and alarms, so the next reminder is always scheduled again.
        NoteUtils.setNextReminder(context);
    }
}
