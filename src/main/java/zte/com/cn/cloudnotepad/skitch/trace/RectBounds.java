/*
 * Keeps the selection frame of a rectangle shape: eight anchor squares at the corners and edge
 * midpoints of mRect, plus an inner rectangle used to test whether a touch means dragging the
 * whole shape. onDownEvent chooses between moving and resizing, and onMoveEvent then either shifts
 * both trace points or only the coordinates that belong to the grabbed edges, followed by
 * mTrace.calcBounds(). draw first widens a frame narrower or shorter than 200 inside the canvas,
 * then draws edge lines between anchors and the anchors themselves. Anchor and center rectangles
 * are derived data and go stale unless setAllAnchorRect runs after every change to mRect.
 */
package zte.com.cn.cloudnotepad.skitch.trace;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import zte.com.cn.cloudnotepad.skitch.utils.L;

public class RectBounds extends AbstractShapeBounds {
	/**
	 * The constructor stores the given RectF itself, so checkMinLen and setRect change the
	 * caller's object too.
	 */
	private RectF mRect;
	
	/**
	 * Anchor squares, each placed around a corner or edge midpoint by setAnchorRect.
	 */
	private RectF mTopLeft = new RectF();
	private RectF mTopRight = new RectF();
	private RectF mBottomLeft = new RectF();
	private RectF mBottomRight = new RectF();
	private RectF mLeftCenter = new RectF();
	private RectF mTopCenter = new RectF();
	private RectF mRightCenter = new RectF();
	private RectF mBottomCenter = new RectF();
	
	/**
	 * Values 1 to 8 equal the array index plus one in findAnchorType, so reordering either breaks
	 * the mapping.
	 */
	private class RectAnchorType {
		public static final int UNKNOWN = -1;
		public static final int LEFT_TOP = 1;
		public static final int RIGHT_TOP = 2;
		public static final int LEFT_BOTTOM = 3;
		public static final int RIGHT_BOTTOM = 4;
		public static final int LEFT_CENTER = 5;
		public static final int RIGHT_CENTER = 6;
		public static final int TOP_CENTER = 7;
		public static final int BOTTOM_CENTER = 8;
	}
	
	private int mInAnchorType = RectAnchorType.UNKNOWN;
	/**
	 * mRect inset by 40 on every side; a frame under 80 wide or high gives an inverted rectangle
	 * here.
	 */
	private RectF mCenterRect = new RectF();
	private RectF mAnchorTouchRect = new RectF();
	
	/**
	 * Top-left and bottom-right corners rebuilt from the trace's two points at the start of each
	 * moveAnchor.
	 */
	private PointF mTLPoint = new PointF(0, 0);
	private PointF mBRPoint = new PointF(0, 0);

	public RectBounds(RectF r) {
		mRect = r;
		setAllAnchorRect();
	}
	
	public RectBounds() {
		this(new RectF(0, 0, 0, 0));
	}

	/**
	 * Copies the values into the existing mRect rather than replacing it, then rebuilds the
	 * derived rectangles.
	 */
	public void setRect(RectF r) {
		mRect.set(r);
		setAllAnchorRect();
	}

	/**
	 * The center rectangle is rebuilt last; all hit-testing reads these derived rectangles, not
	 * mRect.
	 */
	public void setAllAnchorRect() {
		setAnchorRect(mTopCenter, (mRect.left + mRect.right) / 2, mRect.top);

		setAnchorRect(mBottomCenter, (mRect.left + mRect.right) / 2,
				mRect.bottom);

		setAnchorRect(mLeftCenter, mRect.left, (mRect.top + mRect.bottom) / 2);

		setAnchorRect(mRightCenter, mRect.right, (mRect.top + mRect.bottom) / 2);

		setAnchorRect(mTopLeft, mRect.left, mRect.top);

		setAnchorRect(mTopRight, mRect.right, mRect.top);

		setAnchorRect(mBottomLeft, mRect.left, mRect.bottom);

		setAnchorRect(mBottomRight, mRect.right, mRect.bottom);

		setCenterRect();
	}

