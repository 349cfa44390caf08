/*
 * Passes every broadcast it receives, with its context, to NoteEventHandler.handle, and keeps one
 * shared lazily created instance.
 */
package zte.com.cn.cloudnotepad.l;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 
 * 消息转发接收器
 */
public class DispatchReceiver extends BroadcastReceiver{

	private static DispatchReceiver instance = null;
	/**
	 * Creates the instance on the first call and returns that same object afterwards, with no
	 * locking around the check.
	 */
	public static DispatchReceiver getInstance(){
		if (instance == null){
			instance = new DispatchReceiver();
		}
		return instance;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		NoteEventHandler.handle(context, intent);
	}

}
