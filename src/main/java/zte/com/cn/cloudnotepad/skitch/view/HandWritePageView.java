/*
 * Shows handwritten characters as flowing lines of scaled bitmaps over ruled lines, with a
 * blinking cursor. The characters live in the HandwriteMeta's word list, which holds the scaled
 * bitmaps and the shared RETURN_CHARACTER and BLANK_CHARACTER markers. The add and undo methods
 * change that list. onDraw, getBitmap and calCursorPosition each walk it with the same wrapping
 * rules. onDraw scrolls so the cursor line stays on screen. A CursorDrawer task toggles the cursor
 * colour between the paint colour and the background colour. initSkitchMeta must run before any
 * method that reads handwriteMeta.
 */
package zte.com.cn.cloudnotepad.skitch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;

import java.util.Iterator;
import java.util.List;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.skitch.iface.IHandWrite;
import zte.com.cn.cloudnotepad.skitch.iface.ISkitchMeta;
import zte.com.cn.cloudnotepad.skitch.iface.SkitchConsts.HandWrite;
import zte.com.cn.cloudnotepad.skitch.meta.HandwriteMeta;
import zte.com.cn.cloudnotepad.skitch.utils.L;

/**
 * 手写笔记所表现的View，用于手写笔记的绘制；<br/>
 * 该View需要借助HandwriteMeta才能工作
 * 
 * 
 */

public class HandWritePageView extends View implements IHandWrite, HandWrite {
	// 屏幕宽度
	private int SCREEN_WIDTH;
	/**
	 * Both sizes are read in init() and again on the first onDraw after each size change; layout
	 * wraps at SCREEN_WIDTH.
	 */
	private int SCREEN_HEIGHT;

	private CursorDrawer cursorDrawer;

	private HandwriteMeta handwriteMeta;
	private Paint paint;

	// 光标的颜色
	private int cursorColor;
	// 显示密度
	private double mDensity;
	private boolean isWriting;
	private boolean firstDraw;

	public HandWritePageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public HandWritePageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HandWritePageView(Context context) {
		this(context, null);
	}

	private void init() {
		SCREEN_WIDTH = this.getWidth();
		SCREEN_HEIGHT = this.getHeight();

		firstDraw = true;
		cursorColor = getResources().getColor(
				R.color.note_doodle_bg_color);
		isWriting = false;

		paint = new Paint();
		// Density plus 0.5; for density 2.0 this is 2.5. Bitmaps are stored at this scale, and
		// getCharWidth/getCharHeight divide by it to get back to layout size.
		mDensity = getResources().getDisplayMetrics().density + 0.5d;
	}

	@Override
	public void addBlank() {
		innerAddCharacter(HandWrite.BLANK_CHARACTER);
	}

	@Override
	public void addCharacter(Bitmap bitmap) {
		// Keeps the aspect ratio at a height of WORD_HEIGHT times mDensity. The integer division
		// happens before the multiply, so a 300x150 bitmap gets a width of 2*WORD_HEIGHT*mDensity,
		// cut to an int.
		int new_w = (int) ((bitmap.getWidth() * WORD_HEIGHT / bitmap
				.getHeight()) * mDensity);
		int new_h = (int) (WORD_HEIGHT * mDensity);
		Bitmap newBitmap = null;
		try {
			newBitmap = Bitmap.createScaledBitmap(bitmap, new_w, new_h, true);
			innerAddCharacter(newBitmap);
		} catch (Throwable e) {
			// 添加的内容无法显示不能影响界面绘制，所以捕获所有异常，包括OOM异常和RuntimeException
			L.e(this, "in addCharacter, createScaledBitmap exception : " + e);
			// If scaling fails, the character is left out and any partly created bitmap is freed.
			if (newBitmap != null) {
				newBitmap.recycle();
			}
		} finally {
			if (bitmap != null && bitmap != newBitmap) { // a bitmap already at size is kept as it is
				bitmap.recycle();
			}
		}
	}

	@Override
	public void addReturn() {
		innerAddCharacter(HandWrite.RETURN_CHARACTER);
	}

