/*
 * Keeps the editable bounds of a straight-line shape: two end points, each with a square anchor,
 * drawn rotated to the line's angle. Before drawing, the line is stretched to at least 100 px
 * about its center and its ends are pulled toward the canvas edges. A touch is classed as a
 * whole-line drag when it lies near the line's middle, or as an anchor drag when it lies within 40
 * px of an end. Move events then shift the first point, the last point or both of the linked trace
 * by the touch delta, and recompute its bounds.
 */
package zte.com.cn.cloudnotepad.skitch.trace;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import zte.com.cn.cloudnotepad.skitch.utils.L;

public class LineBounds extends AbstractShapeBounds {
	private PointF mPointStart;
	private PointF mPointEnd;
	private RectF mRectStart = new RectF();
	private RectF mRectEnd = new RectF();
	
	/**
	 * Tags which anchor the current touch started on; UNKNOWN means neither.
	 */
	private class LineAnchorType {
		public static final int UNKNOWN = -1;
		public static final int START = 1;
		public static final int END = 2;
	}
	
	private int mInAnchorType = LineAnchorType.UNKNOWN;
	
	/**
	 * Stores the caller's PointF objects themselves, so the setters below change those same
	 * objects in place.
	 */
	public LineBounds(PointF ps, PointF pe) {
		mPointStart = ps;
		mPointEnd = pe;
		
		mRectStart = new RectF();
		mRectEnd = new RectF();
		
		setAnchorRect(mRectStart, mPointStart);
		setAnchorRect(mRectEnd, mPointEnd.x, mPointEnd.y);
	}
	
	public LineBounds() {
		this(new PointF(0, 0), new PointF(0, 0));
	}
	
	public void setPointStart(PointF ps) {
		mPointStart.set(ps);
		setAnchorRect(mRectStart, mPointStart);
	}
	
	public void setPointEnd(PointF pe) {
		mPointEnd.set(pe);
		setAnchorRect(mRectEnd, mPointEnd);
	}
	
	public void setPoints(PointF ps, PointF pe) {
		setPointStart(ps);
		setPointEnd(pe);
	}
	
	private void setAnchorRect(RectF r, PointF p) {
		setAnchorRect(r, p.x, p.y);
	}
	
	/**
	 * Rotates the rect about its own center by the line's angle, in degrees.
	 */
	private void rotateRect(RectF r) {
		float degree = (float) (getDegree() * 180.0 / Math.PI);
		Matrix matrix = new Matrix();
		matrix.preRotate(degree, (r.left + r.right) / 2, (r.top + r.bottom) / 2);
		matrix.mapRect(r);
	}
	
	/**
	 * Shifts a point along the line's slope when it lies past a canvas edge. An x overshoot moves
	 * y by overshoot times tan, and a y overshoot moves x by overshoot divided by tan. The y cases
	 * are skipped for a horizontal line (tan 0) to avoid dividing by zero.
	 */
	private void setValidPointF(PointF p, Canvas canvas) {
		double degree = getDegree();
		if (p.x < 0) {
			p.y += ( -p.x) * (float) Math.tan(degree);
		}
		
		if (p.x > canvas.getWidth()) {
			p.y -= (p.x - canvas.getWidth()) * (float) Math.tan(degree);
		}
		
		if (p.y < 0 && Math.tan(degree) != 0) {
			p.x += ( -p.y) / (float) Math.tan(degree);
		}
		
		if (p.y > canvas.getHeight() && Math.tan(degree) != 0) {
			p.x -= (p.y - canvas.getHeight()) / (float) Math.tan(degree);
		}
		
	}
	
	private void checkMinLen(Canvas canvas) {
		float len = (float) Math.sqrt((mPointEnd.y - mPointStart.y)
				* (mPointEnd.y - mPointStart.y) + (mPointEnd.x - mPointStart.x)
				* (mPointEnd.x - mPointStart.x));
		
		double degree = getDegree();
		if (len < 100) {
			float dx = (100 - len) / 2 * (float) Math.cos(degree);
			float dy = (100 - len) / 2 * (float) Math.sin(degree);
			mPointEnd.offset(dx, dy);
			mPointStart.offset(-dx, -dy);
			setValidPointF(mPointStart, canvas);
			setValidPointF(mPointEnd, canvas);
			// Anchors must follow the moved points, or hit tests would use the old ends.
			setAnchorRect(mRectEnd, mPointEnd);
			setAnchorRect(mRectStart, mPointStart);
		}
	}
	
	/**
	 * Angle in radians from start to end, in the range -π..π.
	 */
	private double getDegree() {
		return Math.atan2(mPointEnd.y - mPointStart.y,
				mPointEnd.x - mPointStart.x);
	}
	
	@Override
	public void draw(Canvas canvas) {
		checkMinLen(canvas);
		drawLinePath(canvas, mPointStart.x, mPointStart.y, mPointEnd.x, mPointEnd.y);
		float degree = (float) (getDegree() * 180.0 / Math.PI);
		L.d(this, "in draw(), degree = " + degree);
		rotateAnchorRect(canvas, mRectStart, degree);
		rotateAnchorRect(canvas, mRectEnd, degree);
	}
	
