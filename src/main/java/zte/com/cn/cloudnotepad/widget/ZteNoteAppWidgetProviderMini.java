/*
 * Builds the compact widget, which holds only the five note-creation shortcuts, with no note list
 * and no note data. Each update rebuilds the views for every instance given. It wires each button
 * to CreateNewNoteActivity: the add button with no action, the other four each tagged with its own
 * action string.
 */
package zte.com.cn.cloudnotepad.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.ui.CreateNewNoteActivity;

public class ZteNoteAppWidgetProviderMini extends AppWidgetProvider {

    /**
     * Only the framework's update callback drives this widget; no custom broadcast is handled
     * here.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        performUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void performUpdate(Context context,
            AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // perform this loop procedure for each App Widget that belongs to this
        // provider
        for (int appWidgetId : appWidgetIds) {
            // A fresh RemoteViews per id, inflated from the mini layout.
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.appwidget_mini);
            // All five share request code 0; their differing actions keep the PendingIntents from
            // being treated as one.
            Intent addIntent = new Intent(context,
                    CreateNewNoteActivity.class);
            PendingIntent pendingAddIntent = PendingIntent.getActivity(
                    context, 0, addIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.appwidget_new_note, pendingAddIntent);

            Intent handwriteIntent = new Intent(context,
                    CreateNewNoteActivity.class);
            handwriteIntent
                    .setAction("talletia.com.cn.cloudnotepad.CREATE_HANDWRITE");
            PendingIntent pendingHandwriteIntent = PendingIntent.getActivity(
                    context, 0, handwriteIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.appwidget_handwrite, pendingHandwriteIntent);

            Intent cameraIntent = new Intent(context,
                    CreateNewNoteActivity.class);
            cameraIntent.setAction("talletia.com.cn.cloudnotepad.CREATE_CAMERA");
            PendingIntent pendingCameraIntent = PendingIntent.getActivity(
                    context, 0, cameraIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.appwidget_camera, pendingCameraIntent);

            Intent doodleIntent = new Intent(context,
                    CreateNewNoteActivity.class);
            doodleIntent.setAction("talletia.com.cn.cloudnotepad.CREATE_DOODLE");
            PendingIntent pendingDoodleIntent = PendingIntent.getActivity(
                    context, 0, doodleIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.appwidget_doodle, pendingDoodleIntent);

            Intent recordIntent = new Intent(context,
                    CreateNewNoteActivity.class);
            recordIntent.setAction("talletia.com.cn.cloudnotepad.CREATE_RECORD_TO_TEXT");
            PendingIntent pendingRecordIntent = PendingIntent.getActivity(
                    context, 0, recordIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.appwidget_record, pendingRecordIntent);
            
            // Replaces this instance's whole view set; nothing is read from the note store, so
            // every instance looks the same.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
