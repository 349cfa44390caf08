/*
 * An ImageView that records finger strokes onto an offscreen paper bitmap, sizing each stamped
 * brush dot by pen speed, and hands back the written character cropped to its horizontal extent.
 * Each touch event appends a point and its speed to two parallel lists, and drawBrush smooths the
 * speeds before drawBitmapCanvas stamps tinted dots along the newest segment and widens mLeftX and
 * mRightX. onDraw copies the paper bitmap to the screen. Touch handling relies on init(float, int,
 * int) having created the lists and on setHandWriteCanvas having supplied the width and colour;
 * getCharacter crops, delivers and then clears.
 */
package zte.com.cn.cloudnotepad.skitch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.skitch.iface.IHandWrite;
import zte.com.cn.cloudnotepad.skitch.iface.ITrace;
import zte.com.cn.cloudnotepad.skitch.iface.ITraceManager;
import zte.com.cn.cloudnotepad.skitch.iface.IWrite;
import zte.com.cn.cloudnotepad.skitch.iface.SkitchConsts;
import zte.com.cn.cloudnotepad.skitch.trace.BaseTraceManager;
import zte.com.cn.cloudnotepad.skitch.trace.HandWriteTrace;
import zte.com.cn.cloudnotepad.skitch.utils.L;

public class WriteView extends ImageView implements IWrite, SkitchConsts.HandWrite {
	private Paint mPaint;

	 public ITrace curTrace;

	private ITraceManager traceManager;
	private Bitmap mPaperBitmap;
	private Canvas mPaperCanvas;

	private ArrayList<PointF> mPointList;
	private ArrayList<Float> mSpeedList;
	private Bitmap mDotBitmap;
	private long mBaseTime;
	private IHandWrite mHandWriteCanvas;

	// horizontal bounds of what has been written, used to crop the character
	private int mLeftX, mRightX;

	public WriteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public WriteView(Context context) {
		this(context, null);
	}

	public WriteView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Width and colour are read from mHandWriteCanvas when this is called, so that collaborator
	 * must already be set.
	 */
	protected ITrace createTraceTool() {
		HandWriteTrace lineTrace = new HandWriteTrace();
		lineTrace.setWidth(mHandWriteCanvas.getPaintWidth());
		lineTrace.setColor(mHandWriteCanvas.getPaintColor());
		return lineTrace;
	}

	/**
	 * The monitor's session is ended only if one was started; the freed paper is recreated blank
	 * by onDraw at the view's drawing size.
	 */
	@Override
	public void finishWrite() {
		if (mMonitor.writeStarted())
			mMonitor.finishWrite();
		if (mPaperBitmap != null) {
			mPaperBitmap.recycle();
			mPaperBitmap = null;
		}

	}

	@Override
	public void getCharacter(IGetBitmap listener) {
		// The crop is taken before clearScreen recycles the paper and resets the bounds.
		listener.onBitmapObtained(getResizeBitmap());
		clearScreen();
	}

	/**
	 * Returns a white bitmap that is padding pixels taller, with the source drawn below the band;
	 * for example, 100x80 with padding 20 gives 100x100 whose top 20 rows stay white.
	 */
	private Bitmap getBitmapWithTopPadding(Bitmap resizeBitmap, int padding) {
		Bitmap addPadingBitmap = Bitmap.createBitmap(resizeBitmap.getWidth(), resizeBitmap.getHeight() + padding, Config.ARGB_8888);
		Canvas canvas = new Canvas(addPadingBitmap);
		addPadingBitmap.eraseColor(Color.WHITE);
		canvas.drawBitmap(resizeBitmap, 0, padding, null);
		return addPadingBitmap;
	}

	protected ITraceManager getTraceManager() {
		return traceManager;
	}

	/**
	 * initialize writing-related attributes
	 */
	public void init(float density, int w, int h) {

		// These two lists stay the same length because every touch step appends to both, so
		// drawBrush and drawBitmapCanvas index the speeds by the point count.
		mPointList = new ArrayList<PointF>();
		mSpeedList = new ArrayList<Float>();

		mPaint = new Paint();
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setColor(Color.BLACK);
		mPaint.setAntiAlias(true);

		mPaint.setFilterBitmap(true);
		// Sentinel bounds, so the first stamped dot replaces both values through the min and max
		// checks in drawBitmapCanvas.
		mRightX = 0;
		mLeftX = 100000;
	}

	public void init(Context context) {
		traceManager = new BaseTraceManager();

	}

	@Override
	public void onStartWrite() {

	}

