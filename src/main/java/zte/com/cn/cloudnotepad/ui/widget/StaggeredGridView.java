/*
 * Lays adapter items out as a vertically scrolling grid in which each item goes into the currently
 * shortest column. populate rebuilds every child from the adapter whenever the adapter, its data
 * or either listener changes, with no view reuse. onMeasure sizes children to the column width,
 * and onLayout places them and records the content height. Touch handling then scrolls the view's
 * own scroll offset within that height. Click and long-click handlers are bound per child during
 * populate, which is why setting a listener repopulates.
 */
package zte.com.cn.cloudnotepad.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import zte.com.cn.cloudnotepad.R;

/**
 * 瀑布流: 适配器的每一项依次放入当前最短的一列, 子视图的下标即为位置
 */
public class StaggeredGridView extends ViewGroup {

    public interface OnItemClickListener {
        void onItemClick(StaggeredGridView parent, View view, int position, long id);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(StaggeredGridView parent, View view, int position, long id);
    }

    private ListAdapter mAdapter;
    private int mNumColumns;
    private int mItemMargin;
    /**
     * Bottom of the tallest column plus one margin, set in onLayout; it bounds scrolling and is
     * reported as the scroll range.
     */
    private int mContentHeight;
    private int mTouchSlop;
    /**
     * Last seen touch Y, used both to test the slop before dragging and to work out scroll deltas.
     */
    private float mLastY;
    private boolean mDragging;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    /**
     * Both a data change and an invalidation rebuild all children from scratch.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public StaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StaggeredGridView);
        // Defaults to 2 columns and 0 margin when the XML attributes are absent.
        mNumColumns = a.getInt(R.styleable.StaggeredGridView_numColumns, 2);
        mItemMargin = a.getDimensionPixelSize(R.styleable.StaggeredGridView_itemMargin, 0);
        a.recycle();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setVerticalScrollBarEnabled(true);
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            // Detaches from the previous adapter so its later changes no longer trigger populate
            // here.
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        populate();
    }

    public int getCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    public void setFastScrollEnabled(boolean enabled) {
        setVerticalScrollBarEnabled(enabled);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        populate();
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
        populate();
    }

    private void populate() {
        removeAllViewsInLayout();
        int count = getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            // A null convertView means each item view is created fresh, so rebuild cost grows with
            // item count.
            final View child = mAdapter.getView(i, null, this);
            if (mOnItemClickListener != null) {
                child.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // The handler reports the position captured at populate time and looks up
                        // the id from the adapter at click time.
                        mOnItemClickListener.onItemClick(StaggeredGridView.this, child, position, mAdapter.getItemId(position));
                    }
                });
            }
            if (mOnItemLongClickListener != null) {
                child.setOnLongClickListener(new OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        return mOnItemLongClickListener.onItemLongClick(StaggeredGridView.this, child, position, mAdapter.getItemId(position));
                    }
                });
            }
            LayoutParams lp = child.getLayoutParams();
            // Children without layout params get match_parent by wrap_content. Passing true skips
            // a layout request per child; the single requestLayout below covers them all.
            addViewInLayout(child, i, lp != null ? lp : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT), true);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Leaves room for a margin on both outer edges and between columns (n + 1 gaps). For width
        // 1000, margin 10 and 2 columns, the width is (1000 − 30) / 2 = 485.
        int columnWidth = (width - mItemMargin * (mNumColumns + 1)) / mNumColumns;
        int childWidthSpec = MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            // An unspecified height lets each child take its natural height.
            getChildAt(i).measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        // The view's own height comes from the parent's spec, not from the content; taller content
        // is reached by scrolling.
        setMeasuredDimension(width, getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int[] tops = new int[mNumColumns];
        int columnWidth = (r - l - mItemMargin * (mNumColumns + 1)) / mNumColumns;
        for (int i = 0; i < getChildCount(); i++) {
            int column = 0;
            // Picks the shortest column, with ties going to the lowest index because the test is
            // strict. With tops {120, 80}, column 1 wins.
            for (int c = 1; c < mNumColumns; c++) {
                if (tops[c] < tops[column]) {
                    column = c;
                }
            }
            View child = getChildAt(i);
            // With the numbers above, column 1 starts at 10 + 1 × (485 + 10) = 505.
            int left = mItemMargin + column * (columnWidth + mItemMargin);
            int top = tops[column] + mItemMargin;
            child.layout(left, top, left + columnWidth, top + child.getMeasuredHeight());
            // Stores the column's bottom edge; the next item in this column adds one margin above
            // itself.
            tops[column] = top + child.getMeasuredHeight();
        }
        mContentHeight = 0;
        for (int top : tops) {
            mContentHeight = Math.max(mContentHeight, top + mItemMargin);
        }
        // Re-clamps after each layout, so shrinking content cannot leave the view scrolled past
        // its end.
        scrollTo(0, clampScroll(getScrollY()));
    }

    private int clampScroll(int y) {
        // The outer max pins content shorter than the view at 0. For content 800 and height 1000,
        // min(y, −200) is lifted to 0.
        return Math.max(0, Math.min(y, mContentHeight - getHeight()));
    }

    @Override
    protected int computeVerticalScrollRange() {
        return mContentHeight;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children keep receiving taps until the finger moves more than the touch slop; after that
        // this view takes over the gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mLastY = ev.getY();
            mDragging = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - mLastY) > mTouchSlop) {
            mDragging = true;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Moving the finger up makes mLastY − Y positive, which scrolls the content down.
            // Because mLastY is updated on every event, each delta is per event.
            scrollTo(0, clampScroll(getScrollY() + (int) (mLastY - ev.getY())));
            awakenScrollBars();
        }
        mLastY = ev.getY();
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
