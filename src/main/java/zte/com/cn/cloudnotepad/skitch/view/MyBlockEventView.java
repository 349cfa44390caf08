/*
 * View that consumes every touch event it receives, so touches landing on it go no further.
 */
package zte.com.cn.cloudnotepad.skitch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MyBlockEventView extends View {

	public MyBlockEventView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyBlockEventView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyBlockEventView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true for every event, including down, claims the whole gesture.
		return true;
	}

}
