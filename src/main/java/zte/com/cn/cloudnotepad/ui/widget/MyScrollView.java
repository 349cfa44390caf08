/*
 * Scroll view that stops intercepting a touch gesture once its horizontal travel is larger than
 * its vertical travel, so sideways drags reach child views while vertical drags still scroll.
 */
package zte.com.cn.cloudnotepad.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

    private float mXDistance; // x distance
    private float mYDistance; // y distance
    private float mPreX; // the x of last point
    private float mPreY; // the y of last point

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final float curX;
        final float curY;
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mYDistance = mXDistance = 0f;
            mPreX = ev.getX();
            mPreY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            curX = ev.getX();
            curY = ev.getY();
            // Each move adds its absolute step since ACTION_DOWN: moving from (0,0) to (10,3) to
            // (15,8) gives x 15 and y 8, so interception is declined.
            mXDistance += Math.abs(curX - mPreX);
            mYDistance += Math.abs(curY - mPreY);
            mPreX = curX;
            mPreY = curY;
            if (mXDistance > mYDistance) {
                return false;
            }
            break;
        default:
            break;
        }

        return super.onInterceptTouchEvent(ev);
    }
}
