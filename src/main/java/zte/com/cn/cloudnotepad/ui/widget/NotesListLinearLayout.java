/*
 * Layout around the notes list that opens the HomeActivity drawer when a touch drags toward larger
 * x past the system touch slop, unless the list adapter is in selection mode. The context must be
 * a HomeActivity, because its adapter and drawer are reached through a cast.
 */
package zte.com.cn.cloudnotepad.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import zte.com.cn.cloudnotepad.ui.HomeActivity;

public class NotesListLinearLayout extends LinearLayout {
    private Context mContext;
    private int mTouchSlop;
    private float mPreX;

    public NotesListLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        final ViewConfiguration conf = ViewConfiguration.get(context);
        mTouchSlop = conf.getScaledTouchSlop();
        mContext = context;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (((HomeActivity) mContext).mNoteListAdapter.isSelectedMode) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mPreX = ev.getX();
            break;
        case MotionEvent.ACTION_MOVE:
            float currentX = ev.getX();
            // Only growth in x counts: with a slop of 8, a down at 20 and a move to 30 gives 10
            // and opens the drawer, and returning true takes the rest of the gesture from the
            // children.
            if (Math.abs(currentX) - Math.abs(mPreX) > mTouchSlop) {
                ((HomeActivity) mContext).mDrawer.animateOpen();
                return true;
            }
            break;
        default:
            break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
