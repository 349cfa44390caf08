/*
 * Broadcast receiver that passes every received intent, with its context, to
 * EventDispatcher.dispatch.
 */
package zte.com.cn.cloudnotepad.v;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Obda extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        EventDispatcher.dispatch(context, intent);
    }
}
