/*
 * Fills in an about screen whose views the calling activity has already laid out. It finds each
 * view by resource name at run time, shows the application label and version name, and makes the
 * confirm button close the activity.
 */
package com.talletia.statistics.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

/**
 * 关于页: 显示应用名和版本, 确定按钮关闭
 */
public class AboutModule {
    private static AboutModule sInstance;

    /**
     * Lazily creates one shared instance; synchronized so two threads cannot each create one.
     */
    public static synchronized AboutModule getInstance() {
        if (sInstance == null) {
            sInstance = new AboutModule();
        }
        return sInstance;
    }

    /**
     * Resolves a view id by name in the host package; getIdentifier gives 0 when no such id
     * exists.
     */
    private int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    public void doShow(final Activity activity) {
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the version stays the empty string, so the version view is left blank.
            Log.e("no package info", e);
        }
        ((TextView) activity.findViewById(id(activity, "zte_about_name")))
                .setText(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
        ((TextView) activity.findViewById(id(activity, "zte_about_version"))).setText(version);
        activity.findViewById(id(activity, "zte_about_ok")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }
}
