/*
 * Records a freehand pen stroke as a smoothed Path and draws it with a round-capped, anti-aliased
 * stroke. startTrace clears the path and moves to the first touch, continueTrace appends one
 * quadratic segment per move, and drawTrace renders a zoom-scaled copy. The stored path and stroke
 * width stay in unzoomed units.
 */
package zte.com.cn.cloudnotepad.skitch.trace;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.util.Log;

public class PenTrace extends AbstractTrace {
	private static final String TAG = "PenTrace";

	private static final float DEFAULT_PEN_WIDTH = 20.0f;
	public Path mPath = new Path();
	public Paint mPaint = new Paint();

	public PenTrace() {
		this(DEFAULT_PEN_WIDTH);
	}

	public PenTrace(float width) {
		super();
		// 笔迹的外观，如果想模拟铅笔或者毛笔等手写效果，这里必须设置
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.BLACK);
		mPaint.setStrokeWidth(width);
		mPaint.setDither(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setFilterBitmap(true);
	}


	@Override
    public void continueTrace(float nextX, float nextY) {
    	Log.d(TAG, "pen tool continue trace called.");
    	super.continueTrace(nextX, nextY);
    	
        // Uses the base class's last point as the control point and the midpoint to the new point
        // as the end, giving smooth joins between moves.
        mPath.quadTo(getLastX(), getLastY(),
                     (getLastX() + nextX)/2, (getLastY() + nextY)/2);
    }
	
	@Override
	public PenTrace copy() {
		// The default width does not matter here, because the paint is replaced by a copy carrying
		// the source's width and color.
		PenTrace copy = new PenTrace();
		copy.mPaint = new Paint(mPaint);
		copy.mPath = new Path(mPath);
		return copy;
	}
	
	
	@Override
	public void drawTrace(Canvas canvas, float zoomRate) {
		// Clears and then sets the anti-alias flag, forcing it on. The filter stays on the canvas
		// after return.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG));
		Matrix matrix = new Matrix();
		matrix.preScale(zoomRate, zoomRate);
		
		Path path = new Path();
		mPath.transform(matrix, path);
		float lineWidth = mPaint.getStrokeWidth();
		// Example: a width of 20 at zoomRate 1.5 draws at 30 and is restored to 20 afterward.
		mPaint.setStrokeWidth(lineWidth * zoomRate);
		canvas.drawPath(path, mPaint);
		
		mPaint.setStrokeWidth(lineWidth);
	}
	

	public void setColor(int color) {
		mPaint.setColor(color);
	}
	

	public void setWidth(float width) {
		mPaint.setStrokeWidth(width);
	}
	
	@Override
	public void startTrace(float nextX, float nextY) {
		Log.d(TAG, "pen tool start trace called.");
		super.startTrace(nextX, nextY);
		
		mPath.reset();
		mPath.moveTo(nextX, nextY);
	}


	@Override
	public boolean isEmpty() {
		return mPath.isEmpty();
	}

}
