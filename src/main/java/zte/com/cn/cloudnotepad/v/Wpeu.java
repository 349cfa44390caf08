/*
 * Service that cannot be bound, since onBind returns null, and whose work is run by
 * ServiceController: started with the application context on creation and stopped on destruction.
 */
package zte.com.cn.cloudnotepad.v;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class Wpeu extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ServiceController.start(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ServiceController.stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The value from ServiceController.onStart sets how the system restarts this service.
        return ServiceController.onStart(intent, flags, startId);
    }
}
