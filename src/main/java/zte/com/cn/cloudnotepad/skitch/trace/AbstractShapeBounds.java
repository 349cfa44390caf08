/*
 * Base for drawing and dragging the selection frame around a shape trace. It paints dashed green
 * frame lines and red square anchors. It also records where a touch went down and where it is now,
 * so subclasses can work out a drag in their hit tests and in draw. Callers feed onDownEvent, then
 * any number of onMoveEvent calls, then onUpEvent, which resets both points to the origin.
 */
package zte.com.cn.cloudnotepad.skitch.trace;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.RectF;

import zte.com.cn.cloudnotepad.skitch.utils.L;

public abstract class AbstractShapeBounds {
    /**
     * Dash pattern of 5 px drawn and 5 px gap, starting 1 px into the pattern.
     */
    public final PathEffect EFFECT = new DashPathEffect(new float[] {
        5, 5, 5, 5
    }, 1);
    
    public final float ANCHOR_RECT_LEN = 20f;
    public final float ANCHOR_TOUCH_RADIUS = 40f;
    
    public final float BOUNDS_MIN_LEN = 100f;
    
    /**
     * Side length of an anchor square, 20 by default and changeable through setAnchorLen.
     */
    private float mAnchorLen = ANCHOR_RECT_LEN;
    
    protected DoodleShapeTrace mTrace;
    
    protected PointF mFirstTouchPoint = new PointF(); 
    protected PointF mLastTouchPoint = new PointF();
    
    protected boolean mIsInside = false;
    protected boolean mIsOnAnchor = false;
    
    private Path mPath = new Path();
    private Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint mAnchorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    public AbstractShapeBounds () {
        super();
        init();
    }
    
    private void init() {
        mLinePaint.setDither(true);
        mLinePaint.setStrokeWidth(5);
        mLinePaint.setPathEffect(EFFECT);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(Color.GREEN);
        
        mAnchorPaint.setDither(true);
        mAnchorPaint.setStrokeWidth(1);
        mAnchorPaint.setStyle(Paint.Style.STROKE);
        mAnchorPaint.setColor(Color.RED);
    }
    
    public void setDoodleShapeTrace(DoodleShapeTrace trace) {
        mTrace = trace;
    }
    
    public void setAnchorLen(float len) {
        mAnchorLen = len;
    }
    
    /**
     * Fills the caller's rect with a square of side mAnchorLen centred on the point. For example,
     * centre (50, 50) with length 20 gives left 40, top 40, right 60 and bottom 60.
     */
    public void setAnchorRect(RectF rect, float center_x, float center_y) {
        rect.left = center_x - mAnchorLen / 2;
        rect.top = center_y - mAnchorLen / 2;
        rect.right = center_x + mAnchorLen / 2;
        rect.bottom = center_y + mAnchorLen / 2;
    }
    
    /**
     * One Path is reused for every line, so each call clears the previous segment first.
     */
    public void drawLinePath(Canvas canvas, float sx, float sy, float ex, float ey) {
        mPath.reset();
        mPath.moveTo(sx, sy);
        mPath.lineTo(ex, ey);
        canvas.drawPath(mPath, mLinePaint);
    }
    
    public void drawAnchorRect(Canvas canvas, RectF anchorRect) {
        canvas.drawRect(anchorRect, mAnchorPaint);
    }
    
    public abstract boolean isInside4Drag(float x, float y);
    public abstract boolean isOnAnchor4Drag(float x, float y);
    public abstract void draw(Canvas canvas);
    
    /**
     * Both points start at the down position, so a drag delta of last minus first stays zero until
     * the first move.
     */
    public void onDownEvent(float x, float y) {
        L.d(this, "onDownEvent (x = " + x + ", y= " + y +")");
        mFirstTouchPoint.set(x, y);
        mLastTouchPoint.set(x, y);
    }
    
    public void onMoveEvent(float x, float y) {
        L.d(this, "onMoveEvent (x = " + x + ", y= " + y +")");
        mLastTouchPoint.set(x, y);
    }
    
    public void onUpEvent() {
        mFirstTouchPoint.set(0, 0);
        mLastTouchPoint.set(0, 0);
    }
}