	/**
	 * 对SkitchCanvas接口提供的getBitmap()方法进行支持，
	 * 返回一个高度包含当前手写笔记所有内容的Bitmap对象
	 * 
	 * @return 手写部分Bitmap
	 */
	@Override
	public Bitmap getBitmap() {
		Point cursorPoint = calCursorPosition();
		// The height reaches just below the cursor's line: cursor y, plus one word height, the
		// bottom padding, the line stroke and one extra pixel.
		int hight = cursorPoint.y + WORD_HEIGHT + PADDING_BOTTOM + LINE_STROKE
				+ 1;

		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(SCREEN_WIDTH, hight,
					Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(bitmap);
			// A top of 0 renders from the start of the note, with no ruled lines.
			drawHandwrites(0, hight, canvas, false);
		} catch (Throwable e) {
			if (bitmap != null) {
				bitmap.recycle();
			}

			// 保底作用，当内存不足，尝试创建手写图片失败时，
			// 采用View提供的getDrawingCache()方法，生成Bitmap对象
			buildDrawingCache();
			// The fallback gives the view's own drawing cache, which is limited to what the view
			// currently shows.
			bitmap = getDrawingCache();
		}
		return bitmap;
	}

	@Override
	public float getPaintWidth() {
		return handwriteMeta.getPaintWidth();
	}

	@Override
	public void initSkitchMeta(ISkitchMeta meta) {
		// The cast requires a HandwriteMeta; any other ISkitchMeta throws ClassCastException.
		handwriteMeta = (HandwriteMeta) meta;
		handwriteMeta.setPaintColor(Color.BLACK);
	}

	@Override
	public void invalidateCanvas() {
		this.postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Sizes are read here because onSizeChanged sets firstDraw, so the values are updated
		// after each layout change.
		if (firstDraw) {
			SCREEN_WIDTH = this.getWidth();
			SCREEN_HEIGHT = this.getHeight();

			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setDither(true);

			firstDraw = false;
		}

		Point cursorPoint = calCursorPosition();
		int top_y = calScreenTopY(cursorPoint);
		int bottom_y = top_y + SCREEN_HEIGHT;

		drawHandwrites(top_y, bottom_y, canvas);
		paint.setColor(cursorColor);
		// The cursor is a vertical line one word high, moved up by the scroll offset; its colour
		// is whatever drawCursor last set.
		canvas.drawLine(cursorPoint.x, cursorPoint.y - top_y, cursorPoint.x,
				cursorPoint.y + WORD_HEIGHT - top_y, paint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		firstDraw = true;
		invalidate();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility != View.VISIBLE) {
			stopCursorDrawer();
		}
	}

	@Override
	public void setIsWriting(boolean writing) {
		isWriting = writing;
	}

	@Override
	public void setPaintWidth(float width) {
		handwriteMeta.setPaintWidth(width);
	}

	@Override
	public void startCursorDrawer() {
		// Synchronizing on the view keeps concurrent start and stop calls from creating or
		// stopping two drawers at once.
		synchronized (this) {
			if (cursorDrawer == null) {
				cursorDrawer = new CursorDrawer();
			}
			cursorDrawer.startDrawing();
			L.d(this, "cursor drawer started");
		}
	}

	@Override
	public void stopCursorDrawer() {
		synchronized (this) {
			if (cursorDrawer != null) {
				cursorDrawer.stopDrawing();
				// An AsyncTask can run only once, so the reference is dropped and the next start
				// builds a new drawer.
				cursorDrawer = null;
			}
		}
	}

	/**
	 * 清扫当前手写板，用于Handwrite App对"清扫"相关动作的支持
	 */
	@Override
	public void trash() {
		if (null != handwriteMeta) {
			handwriteMeta.trash();
			invalidate();
		}
	}

	@Override
	public void undo() {
		List<Bitmap> list = handwriteMeta.getWordWidthList();
		int count = list.size();
		if (count > 0) {
			Bitmap last_bm = list.remove(count - 1);
			// The markers are shared constants, so only real character bitmaps are recycled.
			if (last_bm != HandWrite.RETURN_CHARACTER
					&& last_bm != HandWrite.BLANK_CHARACTER) {
				last_bm.recycle();
			}
			// After an edit the cursor shows in the paint colour, and delay() holds off the next
			// toggle.
			cursorColor = handwriteMeta.getPaintColor();
			if (cursorDrawer != null) {
				cursorDrawer.delay();
			}
			invalidateCanvas();
		}
	}

	/**
	 * 画光标
	 * 
	 * @param isVisible
	 *            光标是否可见
	 */
	private void drawCursor(boolean isVisible) {
		if (isVisible) {
			cursorColor = handwriteMeta.getPaintColor();
		} else {
			cursorColor = getResources().getColor(
					R.color.note_doodle_bg_color);
		}
		// No redraw is requested while writing is in progress.
		if (!isWriting) {
			postInvalidate();
		}
	}