	@Override
	public void onFinishWrite() {

	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;

		float x = event.getX();
		float y = event.getY();

		if (mMonitor != null)
			mMonitor.touch(event.getAction() & MotionEvent.ACTION_MASK);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			// A new stroke starts with speed 0 and a fresh time baseline; the brush is retinted
			// first in case the paint colour changed.
			setBrushStyle();
			mPointList.clear();
			mSpeedList.clear();

			mPointList.add(new PointF(x, y));
			mSpeedList.add(0f);
			mBaseTime = event.getEventTime();

			drawBrush();
			break;
		case MotionEvent.ACTION_UP:

			long timeUp = event.getEventTime();

			// The speed runs from the previous point to this one over the milliseconds since the
			// previous event.
			mSpeedList.add(getSpeed(new PointF(x, y), mPointList.get(mPointList.size() - 1), timeUp - mBaseTime));

			mPointList.add(new PointF(x, y));
			mBaseTime = timeUp;

			drawBrush();
			
			 // The finished stroke's curTrace is handed to the trace manager when the finger
			 // lifts.
			 traceManager.addTrace(curTrace);
			break;
		case MotionEvent.ACTION_MOVE:

			long time = event.getEventTime();

			mSpeedList.add(getSpeed(new PointF(x, y), mPointList.get(mPointList.size() - 1), time - mBaseTime));

			mPointList.add(new PointF(x, y));
			mBaseTime = time;

			drawBrush();

			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		try {
			// The paper is created lazily at the drawing-rect size after finishWrite freed it, or
			// after onSizeChanged failed to allocate it.
			if (mPaperBitmap == null) {
				Rect rect = new Rect();
				getDrawingRect(rect);
				mPaperBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Config.ARGB_8888);
				mPaperCanvas = new Canvas(mPaperBitmap);
				 

			}
			if (canvas != null && mPaperBitmap != null) {
				canvas.drawBitmap(mPaperBitmap, 0, 0, null);
				 

			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	private HandWriteMonitor mMonitor;

	public void setHandWriteCanvas(IHandWrite mCanvas) {
		this.mHandWriteCanvas = mCanvas;
	}
	
	public void setTouchMonitor(HandWriteMonitor monitor) {
		this.mMonitor = monitor;
	}
	
	/**
	 * Requires an existing paper bitmap; it is replaced with a fresh transparent one and the crop
	 * bounds return to their sentinels.
	 */
	public void clearScreen() {
		Rect rect = new Rect();
		getDrawingRect(rect);
		 
		mRightX = 0;
		mLeftX = 100000;

		mPaperBitmap.recycle();
		mPaperBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Config.ARGB_8888);
		mPaperCanvas = new Canvas(mPaperBitmap);
		 

		
		invalidate();
	}

	private float getSpeed(PointF cur_point, PointF last_point, long duration_time) {
		// The division is done in double, so two events with the same timestamp give an infinite
		// or NaN speed rather than an exception.
		double distance = Math.sqrt(Math.pow(last_point.x - cur_point.x, 2) + Math.pow(last_point.y - cur_point.y, 2));
		return (float) (distance / duration_time);
	}

	/**
	 * Once more than three points exist, the middle of the last three speeds is clamped if it
	 * exceeds the sum of its neighbours. For example, speeds 1, 5, 2 turn 5 into 1.5, which
	 * softens the segment drawn next from that point.
	 */
	private void drawBrush() {
		if (mPointList.size() > 3) {
			float last_last_speed = mSpeedList.get(mPointList.size() - 3);
			float last_speed = mSpeedList.get(mPointList.size() - 2);
			float cur_speed = mSpeedList.get(mPointList.size() - 1);
			if (last_speed > (last_last_speed + cur_speed)) {
				last_speed = (float) ((last_last_speed + cur_speed) / 2);
				mSpeedList.set(mPointList.size() - 2, last_speed);
			}
		}
		drawBitmapCanvas();
	}

	private float getPointSize(float speed) {
		float point_size = mHandWriteCanvas.getPaintWidth();

		// Slow strokes reach up to twice the base width, and faster ones fall back to it. With
		// width 6, speed 0.5 gives 8, while speed 1 gives 4, which is raised to 6.
		point_size = 2 * point_size - 8 * speed;
		if (point_size < mHandWriteCanvas.getPaintWidth()) {
			point_size = mHandWriteCanvas.getPaintWidth();
		}

		return point_size;
	}

	private void drawBitmapCanvas() {
		if (mPointList.size() >= 2) {
			PointF P1 = mPointList.get(mPointList.size() - 2);
			PointF P2 = mPointList.get(mPointList.size() - 1);

			float S1 = mSpeedList.get(mPointList.size() - 2);
			float S2 = mSpeedList.get(mPointList.size() - 1);

			float S1_Size = getPointSize(S1);
			float S2_Size = getPointSize(S2);

			double distance = Math.sqrt(Math.pow((P2.x - P1.x), 2) + Math.pow((P2.y - P1.y), 2));
			int half_dis = ((int) distance) / 2;
			// One dot is stamped per two pixels of distance, with the centre and size stepping
			// linearly from P1. With P1 (0,0), P2 (10,0) and sizes 8 and 6, there are 5 steps,
			// x_ration is 2 and size_ration is -0.4. Segments under 2 pixels give half_dis 0, so
			// the loop is skipped.
			float x_ration = (P2.x - P1.x) / half_dis;
			float y_ration = (P2.y - P1.y) / half_dis;

			float size_ration = (S2_Size - S1_Size) / half_dis;

			for (int j = 0; j < half_dis; j++) {
				int left = (int) ((P1.x - S1_Size / 2) + (x_ration - size_ration / 2) * j);
				int top = (int) ((P1.y - S1_Size / 2) + (y_ration - size_ration / 2) * j);
				int right = (int) ((P1.x + S1_Size / 2) + (x_ration + size_ration / 2) * j);
				int bottom = (int) ((P1.y + S1_Size / 2) + (y_ration + size_ration / 2) * j);
				Rect rect = new Rect(left, top, right, bottom);

				// Bounds include each dot's half width, so getResizeBitmap keeps the full stroke
				// edges.
				if (left < mLeftX) {
					mLeftX = left;
				}
				if (right > mRightX) {
					mRightX = right;
				}
				if (mPaperCanvas != null) {
					mPaperCanvas.drawBitmap(mDotBitmap, null, rect, null);
				}

				// Only the dot's rectangle is invalidated, which limits the redraw to that area.
				invalidate(rect);

			}
		}

	}

	/**
	 * Holds the colour the current dot bitmap was tinted with; because it starts black, a black
	 * paint uses the brush resource untinted.
	 */
	private int mOldColor = Color.BLACK;

	private void setBrushStyle() {
		Bitmap srcbitmap = BitmapFactory.decodeResource(getResources(), R.drawable.brush);
		if (mDotBitmap == null) {
			mDotBitmap = srcbitmap;
		}
		if (mOldColor != mHandWriteCanvas.getPaintColor()) {
			mOldColor = mHandWriteCanvas.getPaintColor();
			int pixel;
			Bitmap destbitmap = Bitmap.createBitmap(srcbitmap.getWidth(), srcbitmap.getHeight(), Config.ARGB_8888);
			for (int i = 0; i < srcbitmap.getWidth(); i++) {
				for (int j = 0; j < srcbitmap.getHeight(); j++) {
					pixel = srcbitmap.getPixel(i, j);
					if (pixel != 0) {
						// Every non-transparent pixel becomes the solid paint colour, so the brush
						// shape is kept but partial alpha at its edges is not.
						destbitmap.setPixel(i, j, mHandWriteCanvas.getPaintColor());
					}
				}
			}
			mDotBitmap = destbitmap;

		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// A same-size paper is kept; otherwise it is recycled and reallocated, and on
		// OutOfMemoryError it stays null for onDraw to retry.
		if (mPaperBitmap != null) {
			if (mPaperBitmap.getWidth() == w && mPaperBitmap.getHeight() == h) {
				L.d(this, "in onsizeChanged(), no need to create mBitmap");
				return;
			} else {
				mPaperBitmap.recycle();
				mPaperBitmap = null;
				L.w(this, "in onSizeChanged(), recycle mBitmap");
			}
		}

		try {
			mPaperBitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
			mPaperCanvas = new Canvas(mPaperBitmap);
			 

		} catch (OutOfMemoryError error) {
			L.e(this, "create bitmap of the canvas out of memory");
		}
	}

	private Bitmap getResizeBitmap() {
		// The bounds are clamped to the paper, and a full-height column is cropped; for example,
		// -3 and 120 on a 100-wide paper become 0 to 100. With no stroke since the last reset, the
		// sentinels give a negative width, which Bitmap.createBitmap rejects with an
		// IllegalArgumentException.
		if (mLeftX < 0)
			mLeftX = 0;
		if (mRightX > mPaperBitmap.getWidth())
			mRightX = mPaperBitmap.getWidth();
		Bitmap resizeBitmap = Bitmap.createBitmap(mPaperBitmap, mLeftX, 0, mRightX - mLeftX, mPaperBitmap.getHeight());
		return resizeBitmap;
	}

}