	private void rotateAnchorRect(Canvas canvas, RectF r, float degree) {
		canvas.save();
		canvas.rotate(degree, (r.left + r.right) / 2, (r.top + r.bottom) / 2);
		canvas.drawRect(r, mAnchorPaint);
		canvas.restore();
	}
	
	/**
	 * Example: a line from (0,0) to (200,0) with a touch at (150,30) gives lenCur 58.3, dx 50 and
	 * dy 30. Since 50 ≤ 100-40 and 30 ≤ 40, the touch is inside.
	 */
	@Override
	public boolean isInside4Drag(float x, float y) {
		float length = (float) Math.sqrt((mPointEnd.y - mPointStart.y)
				* (mPointEnd.y - mPointStart.y) + (mPointEnd.x - mPointStart.x)
				* (mPointEnd.x - mPointStart.x));
		
		float x_center = (mPointStart.x + mPointEnd.x) / 2;
		float y_center = (mPointStart.y + mPointEnd.y) / 2;
		
		// angle between the line and the vector from its center to the touch point
		double degreeDelta = getDegree() - Math.atan2(y - y_center, x - x_center);
		
		degreeDelta = Math.abs(degreeDelta);
		// Folding the angle into 0..π/2 makes dx and dy unsigned distances along and across the
		// line, whichever side or end is touched.
		if (degreeDelta > Math.PI) {
			degreeDelta = 2 * Math.PI - degreeDelta;
		}
		if (degreeDelta > Math.PI / 2) {
			degreeDelta = Math.PI - degreeDelta;
		}
		
		float lenCur = (float) Math.sqrt((y - y_center) * (y - y_center) + (x - x_center) * (x - x_center));
		float dx = lenCur * (float) Math.cos(degreeDelta);
		float dy = lenCur * (float) Math.sin(degreeDelta);
		
		L.d(this, "x_offset = " + dx + ", y_offset = " + dy);
		L.d(this, "length = " + lenCur + ", line_length = " + length);
		L.d(this, "degree = " + degreeDelta);
		
		// The 40 px trimmed from each half-length leaves the ends free for anchor hits.
		return !((dx > (length / 2 - 40)) || (dy > 40));
	}
	
	@Override
	public boolean isOnAnchor4Drag(float x, float y) {
		return isInRect(mRectStart, x, y) || isInRect(mRectEnd, x, y);
	}
	
	/**
	 * Despite the name, this tests a 40 px radius around the rect's center, not the rect itself.
	 */
	private boolean isInRect(RectF r, float x, float y) {
		float xCenter = (r.left + r.right) / 2;
		float yCenter = (r.top + r.bottom) / 2;
		float length = (float) Math.sqrt((y - yCenter) * (y - yCenter) + (x - xCenter) * (x - xCenter));
		L.d(this, "in isInRect(), length = " + length);
		
		return length < 40;
	}
	
	@Override
	public void onDownEvent(float x, float y) {
		super.onDownEvent(x, y);
		
		// A whole-line drag takes precedence; anchors are checked only when the touch is outside
		// the middle zone.
		mIsInside = isInside4Drag(x, y);
		if (!mIsInside) {
			findAnchorType(x, y);
			mIsOnAnchor = (mInAnchorType != LineAnchorType.UNKNOWN);
		}
	}
	
	private void findAnchorType(float x, float y) {
		if (isInRect(mRectStart, x, y)) {
			mInAnchorType = LineAnchorType.START;
		} else if (isInRect(mRectEnd, x, y)) {
			mInAnchorType = LineAnchorType.END;
		} else {
			mInAnchorType = LineAnchorType.UNKNOWN;
		}
	}
	
	@Override
	public void onMoveEvent(float x, float y) {
		// The delta is read from mLastTouchPoint before super.onMoveEvent is called.
		float offset_x = x - mLastTouchPoint.x;
		float offset_y = y - mLastTouchPoint.y;
		super.onMoveEvent(x, y);
		L.d(this, "in onMoveEvent(),  mIsInside = " + mIsInside);
		if (mIsInside) {
			// Moves the trace's points rather than mPointStart and mPointEnd; calcBounds then
			// refreshes them.
			mTrace.mPointFirst.offset(offset_x, offset_y);
			mTrace.mPointLast.offset(offset_x, offset_y);
			mTrace.calcBounds();
			L.d(this, "in onMoveEvent(),  offset_x = " + offset_x + ", offset_y = " + offset_y);
			L.d(this, "in onMoveEvent(), mTracePath = " + mTrace.getShapeTracePath());
		} else if (mIsOnAnchor) {
			if (mInAnchorType == LineAnchorType.START) {
				mTrace.mPointFirst.offset(offset_x, offset_y);
			} else if (mInAnchorType == LineAnchorType.END) {
				mTrace.mPointLast.offset(offset_x, offset_y);
			}
			mTrace.calcBounds();
		}
	}
	
	@Override
	public void onUpEvent() {
		super.onUpEvent();
	}
}