	/**
	 * 添加字符
	 */
	private void innerAddCharacter(Bitmap bitmap) {
		List<Bitmap> list = handwriteMeta.getWordWidthList();
		list.add(bitmap);
		cursorColor = handwriteMeta.getPaintColor();
		if (cursorDrawer != null) {
			cursorDrawer.delay();
		}
		invalidateCanvas();
	}

	private void drawHandwrites(int top_y, int bottom_y, Canvas canvas) {
		drawHandwrites(top_y, bottom_y, canvas, true);
	}

	/**
	 * 在窗口中绘制手写文字
	 * 
	 * @param top_y
	 *            指定窗口的顶边边缘坐标
	 * @param bottom_y
	 *            制定窗口的底边边缘坐标
	 * @param needLineBg
	 *            是否绘制背景线条
	 */
	private void drawHandwrites(int top_y, int bottom_y, Canvas canvas,
			boolean needLineBg) {
		paint.setColor(Color.BLACK);

		if (needLineBg) {
			drawLines(top_y, bottom_y, canvas);
		}

		// The baseline of the first line; each character is drawn with its bottom on y_loc.
		int y_loc = LINE_HEIGHT - PADDING_BOTTOM;
		int x_loc = SPACING;
		List<Bitmap> list = handwriteMeta.getWordWidthList();
		int count = list.size();
		// A return starts a new line. A character that would pass SCREEN_WIDTH wraps to the start
		// of the next line. Only lines between top_y and bottom_y are drawn, but x_loc and y_loc
		// move forward for every entry.
		for (int i = 0; i < count; i++) {
			Bitmap bitmap = list.get(i);
			if (bitmap == HandWrite.RETURN_CHARACTER) {
				y_loc += LINE_HEIGHT;
				x_loc = SPACING;
				continue;
			}
			int lenth_per = SPACING + getCharWidth(bitmap);
			if ((x_loc + lenth_per) > SCREEN_WIDTH) {
				y_loc += LINE_HEIGHT;
				// In the wrap case the character goes at x = SPACING, and the next one starts at
				// SPACING + lenth_per.
				if (y_loc < top_y) {
					// 不绘制，只推进横坐标
					x_loc = SPACING + lenth_per;
				} else if (y_loc < (top_y + LINE_HEIGHT)) {
					Rect src = new Rect(0, 0, bitmap.getWidth(),
							bitmap.getHeight());
					Rect dst = new Rect(SPACING, y_loc - WORD_HEIGHT - top_y,
							getCharWidth(bitmap) + SPACING, y_loc - top_y);
					canvas.drawBitmap(bitmap, src, dst, paint);

					x_loc = SPACING + lenth_per;
				} else if (y_loc <= bottom_y) {
					Rect src = new Rect(0, 0, bitmap.getWidth(),
							bitmap.getHeight());
					Rect dst = new Rect(SPACING, y_loc - WORD_HEIGHT - top_y,
							lenth_per, y_loc - top_y);
					canvas.drawBitmap(bitmap, src, dst, paint);

					x_loc = SPACING + lenth_per;
				} else {
					// 不做处理，之后的循环会全部跳过
				}
			} else {
				if (y_loc < top_y) {
					// 直接跳过
				} else if (y_loc < (top_y + LINE_HEIGHT)) {
					int top = Math.max(0, y_loc - top_y - getCharHeight(bitmap));
					int bottom = y_loc - top_y;
					int src_top = Math.max(0,
							bitmap.getHeight()
									- (int) (getCharHeight(bitmap) * mDensity));
					int src_bottom = bitmap.getHeight();
					Rect src = new Rect(0, src_top, bitmap.getWidth(),
							src_bottom);
					Rect dst = new Rect(x_loc, top, x_loc
							+ getCharWidth(bitmap), bottom);
					canvas.drawBitmap(bitmap, src, dst, paint);
				} else if (y_loc <= bottom_y) {
					Rect src = new Rect(0, 0, bitmap.getWidth(),
							bitmap.getHeight());
					Rect dst = new Rect(x_loc, y_loc - WORD_HEIGHT - top_y,
							x_loc + getCharWidth(bitmap), y_loc - top_y);
					canvas.drawBitmap(bitmap, src, dst, paint);

				} else {
					// 直接跳过
				}
				// x advances even for characters that are skipped, so wrapping matches the lines
				// that are drawn.
				x_loc += lenth_per;
			}
		}
	}