	private void checkMinLen(Canvas canvas) {
		// Only a short side grows, symmetrically: width 120 gives dx = 100 - 60 = 40, so left
		// moves 40 out and right 40 out, to 200. Clamping at 0 or the canvas size can leave it
		// under 200.
		if (!(Math.min(mRect.width(), mRect.height()) >= 200)) {
			if (mRect.width() < 200) {
				float dx = 100 - mRect.width() / 2;
				mRect.left = Math.max(mRect.left - dx, 0);
				mRect.right = Math.min(mRect.right + dx, canvas.getWidth());
			}

			if (mRect.height() < 200) {
				float dy = 100 - mRect.height() / 2;
				mRect.top = Math.max(mRect.top - dy, 0);
				mRect.bottom = Math.min(mRect.bottom + dy, canvas.getHeight());
			}

			setAllAnchorRect();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		checkMinLen(canvas);

		// Each edge line runs from the inner side of one anchor to the facing side of the next, at
		// the anchors' centre line, so the lines stop at the anchor squares.
		drawLinePath(canvas, mTopLeft.right,
				(mTopLeft.top + mTopLeft.bottom) / 2, mTopCenter.left,
				(mTopCenter.top + mTopCenter.bottom) / 2);
		drawLinePath(canvas, mTopCenter.right,
				(mTopCenter.top + mTopCenter.bottom) / 2, mTopRight.left,
				(mTopRight.top + mTopRight.bottom) / 2);

		drawLinePath(canvas, (mTopRight.left + mTopRight.right) / 2,
				mTopRight.bottom, (mRightCenter.left + mRightCenter.right) / 2,
				mRightCenter.top);
		drawLinePath(canvas, (mRightCenter.left + mRightCenter.right) / 2,
				mRightCenter.bottom,
				(mBottomRight.left + mBottomRight.right) / 2, mBottomRight.top);

		drawLinePath(canvas, mBottomLeft.right,
				(mBottomLeft.top + mBottomLeft.bottom) / 2, mBottomCenter.left,
				(mBottomCenter.top + mBottomCenter.bottom) / 2);
		drawLinePath(canvas, mBottomCenter.right,
				(mBottomCenter.top + mBottomCenter.bottom) / 2,
				mBottomRight.left, (mBottomRight.top + mBottomRight.bottom) / 2);

		drawLinePath(canvas, (mTopLeft.left + mTopLeft.right) / 2,
				mTopLeft.bottom, (mLeftCenter.left + mLeftCenter.right) / 2,
				mLeftCenter.top);
		drawLinePath(canvas, (mLeftCenter.left + mLeftCenter.right) / 2,
				mLeftCenter.bottom,
				(mBottomLeft.left + mBottomLeft.right) / 2, mBottomLeft.top);

		drawAnchorRect(canvas, mTopCenter);
		drawAnchorRect(canvas, mBottomCenter);
		drawAnchorRect(canvas, mLeftCenter);
		drawAnchorRect(canvas, mRightCenter);
		drawAnchorRect(canvas, mTopLeft);
		drawAnchorRect(canvas, mBottomLeft);
		drawAnchorRect(canvas, mTopRight);
		drawAnchorRect(canvas, mBottomRight);
	}

	private void setCenterRect() {
		mCenterRect.left = mRect.left + 40;
		mCenterRect.right = mRect.right - 40;
		mCenterRect.top = mRect.top + 40;
		mCenterRect.bottom = mRect.bottom - 40;
	}
	
	@Override
	public boolean isInside4Drag(float x, float y) {
		// The top edge direction comes from the two top corner anchors; the touch vector is
		// measured from the centre of mCenterRect.
		float offset_x = mTopRight.centerX() - mTopLeft.centerX();
		float offset_y = mTopRight.centerY() - mTopLeft.centerY();
		
		// angle between the top edge and the vector from the center to the touch point
		double degreeDelta = Math.atan2(offset_y, offset_x) - Math.atan2(y -  mCenterRect.centerY(), x - mCenterRect.centerX());
		// Folding the difference keeps cos and sin usable as the distance along and across the
		// edge. Example: horizontal top edge and a touch at centre plus (30, -50) give about 1.03
		// rad and a length of about 58.3, so dx is about 30 and dy about 50.
		degreeDelta = Math.abs(degreeDelta);
		if (degreeDelta > Math.PI / 2) {
			degreeDelta = Math.PI - degreeDelta;
		}

		float lenCur = (float) Math.sqrt((y - mCenterRect.centerY()) * (y - mCenterRect.centerY()) + (x - mCenterRect.centerX()) * (x - mCenterRect.centerX()));
		float dx = lenCur * (float) Math.cos(degreeDelta);
		float dy = lenCur * (float) Math.sin(degreeDelta);
		
		L.d(this, "mCenterRect = " + mCenterRect);
		L.d(this, "x_offset = " + dx + ", y_offset = " + dy);
		L.d(this, "length = " + lenCur);
		L.d(this, "degree = " + degreeDelta);
		
		// Inside means both projected distances are within half of the inset rectangle, so a point
		// exactly on its border counts as inside.
		return !((dx > (mCenterRect.width() / 2)) || (dy > (mCenterRect.height() / 2)));
	}

	private void setAnchorTouchRect(float x, float y) {
		mAnchorTouchRect.left = x - 40;
		mAnchorTouchRect.right = x + 40;
		mAnchorTouchRect.top = y - 40;
		mAnchorTouchRect.bottom = y + 40;
	}

	/**
	 * Tests anchors in array order and takes the first whose centre lies within 40 of the touch on
	 * both axes, so corners win over edge midpoints when both are that close.
	 */
	private void findAnchorType(float x, float y) {
		setAnchorTouchRect(x, y);
		RectF arrRect[] = new RectF[] { mTopLeft, mTopRight, mBottomLeft,
				mBottomRight, mLeftCenter, mRightCenter, mTopCenter,
				mBottomCenter, };
		int i = 0;
		for (i = 0; i < arrRect.length; ++i) {
			if (mAnchorTouchRect.contains(arrRect[i].centerX(),
					arrRect[i].centerY())) {
				break;
			}
		}

		if (i == arrRect.length) {
			mInAnchorType = RectAnchorType.UNKNOWN;
		} else {
			mInAnchorType = i + 1;
		}
	}

	@Override
	public boolean isOnAnchor4Drag(float x, float y) {
		findAnchorType(x, y);
		return mInAnchorType != RectAnchorType.UNKNOWN;
	}

	@Override
	public void onDownEvent(float x, float y) {
		super.onDownEvent(x, y);

		// A touch inside the frame takes precedence; anchors are searched only otherwise, and
		// mIsOnAnchor is assigned only in that case.
		mIsInside = isInside4Drag(x, y);
		if (!mIsInside) {
			findAnchorType(x, y);
			mIsOnAnchor = (mInAnchorType != RectAnchorType.UNKNOWN);
			L.d(this, "mInAnchorType = " + mInAnchorType);
		}
	}

	/**
	 * Drag direction as an angle, measured relative to mTrace.degree.
	 */
	private double getDegree(float offset_x, float offset_y) {
		return Math.atan2(offset_y, offset_x) - mTrace.degree;
	}
	
	private void offsetPoint(PointF p, float x_offset, float y_offset) {
		// mTLPoint always equals one of four layouts of the two trace points, matched here. The
		// offset goes to whichever trace point holds that corner's x and y. For example, with the
		// last point holding the left x and the first point the top y, moving the top-left splits
		// the offset between them.
		boolean isTlPoint = p.x == mTLPoint.x && p.y == mTLPoint.y;
		if (mTLPoint.x == mTrace.mPointFirst.x && mTLPoint.y == mTrace.mPointFirst.y) {
			if (isTlPoint) {
				mTrace.mPointFirst.offset(x_offset, y_offset);
			} else {
				mTrace.mPointLast.offset(x_offset, y_offset);
			}
		} else if (mTLPoint.x == mTrace.mPointLast.x && mTLPoint.y == mTrace.mPointLast.y) {
			if (isTlPoint) {
				mTrace.mPointLast.offset(x_offset, y_offset);
			} else {
				mTrace.mPointFirst.offset(x_offset, y_offset);
			}
		} else if (mTLPoint.x == mTrace.mPointLast.x && mTLPoint.y == mTrace.mPointFirst.y) {
			if (isTlPoint) {
				mTrace.mPointLast.offset(x_offset, 0);
				mTrace.mPointFirst.offset(0, y_offset);
			} else {
				mTrace.mPointFirst.offset(x_offset, 0);
				mTrace.mPointLast.offset(0, y_offset);
			}
		} else if (mTLPoint.x == mTrace.mPointFirst.x && mTLPoint.y == mTrace.mPointLast.y) {
			if (isTlPoint) {
				mTrace.mPointFirst.offset(x_offset, 0);
				mTrace.mPointLast.offset(0, y_offset);
			} else {
				mTrace.mPointLast.offset(x_offset, 0);
				mTrace.mPointFirst.offset(0, y_offset);
			}
		}
		
		// Moving p by the same offset keeps it equal to the moved trace coordinates, so a second
		// call in the same moveAnchor still matches the layout.
		p.offset(x_offset, y_offset);
	}
	
	private void moveAnchor(float x_offset, float y_offset) {
		// Recomputing both corners from the trace points each time keeps them correct even if a
		// drag crosses the opposite edge and swaps which point is smaller.
		mTLPoint.set(Math.min(mTrace.mPointFirst.x, mTrace.mPointLast.x), 
				Math.min(mTrace.mPointFirst.y, mTrace.mPointLast.y));
		
		mBRPoint.set(Math.max(mTrace.mPointFirst.x, mTrace.mPointLast.x),
				Math.max(mTrace.mPointFirst.y, mTrace.mPointLast.y));
		
		double degree = getDegree(x_offset, y_offset);
		L.d(this, "in moveAnchor(), degree = " + (int)(degree * 180 / Math.PI) + ", mInAnchorType = " + mInAnchorType);
		switch (mInAnchorType) {
			case RectAnchorType.LEFT_TOP:
				// Corner anchors move only for some drag directions. With mTrace.degree 0, a drag
				// (-10, -10) gives -3π/4 and moves, (10, 10) gives π/4 and moves, and (10, -10)
				// gives -π/4 and is ignored.
				if ((degree < -Math.PI / 2) || ((degree < Math.PI / 2) && (degree > 0))) {
					offsetPoint(mTLPoint, x_offset, y_offset);
				} 
				break;
			case RectAnchorType.RIGHT_TOP:
				if ((degree < 0 && degree > -Math.PI / 2) || degree > Math.PI / 2) {
					offsetPoint(mTLPoint, 0, y_offset);
					offsetPoint(mBRPoint, x_offset, 0);
				} 
				break;
			case RectAnchorType.LEFT_BOTTOM:
				if ((degree < 0 && degree > -Math.PI / 2) || degree > Math.PI / 2) {
					offsetPoint(mTLPoint, x_offset, 0);
					offsetPoint(mBRPoint, 0, y_offset);
				} 
				break;
			case RectAnchorType.RIGHT_BOTTOM:
				if ((degree < -Math.PI / 2) || ((degree < Math.PI / 2) && (degree > 0))) {
					offsetPoint(mBRPoint, x_offset, y_offset);
				} 
				break;
				
			// Edge anchors always move, along one axis only.
			case RectAnchorType.LEFT_CENTER:
				offsetPoint(mTLPoint, x_offset, 0);
				break;
				
			case RectAnchorType.RIGHT_CENTER:
				offsetPoint(mBRPoint, x_offset, 0);
				break;
				
			case RectAnchorType.TOP_CENTER:
				offsetPoint(mTLPoint, 0, y_offset);
				break;
				
			case RectAnchorType.BOTTOM_CENTER:
				offsetPoint(mBRPoint, 0, y_offset);
				break;
		}
	}
	
	
	@Override
	public void onMoveEvent(float x, float y) {
		// The offsets are taken before calling super.onMoveEvent, against the stored last touch
		// point.
		float offset_x = x - mLastTouchPoint.x;
		float offset_y = y - mLastTouchPoint.y;
		super.onMoveEvent(x, y);
		L.d(this, "in onMoveEvent(),  mIsInside = " + mIsInside);
		// Dragging the inside translates both trace points by the same amount, so the size stays
		// the same.
		if (mIsInside) {
			mTrace.mPointFirst.offset(offset_x, offset_y);
			mTrace.mPointLast.offset(offset_x, offset_y);
			mTrace.calcBounds();
			L.d(this, "in onMoveEvent(),  offset_x = " + offset_x
					+ ", offset_y = " + offset_y);
			L.d(this,
					"in onMoveEvent(), mTracePath = "
							+ mTrace.getShapeTracePath());
		} else if (mIsOnAnchor) {
			moveAnchor(offset_x, offset_y);
			mTrace.calcBounds();
		}
	}

	/**
	 * Adds no behaviour beyond the inherited up handling.
	 */
	@Override
	public void onUpEvent() {
		super.onUpEvent();
	}
}
