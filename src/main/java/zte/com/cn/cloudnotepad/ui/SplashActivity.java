/*
 * Shows the splash layout for one second, then opens either a first-run help screen or the home
 * screen based on a stored "first" flag and closes itself. The flag defaults to true when absent,
 * and this code only reads it.
 */
package zte.com.cn.cloudnotepad.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.talletia.mifavor.widget.ActivityZTE;

import zte.com.cn.cloudnotepad.R;

public class SplashActivity extends ActivityZTE {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        setIndicatorColor(getResources().getColor(R.color.activity_indicator_color));

        Handler handler = new Handler();

        // Posted on the main thread's Looper; the splash remains visible until it runs.
        handler.postDelayed(new SplashHandler(), 1000);
    }

    class SplashHandler implements Runnable {

        @Override
        public void run() {
            isFirstEnter();
            // The next screen is started before finish(), so the task is never left without an
            // activity.
            SplashActivity.this.finish();
        }
    }

    private void isFirstEnter() {

        SharedPreferences prefs = getSharedPreferences("count", MODE_PRIVATE);

        boolean isFirstIn = prefs.getBoolean("first", true);

        if (isFirstIn) {
            startActivity(new Intent(getApplication(), FirstEnterHelpActivity.class));
        } else {
            startActivity(new Intent(getApplication(), HomeActivity.class));
        }
    }
}