	/**
	 * 绘制手写背景线条
	 * 
	 * @param canvas
	 * 
	 * @param top_y
	 *            需要绘制线条的上边界，如果是笔记更顶部，为0
	 * @param bottom_y
	 *            需要绘制线条的下边界
	 */
	private void drawLines(int top_y, int bottom_y, Canvas canvas) {
		paint.setColor(LINE_COLOR);
		paint.setStrokeWidth(LINE_STROKE);
		paint.setAntiAlias(true);
		// The first rule falls where the next multiple of LINE_HEIGHT lands on screen; if top_y is
		// 1.5 lines, the first rule is drawn half a line down.
		for (int i = LINE_HEIGHT - (top_y % LINE_HEIGHT); i < bottom_y; i += LINE_HEIGHT) {
			canvas.drawLine(SPACING, i, getWidth() - SPACING, i, paint);
		}

		paint.setColor(Color.BLACK);
	}

	private int getCharHeight(Bitmap bitmap) {
		// Converts the stored pixel size back to layout units.
		return (int) (bitmap.getHeight() / mDensity);
	}

	private int getCharWidth(Bitmap bitmap) {
		return (int) (bitmap.getWidth() / mDensity);
	}

	/**
	 * Follows the same layout as drawHandwrites, starting at (SPACING, PADDING_TOP). x ends just
	 * past the last character; after a wrap, x is that character's width plus two SPACING.
	 */
	private Point calCursorPosition() {
		List<Bitmap> list = handwriteMeta.getWordWidthList();

		Point point = new Point(SPACING, PADDING_TOP);
		Iterator<Bitmap> iter = list.iterator();
		while (iter.hasNext()) {
			Bitmap bitmap = iter.next();
			if (bitmap == HandWrite.RETURN_CHARACTER) {
				point.set(SPACING, point.y + LINE_HEIGHT);
			} else {
				int x = point.x + SPACING + getCharWidth(bitmap);
				if (x > SCREEN_WIDTH) {
					x = SPACING + getCharWidth(bitmap) + SPACING;
					point.set(x, point.y + LINE_HEIGHT);
				} else {
					point.set(x, point.y);
				}
			}
		}
		return point;
	}

	private int calScreenTopY(Point point) {
		// Once the cursor passes this threshold, the top is set so the cursor line is the last of
		// SCREEN_HEIGHT / LINE_HEIGHT lines. On a screen ten lines high, the top sits nine lines
		// above the cursor.
		int max_x = SCREEN_HEIGHT - LINE_HEIGHT - PADDING_BOTTOM - WORD_HEIGHT;
		if (point.y > max_x) {
			return (point.y - (SCREEN_HEIGHT / LINE_HEIGHT - 1) * LINE_HEIGHT);
		}

		return 0;
	}

	/**
	 * 光标绘制器
	 * 
	 */
	class CursorDrawer extends AsyncTask<Void, Boolean, Void> {
		private static final long INTERVAL = 500;
		/**
		 * Both flags are volatile because the UI thread writes them and the background loop reads
		 * them.
		 */
		private volatile boolean delay = false;
		private volatile boolean running = false;

		private CursorDrawer() {
		}

		public void delay() {
			delay = true;
		}

		@Override
		protected Void doInBackground(Void... params) {
			boolean visibility = true;
			// Each toggle publishes, then sets delay, so the next pass sleeps 500 ms. A delay()
			// call made during a sleep adds one more sleep, keeping the current state for about
			// 500 ms longer.
			while (running) {
				if (!delay) {
					this.publishProgress(visibility);
					visibility = visibility ? false : true;
					delay = true;
				} else {
					delay = false;
					try {
						Thread.sleep(INTERVAL);
					} catch (InterruptedException e) {
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Boolean... values) {
			// onProgressUpdate runs on the UI thread, so drawCursor can change the colour and
			// request a redraw.
			drawCursor(values[0]);
		}

		public void startDrawing() {
			if (!running) {
				running = true;
				// Runs on the thread pool so the endless loop does not block tasks on the serial
				// executor.
				this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		public void stopDrawing() {
			if (running) {
				running = false;
				// cancel(true) interrupts the sleep; the exception is ignored, and the loop then
				// sees running as false and ends.
				this.cancel(true);
			}
		}
	}

	@Override
	public int getPaintColor() {
		return handwriteMeta.getPaintColor();
	}

	@Override
	public void setPaintColor(int paintColor) {
		handwriteMeta.setPaintColor(paintColor);
	}

	public boolean isEmpty() {
		if (handwriteMeta != null) {
			return handwriteMeta.isEmpty();
		}
		// With no meta attached, the view reports that it is not empty.
		return false;
	}

}
