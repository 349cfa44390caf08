/*
 * Hands each received broadcast to a ReceiverTask posted on a new Handler for the current thread,
 * so the work runs after onReceive returns.
 */
package zte.com.cn.cloudnotepad.b;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * 广播接收器
 */
public class NoteBroadcastReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		new Handler().post(new ReceiverTask(this, intent, context));
	}
}
