/*
 * Shape stroke defined by two points, where the touch started and where it is now. The path is
 * rebuilt from those points on every draw and bounds calculation, so the points, not mPath, decide
 * the shape. Lines and arrows get line bounds through the two points. Other shapes get rectangle
 * bounds around the built path, widened by half the stroke width.
 */
package zte.com.cn.cloudnotepad.skitch.trace;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * 可编辑的形状笔迹: 由第一个点和最后一个点生成椭圆、矩形、三角形、五角星、直线或箭头
 */
public class DoodleShapeTrace extends PenTrace {
    public enum ShapeType { ELLIPSE, RECT, TRIANGLE, STAR, LINE, ARROW }

    public ShapeType mType;
    public PointF mPointFirst = new PointF();
    public PointF mPointLast = new PointF();
    double degree;

    private AbstractShapeBounds mBounds;
    private RectF mRect = new RectF();

    public DoodleShapeTrace(ShapeType type) {
        super();
        mType = type;
        // Lines and arrows are bounded by their endpoints; every other type by a rectangle.
        if (type == ShapeType.LINE || type == ShapeType.ARROW) {
            mBounds = new LineBounds();
        } else {
            mBounds = new RectBounds();
        }
        // Gives the bounds a reference back to this trace.
        mBounds.setDoodleShapeTrace(this);
    }

    public AbstractShapeBounds getBounds() {
        return mBounds;
    }

    @Override
    public void startTrace(float x, float y) {
        super.startTrace(x, y);
        // Both points start at the touch, so a tap with no movement stays empty.
        mPointFirst.set(x, y);
        mPointLast.set(x, y);
    }

    @Override
    public void continueTrace(float x, float y) {
        // Only the end point moves; the base class is not called, so no freehand path builds up.
        mPointLast.set(x, y);
    }

    @Override
    public boolean isEmpty() {
        // Empty while both points coincide.
        return mPointFirst.equals(mPointLast.x, mPointLast.y);
    }

    void calcBounds() {
        if (mBounds instanceof LineBounds) {
            ((LineBounds) mBounds).setPoints(mPointFirst, mPointLast);
        } else {
            buildPath();
            mPath.computeBounds(mRect, true);
            // Half the stroke lies outside the path: width 6 gives a pad of 3, so a path box of
            // 10..50 becomes 7..53.
            float pad = mPaint.getStrokeWidth() / 2;
            mRect.inset(-pad, -pad);
            ((RectBounds) mBounds).setRect(mRect);
        }
        mBounds.setAnchorLen(mBounds.ANCHOR_RECT_LEN);
    }

    Object getShapeTracePath() {
        return mPath;
    }

    public void drawBounds(Canvas canvas, float scale) {
        // Recomputed on each draw, so the bounds follow the current points.
        calcBounds();
        mBounds.draw(canvas);
    }

    private void buildPath() {
        mPath.reset();
        // Sorting the corners makes a drag up and to the left give the same box as a drag down and
        // to the right.
        float left = Math.min(mPointFirst.x, mPointLast.x);
        float top = Math.min(mPointFirst.y, mPointLast.y);
        float right = Math.max(mPointFirst.x, mPointLast.x);
        float bottom = Math.max(mPointFirst.y, mPointLast.y);
        float cx = (left + right) / 2;
        float cy = (top + bottom) / 2;
        switch (mType) {
            case ELLIPSE:
                mPath.addOval(new RectF(left, top, right, bottom), Path.Direction.CW);
                break;
            case RECT:
                mPath.addRect(left, top, right, bottom, Path.Direction.CW);
                break;
            case TRIANGLE:
                // Apex at the top middle, base along the bottom edge.
                mPath.moveTo(cx, top);
                mPath.lineTo(right, bottom);
                mPath.lineTo(left, bottom);
                mPath.close();
                break;
            case STAR:
                // Ten vertices at 36-degree steps, starting straight up at -90 degrees. Even
                // vertices sit on the box's ellipse, and odd ones at 0.38 of its radii. In a
                // 0..100 box, vertex 0 is (50, 0) and vertex 1 is about (61.2, 34.6).
                for (int i = 0; i < 10; i++) {
                    double a = -Math.PI / 2 + i * Math.PI / 5;
                    float r = (i % 2 == 0) ? 1f : 0.38f;
                    float x = cx + (float) (r * (right - left) / 2 * Math.cos(a));
                    float y = cy + (float) (r * (bottom - top) / 2 * Math.sin(a));
                    if (i == 0) {
                        mPath.moveTo(x, y);
                    } else {
                        mPath.lineTo(x, y);
                    }
                }
                mPath.close();
                break;
            case LINE:
            case ARROW:
                // Uses the raw points, not the sorted box, so the line keeps its drag direction.
                mPath.moveTo(mPointFirst.x, mPointFirst.y);
                mPath.lineTo(mPointLast.x, mPointLast.y);
                if (mType == ShapeType.ARROW) {
                    // Angle of the drag. Each head stroke runs back from the tip at plus and minus
                    // 30 degrees, with length three strokes plus 20. Width 4 gives 32, so a
                    // rightward drag puts the head ends about 27.7 left of the tip and 16 above
                    // and below it.
                    double a = Math.atan2(mPointLast.y - mPointFirst.y, mPointLast.x - mPointFirst.x);
                    float len = mPaint.getStrokeWidth() * 3 + 20;
                    for (int side = -1; side <= 1; side += 2) {
                        mPath.moveTo(mPointLast.x, mPointLast.y);
                        mPath.lineTo(mPointLast.x - (float) (len * Math.cos(a + side * Math.PI / 6)),
                                mPointLast.y - (float) (len * Math.sin(a + side * Math.PI / 6)));
                    }
                }
                break;
        }
    }

    @Override
    public void drawTrace(Canvas canvas, float zoomRate) {
        // Rebuilt from the points before the base class draws.
        buildPath();
        super.drawTrace(canvas, zoomRate);
    }

    @Override
    public DoodleShapeTrace copy() {
        // The new instance creates its own bounds object. Paint, path and points are copied into
        // its own objects with set, so later edits to either trace do not affect the other.
        DoodleShapeTrace copy = new DoodleShapeTrace(mType);
        copy.mPaint.set(mPaint);
        copy.mPath.set(mPath);
        copy.mPointFirst.set(mPointFirst);
        copy.mPointLast.set(mPointLast);
        copy.degree = degree;
        return copy;
    }
}
