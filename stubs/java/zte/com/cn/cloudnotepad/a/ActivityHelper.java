// Stand-in for ActivityHelper, the delegate of HelperActivity from another version of the program (not to
// be had here): it lets the activity run and does nothing of its own; no key is handled.
package zte.com.cn.cloudnotepad.a;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

class ActivityHelper {

    static void onCreate(Activity activity) {
    }

    static void onFinish() {
    }

    static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    static boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
        return false;
    }
}
