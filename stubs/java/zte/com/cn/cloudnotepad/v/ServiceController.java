// Stand-in for ServiceController, the delegate of Wpeu from another version of the program (not to be had
// here): it lets the service run and does nothing of its own; a start gets the platform's default mode.
package zte.com.cn.cloudnotepad.v;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

class ServiceController {

    static void start(Context context) {
    }

    static void stop() {
    }

    static int onStart(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }
}
