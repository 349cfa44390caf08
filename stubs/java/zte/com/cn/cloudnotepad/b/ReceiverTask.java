// Stand-in for ReceiverTask, the work NoteBroadcastReceiver posts, from another version of the program
// (not to be had here): it lets the receiver run and does nothing of its own.
package zte.com.cn.cloudnotepad.b;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ReceiverTask implements Runnable {

    ReceiverTask(BroadcastReceiver receiver, Intent intent, Context context) {
    }

    @Override
    public void run() {
    }
}
