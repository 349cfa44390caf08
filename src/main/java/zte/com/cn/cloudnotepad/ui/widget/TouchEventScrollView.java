/*
 * ScrollView that declines to intercept the finger-lift event, leaving it to its children, while
 * all other touch actions follow ScrollView's normal interception.
 */
package zte.com.cn.cloudnotepad.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class TouchEventScrollView extends ScrollView {

    public TouchEventScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean bInterceptTouch;

        switch (ev.getAction()) {
            // Returning false on release stops the scroll view from claiming the final up event
            // here.
            case MotionEvent.ACTION_UP:
                bInterceptTouch = false;
                break;
            default:
                bInterceptTouch = super.onInterceptTouchEvent(ev);
                break;
        }
        return bInterceptTouch;
    }
}
