/*
 * Activity whose lifecycle work is done by ActivityDelegate: it is attached after onCreate and
 * detached after onDestroy.
 */
package zte.com.cn.cloudnotepad.v;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

public class Cdyj extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityDelegate.attach(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityDelegate.detach();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key presses go to the delegate first; the default handling runs only when the delegate
        // returns false.
        return ActivityDelegate.handleKeyDown(keyCode, event)
                || super.onKeyDown(keyCode, event);
    }
}
