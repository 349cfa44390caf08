/*
 * Activity base that hands its lifecycle events to the static ActivityHelper. It forwards creation
 * after the platform setup, results after the superclass sees them, and finish just before the
 * real finish.
 */
package zte.com.cn.cloudnotepad.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class HelperActivity extends Activity  {
	@Override
	public void finish() {
		ActivityHelper.onFinish();
		super.finish();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
		ActivityHelper.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHelper.onCreate(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The helper sees each key press first, and the default handling runs only when the helper
		// returns false.
		boolean res = ActivityHelper.onKeyDown(this, keyCode, event);
		if(!res){
			res =  super.onKeyDown(keyCode, event);
		}
		return res;
	}

	@Override
	public String toString() {
		return super.toString();
	}	
}
