// Stand-in for ActivityDelegate, the delegate of Cdyj from another version of the program (not to be had
// here): it lets the activity run and does nothing of its own; no key is handled.
package zte.com.cn.cloudnotepad.v;

import android.app.Activity;
import android.view.KeyEvent;

class ActivityDelegate {

    static void attach(Activity activity) {
    }

    static void detach() {
    }

    static boolean handleKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
