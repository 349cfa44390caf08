/*
 * Drives a note screen's drawing modes: it switches among text, doodle and handwriting editing,
 * wires up the toolbar buttons and tool panels it finds by id in the host Activity's layout, and
 * reports finished drawings to an OnSkitchListener. The constructor only stores the activity and
 * listener, and onCreate must run next because initView resolves every view field the other
 * methods use. The add and edit entry points set the shared state (edit_mode, mImageOpType,
 * mCurrentView and the working DoodleMeta or HandwriteMeta) that the done handlers and the
 * back-button dialog later read. Finishing, by saving or by giving up, always ends with
 * setEditMode(TEXT_EDIT).
 */
package zte.com.cn.cloudnotepad.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.skitch.iface.IDoodleChangeListener;
import zte.com.cn.cloudnotepad.skitch.meta.DoodleMeta;
import zte.com.cn.cloudnotepad.skitch.meta.HandwriteMeta;
import zte.com.cn.cloudnotepad.skitch.utils.L;
import zte.com.cn.cloudnotepad.skitch.view.AbstractDoodleInputType;
import zte.com.cn.cloudnotepad.skitch.view.AbstractPaintTool;
import zte.com.cn.cloudnotepad.skitch.view.ColorPanel;
import zte.com.cn.cloudnotepad.skitch.view.DoodleEraserTypeView;
import zte.com.cn.cloudnotepad.skitch.view.DoodlePenAndThicknessView;
import zte.com.cn.cloudnotepad.skitch.view.DoodleShapeTypeView;
import zte.com.cn.cloudnotepad.skitch.view.DoodleView;
import zte.com.cn.cloudnotepad.skitch.view.HandWritePageView;
import zte.com.cn.cloudnotepad.skitch.view.HandWriteThicknessView;
import zte.com.cn.cloudnotepad.skitch.view.MyImageView;
import zte.com.cn.cloudnotepad.skitch.view.WriteViewLayout;

public class CreateSkitchInfo {
    // 当前正在编辑的图片是返回MyImageView的类    
	private MyImageView mCurrentView = null;

	private static final String TAG = "CreateSkitchInfo";
	
	/**
	 * Subtracted on both sides of the screen width in initView. With 0 on a 1080 px wide screen,
	 * the editor width is the full 1080.
	 */
	private int SKITCH_MARGIN = 0;

	/**
	 * One of these values is stored in mImageOpType so that the done handlers know whether to call
	 * the add callback or the edit callback. Only ADD and EDIT are assigned in this class.
	 */
	public class ImageOp {
		public final static int ADD = 1;
		public final static int EDIT = 2;
		public final static int DELETE = 3;
	}

	/**
	 * Must run before any other method, because initView looks up every layout and view that the
	 * later calls dereference.
	 */
	protected void onCreate() {
		initView();
	}

	/**
	 * Re-applies the visibility set for the current edit_mode, because setEditMode only refreshes
	 * the views when the mode actually changes.
	 */
	public void onResume() {
		updateViewState();
	}

	/**
	 * Clears any handwriting still held by the page view, then drops the layout references. After
	 * this call no mode change may run, because updateViewState dereferences these layouts.
	 */
	public void onDestroy() {
		if (!mPageView.isEmpty()) {
			mPageView.trash();
		}

		writeViewLayout = null;
		mHandWritePageLayout = null;
		mDoodleLayout = null;

	}

	/**
	 * Caps the height used by setDoodleLayoutParams when editing an existing image. initView
	 * resets it to the screen height, so it only sticks when called after onCreate.
	 */
	public void setMaxViewHeight(int h) {
		mDoodleViewHeight = h;
	}

	/**
	 * Reads the metrics captured in initView, so it is valid only after onCreate.
	 */
	public int getDefaultMaxViewHeight() {
		return mDisplayMetrics.heightPixels;
	}

	// 获取工具栏高度
	public int getToolBarHeight() {
		// The dimension is converted to pixels, and the cast drops any fractional part.
		return (int) (mActivity.getResources().getDimension(R.dimen.footer_height));
	}

	/**
	 * Stores references only; no view is looked up until onCreate.
	 */
	public CreateSkitchInfo(Activity activity, OnSkitchListener l) {
		mActivity = activity;
		mOnSkitchListener = l;
	}

	/**
	 * Starts in TEXT_EDIT, so the first setEditMode(TEXT_EDIT) is a no-op and the views keep their
	 * layout state until onResume or a mode change.
	 */
	private int edit_mode = TEXT_EDIT;
	private DoodleView mDoodleView;
	private DoodlePenAndThicknessView mPenThicknessView;
	private LinearLayout mCreateNewNoteLayout;
	/**
	 * Made visible in both drawing modes and invisible in text mode.
	 */
	private View mBlockEventView;

	private LinearLayout mDoodleLayout;
	private LinearLayout mHandWriteOuterLayout;
	private LinearLayout mHandWritePageLayout;

	private HandWritePageView mPageView;

	/**
	 * The working meta handed to DoodleView. For edits it is built from the image's meta with
	 * copy(), and only the done handler writes it back to the view.
	 */
	private DoodleMeta mDoodleMeta;
	/**
	 * Holds ImageOp.ADD or ImageOp.EDIT for the session in progress, and selects which listener
	 * callback the done handlers fire.
	 */
	private int mImageOpType;

	private HandwriteMeta mHandwriteMeta;

	private DisplayMetrics mDisplayMetrics;
	private Activity mActivity;
	// 当前设置的最大范围，默认为全屏
	private int mDoodleViewHeight;
	/**
	 * Screen width minus twice SKITCH_MARGIN, computed once in initView.
	 */
	private int mDoodleViewWidth;

	/**
	 * These stay null until initDoodle runs. Until then updateUndoRedoViewVisibility only logs for
	 * them, which happens when editNormalImage is called before any addDoodle.
	 */
	private View mUndo;
	private View mRedo;
	private View mPenTypeView;

	private void setActionBarButtonState(boolean enable) {
	}

	/**
	 * Maps edit_mode to visibility. Text mode hides every drawing layer and re-enables the note
	 * layout. Doodle mode shows only the doodle layout. Handwriting mode shows its outer layout
	 * and writeViewLayout and starts the cursor. Both drawing modes hide the soft keyboard, and an
	 * unknown mode changes nothing.
	 */
	private void updateViewState() {

		switch (edit_mode) {
		case TEXT_EDIT:

			// action bar
			setActionBarButtonState(true);
			mCreateNewNoteLayout.setEnabled(true);
			mBlockEventView.setVisibility(View.INVISIBLE);
			mDoodleLayout.setVisibility(View.INVISIBLE);
			mHandWriteOuterLayout.setVisibility(View.INVISIBLE);
			writeViewLayout.setVisibility(View.INVISIBLE);

			break;
		case DOODLE_EDIT:
			// action bar
			setActionBarButtonState(false);
			mCreateNewNoteLayout.setEnabled(false);
			mBlockEventView.setVisibility(View.VISIBLE);
			mDoodleLayout.setVisibility(View.VISIBLE);
			mHandWriteOuterLayout.setVisibility(View.INVISIBLE);
			// 隐藏输入法
			writeViewLayout.setVisibility(View.INVISIBLE);
			mActivity.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

			break;
		case HANDWRITE_EDIT:
			// action bar
			setActionBarButtonState(false);
			mCreateNewNoteLayout.setEnabled(false);
			mBlockEventView.setVisibility(View.VISIBLE);
			mDoodleLayout.setVisibility(View.INVISIBLE);
			mHandWriteOuterLayout.setVisibility(View.VISIBLE);
			writeViewLayout.setVisibility(View.VISIBLE);
			// Paired with stopCursorDrawer, which both branches of onHandwriteDone call after
			// returning to text mode.
			mPageView.startCursorDrawer();

			// 隐藏输入法
			mActivity.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			break;
		default:
			break;
		}
	}

	/**
	 * Restores the edited image when the user gives up: its background bounds are reset to the
	 * image size (getBitmapFromDrawable changed them to intrinsic size), the view is shown, and
	 * the reference is cleared, so a second call does nothing.
	 */
	public void displayCurrentView() {

		if (mCurrentView != null) {
			int width = mCurrentView.getImageWidth();
			int height = mCurrentView.getImageHeight();
			mCurrentView.getBackground().setBounds(0, 0, width, height);
			mCurrentView.setVisibility(View.VISIBLE);

			mCurrentView = null;
		}

	}

	/**
	 * Ends a doodle session. It reports the result to the listener (null for an empty new doodle,
	 * otherwise the DoodleView bitmap), resets the canvas and returns to text mode. Nothing
	 * happens if no listener was given.
	 */
	public void onDoodleDone() {
		if (mOnSkitchListener != null) {

			// An empty new doodle is reported as (null, null) and no bitmap is produced. An empty
			// doodle while editing still takes the bitmap path.
			if (mImageOpType == ImageOp.ADD && mDoodleView.isEmpty()) {
				mOnSkitchListener.onAddDoodleDone(null, null);

				// 退出涂鸦界面
				mDoodleView.onDoodleDone();
				setEditMode(TEXT_EDIT);
			} else {
				// Declared outside the try so that the catch can recycle a bitmap that was already
				// created when the callback fails.
				Bitmap bitmap = null;

				try {
					bitmap = mDoodleView.getBitmap();

					// 退出涂鸦界面
					if (mImageOpType == ImageOp.ADD) {
						mOnSkitchListener.onAddDoodleDone(mDoodleMeta, bitmap);
					} else if (mImageOpType == ImageOp.EDIT) {
						// The copied meta is stored on the view before the callback, so the
						// listener reads the updated meta from it.
						mCurrentView.setContentMeta(mDoodleMeta);
						mOnSkitchListener.onEditDoodleDone(mCurrentView, bitmap);
					}
					// 界面重置
					mDoodleView.onDoodleDone();

				} catch (Throwable tr) {
					// On failure the canvas reset is skipped, but the bitmap is recycled and the
					// mode still returns to text below.
					L.e(this, "in onDoodleDone(), exception : " + tr);

					if (bitmap != null) {
						bitmap.recycle();
					}
				}
				// Runs after both success and failure, so the editor always closes.
				setEditMode(TEXT_EDIT);
			}
		}

	}

	// 手写板完成，回调拼合后的手写图片
	public void onHandwriteDone() {

		if (mOnSkitchListener != null) {
			// Same rule as for doodles: an empty new page reports (null, null), and no bitmap is
			// built.
			if (mImageOpType == ImageOp.ADD && mPageView.isEmpty()) {
				mOnSkitchListener.onAddHandwriteDone(null, null);

				setEditMode(TEXT_EDIT);
				mPageView.stopCursorDrawer();
			} else {
				Bitmap bitmap = null;
				try {

					// With both drawables null, the result is just the page bitmap redrawn into a
					// new bitmap of the same size.
					bitmap = generateHandwrite(null, null);
					
					if (mImageOpType == ImageOp.ADD) {
						mOnSkitchListener.onAddHandwriteDone(mHandwriteMeta.copy(),
								bitmap);
					} else if (mImageOpType == ImageOp.EDIT) {
						mCurrentView.setContentMeta(mHandwriteMeta.copy());
						mOnSkitchListener
								.onEditHandwriteDone(mCurrentView, bitmap);
					}
					// The page is cleared only after the callback has its bitmap, so the next add
					// or edit starts from an empty page.
					if (!mPageView.isEmpty()) {
						mPageView.trash();// 为了清空PageView中的数据
					}
					if ( writeViewLayout != null ){
						writeViewLayout.onHandwriteDone();
					}

				} catch (Throwable e) {

					// Failures here are not logged; the bitmap is recycled and the session still
					// ends below.
					if (bitmap != null) {
						bitmap.recycle();
					}
				}

				// Runs on both success and failure, and pairs with startCursorDrawer in
				// updateViewState.
				setEditMode(TEXT_EDIT);
				mPageView.stopCursorDrawer();
			}
		}
	}

	/**
	 * Sizes the DoodleView to the smaller of the image size and the current caps, on each axis
	 * separately, centered both ways. For example, an 800x2500 image with caps of 1080x1920 gives
	 * 800x1920. The view must be a MyImageView, or the casts throw.
	 */
	private void setDoodleLayoutParams(View view) {

		int params_height = mDoodleViewHeight;
		int params_width = mDoodleViewWidth;

		if (((MyImageView) view).getImageHeight() < mDoodleViewHeight) {
			params_height = ((MyImageView) view).getImageHeight();
		}
		if (((MyImageView) view).getImageWidth() < mDoodleViewWidth) {
			params_width = ((MyImageView) view).getImageWidth();
		}

		L.d(this, "set doodle width = " + params_width + ", height = "
				+ params_height);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				params_width, params_height);
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		mDoodleView.setLayoutParams(params);
	}

	/**
	 * Starts doodling over an existing image. An image with no content meta gets a fresh
	 * DoodleMeta; otherwise a copy of its DoodleMeta is used. In both cases the image's current
	 * size and background become the doodle's area and backdrop.
	 */
	public void editNormalImage(MyImageView view) {
		setEditMode(DOODLE_EDIT);

		setDoodleLayoutParams(view);

		// A non-null meta must be a DoodleMeta, or the cast below throws.
		if ( view.getContentMeta() == null ){
			// 创建新图片和原来的区别
			mDoodleMeta = new DoodleMeta();
			mDoodleView.initSkitchMeta(mDoodleMeta);
		}
		else
		{
		mDoodleMeta = ((DoodleMeta) view.getContentMeta()).copy();
		mDoodleView.initSkitchMeta(mDoodleMeta);
		}
		mDoodleView.setDoodleChangeListener(mDoodleChangeListener);
		updateUndoRedoViewState();
		mImageOpType = ImageOp.EDIT;

		// 设置背景
		mDoodleMeta.setDoodleRect(new Rect(0, 0, view.getImageWidth(), view
				.getImageHeight()));
		// The drawable is rendered at its intrinsic size, which also changes its bounds.
		// displayCurrentView later restores them to the image size.
		mDoodleMeta.setDoodleBackground(getBitmapFromDrawable(view
				.getBackground()));
		mCurrentView = view;
	}

	/**
	 * Draws the drawable into a new ARGB_8888 bitmap of its intrinsic size. A drawable without an
	 * intrinsic size reports -1, so createBitmap throws; the error is logged and null is returned.
	 * A bitmap created before a later failure is recycled first.
	 */
	private Bitmap getBitmapFromDrawable(Drawable drawable) {

		int bitmapW = drawable.getIntrinsicWidth();
		int bitmapH = drawable.getIntrinsicHeight();

		Bitmap bitmap = null;
		try {

			bitmap = Bitmap.createBitmap(bitmapW, bitmapH,
					Bitmap.Config.ARGB_8888); // 自己新建Bitmap图片
			Canvas canvas = new Canvas(bitmap);// 创建画布
			drawable.setBounds(0, 0, bitmapW, bitmapH); // 设置边界
			drawable.draw(canvas); // 在画布上绘制图片

		} catch (Throwable tr) {

			L.e(this, "getBitmapFromDrawable() exception : " + tr);

			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}
		return bitmap;
	}

	/**
	 * Like editNormalImage, but the view must already carry a DoodleMeta (no null check), and the
	 * doodle rect and background are left as the copied meta has them.
	 */
	public void editDoodleImage(MyImageView view) {
		setEditMode(DOODLE_EDIT);

		setDoodleLayoutParams(view);
		mDoodleMeta = ((DoodleMeta) view.getContentMeta()).copy();
		mDoodleView.initSkitchMeta(mDoodleMeta);
		mDoodleView.setDoodleChangeListener(mDoodleChangeListener);
		updateUndoRedoViewState();
		mImageOpType = ImageOp.EDIT;
		mCurrentView = view;

	}

	/**
	 * initHandWrite first resets the page and panels with a fresh meta, which is then replaced by
	 * a copy of the image's HandwriteMeta. The handwriting area uses the same full-width layout as
	 * a new page.
	 */
	public void editHandwriteImage(MyImageView view) {
		initHandWrite();
		setEditMode(HANDWRITE_EDIT);

		mHandWritePageLayout.setLayoutParams(getProperLayoutParams());
		mHandWritePageLayout.setBackgroundColor(mActivity.getResources()
				.getColor(R.color.note_doodle_bg_color));

		mHandwriteMeta = ((HandwriteMeta) view.getContentMeta()).copy();
		mPageView.initSkitchMeta(mHandwriteMeta);
		mImageOpType = ImageOp.EDIT;
		mCurrentView = view;

	}

	/**
	 * Created in initView. onDestroy sets it to null, which is why onHandwriteDone checks it
	 * before use.
	 */
	private WriteViewLayout writeViewLayout = null;

	/**
	 * Resolves every shared view from the activity layout and captures the display metrics. Both
	 * drawing surfaces get a touch listener that first closes any open tool panel.
	 */
	private void initView() {
		mCreateNewNoteLayout = (LinearLayout) mActivity
				.findViewById(R.id.create_new_note_layout);
		mBlockEventView = mActivity.findViewById(R.id.new_note_block_view);
		mDoodleLayout = (LinearLayout) mActivity
				.findViewById(R.id.new_note_doodle_layout);
		mDoodleView = (DoodleView) mActivity
				.findViewById(R.id.new_note_canvas);

		mDoodleView.setOnTouchListener(new View.OnTouchListener() 
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
                // Returning false leaves the touch unconsumed, so the DoodleView still receives it
                // and draws.
                hideTopViewWhenBackPressed();
                return false;
            }
        });
		
		mDoodleMeta = new DoodleMeta();

		if (mDoodleView != null) {
			mDoodleView.initSkitchMeta(mDoodleMeta);
		}

		mHandWriteOuterLayout = (LinearLayout) mActivity
				.findViewById(R.id.new_note_hw_outer_layout);
		mHandWritePageLayout = (LinearLayout) mActivity
				.findViewById(R.id.new_note_hw_layout);
		mPageView = (HandWritePageView) mActivity
				.findViewById(R.id.new_note_pageview);

		mDisplayMetrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay()
				.getMetrics(mDisplayMetrics);

		// 设置默认编辑区高
		mDoodleViewHeight = getDefaultMaxViewHeight();
		// For example, 1080 px - 2 * 0 = 1080 px. The height cap is the full screen height.
		mDoodleViewWidth = mDisplayMetrics.widthPixels - 2 * SKITCH_MARGIN;
      // The layout's mWriteView gets the same panel-closing, non-consuming touch listener as the
      // doodle canvas.
      writeViewLayout = (WriteViewLayout)mActivity.findViewById(R.id.new_note_wv_layout);
		((View)writeViewLayout.mWriteView).setOnTouchListener(new View.OnTouchListener() 
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
                hideTopViewWhenBackPressed();
                return false;
            }
        });
	}

	/**
	 * initDoodle runs on every add, so the panels and button listeners are re-bound each time. The
	 * canvas uses the full editor width and the parent's height, anchored at the bottom, and
	 * starts with a fresh DoodleMeta.
	 */
	public void addDoodle() {

		initDoodle();
		setEditMode(DOODLE_EDIT);
		mDoodleView.setLayoutParams(getProperLayoutParams());
		mDoodleMeta = new DoodleMeta();
		mDoodleView.initSkitchMeta(mDoodleMeta);
		mDoodleView.setDoodleChangeListener(mDoodleChangeListener);
		updateUndoRedoViewState();
		mImageOpType = ImageOp.ADD;
	}

	/**
	 * Same sequence as editHandwriteImage but keeps the fresh meta, so the session is recorded as
	 * ADD.
	 */
	public void addHandWrite() {
		initHandWrite();
		setEditMode(HANDWRITE_EDIT);

		mHandWritePageLayout.setLayoutParams(getProperLayoutParams());
		mHandWritePageLayout.setBackgroundColor(mActivity.getResources()
				.getColor(R.color.note_doodle_bg_color));

		mHandwriteMeta = new HandwriteMeta();
		mPageView.initSkitchMeta(mHandwriteMeta);
		mImageOpType = ImageOp.ADD;
	}

	/**
	 * The class compares these constants directly. getViewIdByPaintTool maps ColorBox and
	 * SliderView to 0, because only the pen, eraser and shape tools have selectable toolbar
	 * buttons.
	 */
	public enum PaintTool {

		ColorBox(0), SliderView(1), PenType(2), ShapeType(3), Eraser(4);
		private final int value;

		private PaintTool(int value) {
			this.value = value;
		}

		public final int getValue() {
			return value;
		}
	}

	/**
	 * Called by the shape panel with the chosen input type. It marks the shape button selected and
	 * swaps its icon to that shape.
	 */
	private AbstractDoodleInputType.OnClickInputTypeToolListener mOnClickInputTypeToolListener = new AbstractDoodleInputType.OnClickInputTypeToolListener() {

		@Override
		public void onClickInputTool(int inputType) {
			setViewSelectedStateByType(inputType, true);

		}
	};

	/**
	 * Click handler for the pen, eraser and shape toolbar layouts. Tapping the active tool toggles
	 * its panel. Tapping another tool moves the highlight and switches the input type without
	 * opening a panel. For example, with PEN active, tapping the eraser unselects the pen icon,
	 * selects the eraser and sets the ERASER input type.
	 */
	private View.OnClickListener mInputToolsOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 更换背景
			v = ((LinearLayout) v).getChildAt(0);

			int oldInputType = mDoodleView.getInputType();
			PaintTool oldPaintTool = getPaintToolByInputType(oldInputType);
			PaintTool curPaintTool = getCurrentPaintToolByViewId(v.getId());

			// 设置背景颜色
			if (oldPaintTool == curPaintTool) {

				showPaintToolView(oldPaintTool);
			} else {

				int oldViewId = getViewIdByPaintTool(oldPaintTool);
				ImageView oldView = (ImageView) mActivity
						.findViewById(oldViewId);
				int newInputType = getInputTypeByPaintTool(curPaintTool);

				setViewSelectedState(oldView, oldInputType, false);
				setViewSelectedState((ImageView) (v), newInputType, true);

				setInputTypeByPaintTool(curPaintTool);

			}
		}

	};

	/**
	 * Resets handwriting to a fresh meta and sizes writeViewLayout to the screen's density and
	 * pixels. It binds the thickness and colour panels to the page view, hidden, and sets up the
	 * button listeners. Running out of memory shows a toast and finishes the activity.
	 */
	private void initHandWrite() {
		try {
			mHandwriteMeta = new HandwriteMeta();
			mPageView.initSkitchMeta(mHandwriteMeta);

			DisplayMetrics displayMetrics = new DisplayMetrics();
			mActivity.getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);
			writeViewLayout
					.init(displayMetrics.density, displayMetrics.widthPixels,
							displayMetrics.heightPixels);
			writeViewLayout.setHandWriteCanvas(mPageView);

			HandWriteThicknessView thicknessView = (HandWriteThicknessView) mActivity
					.findViewById(R.id.new_note_handwrite_paint_slider);
			thicknessView.setNeedUpdateView(mActivity
					.findViewById(R.id.handwrite_paint));
			thicknessView.setSkitchCanvas(mPageView);
			thicknessView.setVisibility(View.INVISIBLE);

			ColorPanel colorBoxView = (ColorPanel) mActivity
					.findViewById(R.id.new_note_handwrite_colorbox);
			colorBoxView.setNeedUpdateView(mActivity
					.findViewById(R.id.handwrite_colorbox));
			colorBoxView.setSkitchCanvas(mPageView);
			colorBoxView.setVisibility(View.INVISIBLE);

			// 画笔按钮，点击后显示 笔宽滑块条
			initHandWriteViewListener();

		} catch (OutOfMemoryError e) {
			Toast.makeText(mActivity, R.string.out_of_memory_tip,
					Toast.LENGTH_LONG).show();
			mActivity.finish();
		}
	}

	/**
	 * Delete undoes the last handwriting step on the page view, blank and return insert a space
	 * and a line break, and the paint and colour buttons toggle their panels.
	 */
	private void initHandWriteViewListener() {

		View deleteView = mActivity.findViewById(R.id.handwrite_delete);
		deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				mPageView.undo();
			}
		});

		View blankView = mActivity.findViewById(R.id.handwrite_blank);
		blankView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mPageView.addBlank();
			}
		});

		View returnView = mActivity.findViewById(R.id.handwrite_return);
		returnView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mPageView.addReturn();
			}
		});

		View paintView = mActivity.findViewById(R.id.handwrite_paint);
		paintView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showSliderOrColorView(true);

			}
		});

		View colorBoxBtn = mActivity.findViewById(R.id.handwrite_colorbox);
		colorBoxBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showSliderOrColorView(false);
			}
		});

	}

	/**
	 * Toggles between the two handwriting panels. For example, with the slider open, tapping paint
	 * only closes it, while tapping colour closes the slider and opens the colour panel. With
	 * neither open, the requested one is shown.
	 */
	private void showSliderOrColorView(boolean isSliderViewShow) {
		ColorPanel colorBoxView = (ColorPanel) mActivity
				.findViewById(R.id.new_note_handwrite_colorbox);
		HandWriteThicknessView thicknessView = (HandWriteThicknessView) mActivity
				.findViewById(R.id.new_note_handwrite_paint_slider);

		boolean isViewVisible = false;

		if (thicknessView.getVisibility() == View.VISIBLE) {
			thicknessView.dismiss();
			if (isSliderViewShow) {
				isViewVisible = true;
			}
		}

		if (colorBoxView.getVisibility() == View.VISIBLE) {
			colorBoxView.dismiss();
			if (!isSliderViewShow) {
				isViewVisible = true;
			}
		}

		if (!isViewVisible) {
			if (isSliderViewShow) {
				thicknessView.show();
			} else {
				colorBoxView.show();
			}
		}
	}

	/**
	 * Binds the four doodle panels to the DoodleView and to the toolbar view each one refreshes,
	 * then hides them with GONE. Only the shape panel reports choices back through
	 * mOnClickInputTypeToolListener.
	 */
	public void initDoodle() {

		ColorPanel colorBoxView = (ColorPanel) mActivity
				.findViewById(R.id.new_note_doodle_colorbox);
		colorBoxView.setSkitchCanvas(mDoodleView);
		colorBoxView.setNeedUpdateView(mActivity
				.findViewById(R.id.doodle_color));
		colorBoxView.setVisibility(View.GONE);

		DoodlePenAndThicknessView penTypeView = (DoodlePenAndThicknessView) mActivity
				.findViewById(R.id.new_note_doodle_pen_type);
		penTypeView.setSkitchCanvas(mDoodleView);
		penTypeView.setNeedUpdateView(mActivity
				.findViewById(R.id.doodle_pen_type_layout));
		penTypeView.setVisibility(View.GONE);

		DoodleShapeTypeView shapeTypeView = (DoodleShapeTypeView) mActivity
				.findViewById(R.id.new_note_doodle_shape_type);
		shapeTypeView.setSkitchCanvas(mDoodleView);
		shapeTypeView.setNeedUpdateView(mActivity
				.findViewById(R.id.doodle_shape_layout));
		shapeTypeView.setVisibility(View.GONE);
		shapeTypeView
				.setOnClickInputTypeToolListener(mOnClickInputTypeToolListener);

		DoodleEraserTypeView eraserTypeView = (DoodleEraserTypeView) mActivity
				.findViewById(R.id.new_note_doodle_eraser_type);
		eraserTypeView.setSkitchCanvas(mDoodleView);
		eraserTypeView.setNeedUpdateView(mActivity
				.findViewById(R.id.doodle_eraser_layout));
		eraserTypeView.setVisibility(View.GONE);

		initDoodleViewListener();
		initDoodleUndoRedoViewListener();

	}
	
	/**
	 * These views are kept in fields so that updateUndoRedoViewState can enable or disable them.
	 * The button states themselves change through mDoodleChangeListener, not here.
	 */
	private void initDoodleUndoRedoViewListener() {
		mUndo = mActivity.findViewById(R.id.doodle_undo);
		mUndo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDoodleView.undo();
			}
		});
		
		mRedo = mActivity.findViewById(R.id.doodle_redo);
		mRedo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDoodleView.redo();
			}
		});
	}
	
	/**
	 * Installed on the DoodleView by each add or edit entry point, so the undo and redo buttons
	 * follow every change to the canvas.
	 */
	private final IDoodleChangeListener mDoodleChangeListener = new IDoodleChangeListener(){

		@Override
		public void onChange() {
			updateUndoRedoViewState();
		}
		
	};

	/**
	 * Enables each button only when its stack is non-empty. For example, 3 undo steps and 0 redo
	 * steps enable undo and disable redo.
	 */
	private void updateUndoRedoViewState() {
		L.d(this, "updateUndoRedoViewState");
		updateUndoRedoViewVisibility(mUndo, mDoodleView.getUndoCount());
		updateUndoRedoViewVisibility(mRedo, mDoodleView.getRedoCount());
	}
	
	/**
	 * A null view is logged and skipped. Otherwise setEnabled is called only when the state
	 * actually differs.
	 */
	private void updateUndoRedoViewVisibility(View view, int count){		
		if (view == null){
			Log.e(TAG, "***updateUndoRedoViewVisibility*** view is null");
		}
		else{
			if (count == 0){
				if (view.isEnabled()){
					view.setEnabled(false);
				}
			}
			else{
				if (!view.isEnabled()){
					view.setEnabled(true);
				}
			}
		}		
	}

	/**
	 * The pen, eraser and shape layouts share one handler. The colour button only toggles the
	 * colour panel and never changes the input type.
	 */
	private void initDoodleViewListener() {

		mPenTypeView = mActivity.findViewById(R.id.doodle_pen_type_layout);
		mPenTypeView.setOnClickListener(mInputToolsOnClickListener);

		View eraserView = mActivity.findViewById(R.id.doodle_eraser_layout);
		eraserView.setOnClickListener(mInputToolsOnClickListener);

		View shapeView = mActivity.findViewById(R.id.doodle_shape_layout);
		shapeView.setOnClickListener(mInputToolsOnClickListener);

		View colorView = mActivity.findViewById(R.id.doodle_color);
		colorView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showPaintToolView(PaintTool.ColorBox);
			}
		});

		// Highlights the toolbar button that matches DoodleView's current input type, so the
		// selection survives a new session.
		initViewSelectedStateByCurrType();  //  初始化绘制笔形
	}

	private void setViewSelectedStateByType(int inputType, boolean hasSelect) {
		PaintTool oldPaintTool = getPaintToolByInputType(inputType);
		int oldViewId = getViewIdByPaintTool(oldPaintTool);

		ImageView oldView = (ImageView) mActivity.findViewById(oldViewId);
		setViewSelectedState(oldView, inputType, hasSelect);
	}

	/**
	 * Same lookup as setViewSelectedStateByType, but driven by the canvas's current input type and
	 * always selecting.
	 */
	private void initViewSelectedStateByCurrType() {
		PaintTool oldPaintTool = getPaintToolByInputType(mDoodleView
				.getInputType());
		int oldViewId = getViewIdByPaintTool(oldPaintTool);

		ImageView oldView = (ImageView) mActivity.findViewById(oldViewId);
		setViewSelectedState(oldView, mDoodleView.getInputType(), true);

	}

	private void setInputTypeByPaintTool(PaintTool curPaintTool) {
		int newInputType = getInputTypeByPaintTool(curPaintTool);
		mDoodleView.setInputType(newInputType);
	}

	/**
	 * Pen returns the pen panel's last pen type, eraser returns ERASER, and shape returns the
	 * shape panel's static last shape type. ColorBox, SliderView or null keep the current input
	 * type.
	 */
	private int getInputTypeByPaintTool(PaintTool curPaintTool) {
		DoodlePenAndThicknessView penTypeView = (DoodlePenAndThicknessView) mActivity
				.findViewById(R.id.new_note_doodle_pen_type);

		int newInputType = mDoodleView.getInputType();
		if (curPaintTool == PaintTool.PenType) {
			newInputType = penTypeView.lastPenType;
		} else if (curPaintTool == PaintTool.Eraser) {
			newInputType = DoodleView.InputType.ERASER.getValue();
		} else if (curPaintTool == PaintTool.ShapeType) {
			newInputType = DoodleShapeTypeView.lastShapeType;
		}

		return newInputType;
	}

	/**
	 * Only the shape button changes its icon, to the one for the given shape; every button gets
	 * the selected background, or none when hasSelect is false.
	 */
	private void setViewSelectedState(ImageView oldView, int inputType,
			boolean hasSelect) {
		switch (oldView.getId()) {
		case R.id.doodle_shape: {
			int drawableId = 0;
			if (inputType == DoodleView.InputType.ELLIPSE.getValue()) {
				drawableId = R.drawable.ic_ab_shape_circular;
			} else if (inputType == DoodleView.InputType.RECT.getValue()) {
				drawableId = R.drawable.ic_ab_shape_square;
			} else if (inputType == DoodleView.InputType.TRIANGLE.getValue()) {
				drawableId = R.drawable.ic_ab_shape_triangle;
			} else if (inputType == DoodleView.InputType.STAR.getValue()) {
				drawableId = R.drawable.ic_ab_shape_star;
			} else if (inputType == DoodleView.InputType.LINE.getValue()) {
				drawableId = R.drawable.ic_ab_shape_straight_line;
			} else if (inputType == DoodleView.InputType.ARROW.getValue()) {
				drawableId = R.drawable.ic_ab_shape_arrow;
			}
			oldView.setImageResource(drawableId);
		}
			break;

		default:
			break;
		}

		if (hasSelect) {
			oldView.setBackgroundResource(R.drawable.ic_selected);

		} else {
			// Resource id 0 removes the background, which is how the highlight is cleared.
			oldView.setBackgroundResource(0);
		}
	}

	// 根据绘图工具获得对应的视图id
	private int getViewIdByPaintTool(PaintTool paintTool) {
		// ColorBox, SliderView and null return 0.
		int viewId = 0;
		if (paintTool == PaintTool.PenType) {
			viewId = R.id.doodle_pen_type;
		} else if (paintTool == PaintTool.Eraser) {
			viewId = R.id.doodle_eraser;
		} else if (paintTool == PaintTool.ShapeType) {
			viewId = R.id.doodle_shape;
		}
		return viewId;
	}

	// 根据 viewId 获得绘图工具
	private PaintTool getCurrentPaintToolByViewId(int viewId) {
		// Any other id yields null.
		PaintTool curPaintTool = null;
		switch (viewId) {
		case R.id.doodle_pen_type:
			curPaintTool = PaintTool.PenType;
			break;
		case R.id.doodle_eraser:
			curPaintTool = PaintTool.Eraser;
			break;
		case R.id.doodle_shape:
			curPaintTool = PaintTool.ShapeType;
			break;
		default:
			break;
		}
		return curPaintTool;
	}

	/**
	 * Works on value ranges, so it assumes PEN..MARKER and ELLIPSE..ARROW are contiguous in
	 * DoodleView.InputType. A value outside every range yields null.
	 */
	private PaintTool getPaintToolByInputType(int inputType) {

		PaintTool curPaintTool = null;
		if (inputType >= DoodleView.InputType.PEN.getValue()
				&& inputType <= DoodleView.InputType.MARKER.getValue()) {
			curPaintTool = PaintTool.PenType;
		} else if (inputType == DoodleView.InputType.ERASER.getValue()) {
			curPaintTool = PaintTool.Eraser;
		} else if (inputType >= DoodleView.InputType.ELLIPSE.getValue()
				&& inputType <= DoodleView.InputType.ARROW.getValue()) {
			curPaintTool = PaintTool.ShapeType;
		}

		return curPaintTool;
	}

	// 显示或隐藏绘图工具对应的面板
	private void showPaintToolView(PaintTool paintTool) {
		ColorPanel colorBoxView = (ColorPanel) mActivity
				.findViewById(R.id.new_note_doodle_colorbox);
		DoodlePenAndThicknessView penTypeView = (DoodlePenAndThicknessView) mActivity
				.findViewById(R.id.new_note_doodle_pen_type);
		DoodleShapeTypeView shapeTypeView = (DoodleShapeTypeView) mActivity
				.findViewById(R.id.new_note_doodle_shape_type);
		DoodleEraserTypeView eraserTypeView = (DoodleEraserTypeView) mActivity
				.findViewById(R.id.new_note_doodle_eraser_type);

		boolean isViewVisibleBefore = false;

		if (colorBoxView.getVisibility() == View.VISIBLE) {
			colorBoxView.dismiss();
			if (paintTool == PaintTool.ColorBox) {
				isViewVisibleBefore = true;
			}
		}

		if (penTypeView.getVisibility() == View.VISIBLE) {
			penTypeView.dismiss();
			if (paintTool == PaintTool.PenType) {
				isViewVisibleBefore = true;
			}
		}

		if (shapeTypeView.getVisibility() == View.VISIBLE) {
			shapeTypeView.dismiss();
			if (paintTool == PaintTool.ShapeType) {
				isViewVisibleBefore = true;
			}
		}

		if (eraserTypeView.getVisibility() == View.VISIBLE) {
			eraserTypeView.dismiss();
			if (paintTool == PaintTool.Eraser) {
				isViewVisibleBefore = true;
			}
		}

		// 如果是没有被显示的，则直接显示
		if (!isViewVisibleBefore) {
			if (paintTool == PaintTool.ColorBox) {
				colorBoxView.show();
			} else if (paintTool == PaintTool.PenType) {
				penTypeView.show();
			} else if (paintTool == PaintTool.ShapeType) {
				shapeTypeView.show();
			} else if (paintTool == PaintTool.Eraser) {
				eraserTypeView.show();
			}
		}

	}

	/**
	 * Full editor width, the parent's full height, and bottom-centred. Used for new doodles and
	 * for both handwriting entry points.
	 */
	private FrameLayout.LayoutParams getProperLayoutParams() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				mDoodleViewWidth, FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		return params;
	}

	/**
	 * Leaves the views untouched when the mode does not change.
	 */
	public void setEditMode(int mode) {

		if (edit_mode != mode) {
			edit_mode = mode;
			updateViewState();
		}
	}

	public int getEditMode() {
		return edit_mode;
	}

	/**
	 * Stacks an optional top drawable, the page bitmap and an optional bottom drawable vertically
	 * in one new bitmap. For example, a 1080x600 page with a 100 px header and a 50 px footer
	 * gives 1080x750: header at 0-100, page at 100-700, footer at 700-750.
	 */
	private Bitmap generateHandwrite(Drawable paramDrawable1,
			Drawable paramDrawable2) {

		Bitmap bm_page = mPageView.getBitmap();

		int len = bm_page.getHeight();
		if (paramDrawable1 != null)
			len += paramDrawable1.getIntrinsicHeight();
		if (paramDrawable2 != null)
			len += paramDrawable2.getIntrinsicHeight();

		Bitmap bm_handwrite = Bitmap.createBitmap(bm_page.getWidth(), len,
				Bitmap.Config.ARGB_8888); // 在内存中创建bitmap对象，以ARGB_8888模式去解码
		// A transparent fill, so areas not covered by the drawables stay see-through.
		bm_handwrite.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(bm_handwrite); // 创建Canvas对象，并将bitmap绑定到Canvas
		Paint p = new Paint();
		p.setColor(Color.BLACK);
		p.setAntiAlias(true);

		int pageTop = 0;
		if (paramDrawable1 != null) {
			paramDrawable1.setBounds(0, 0, bm_page.getWidth(),
					paramDrawable1.getIntrinsicHeight());
			paramDrawable1.draw(canvas); // 将paramDrawable的图像画布canvas上
			pageTop = paramDrawable1.getIntrinsicHeight();
		}
		if (paramDrawable2 != null) {
			// The footer starts just below the page, at page height plus pageTop, and ends at len.
			paramDrawable2.setBounds(0, bm_page.getHeight() + pageTop,
					bm_page.getWidth(), len);
			paramDrawable2.draw(canvas);
		}

		Rect srcRectPage = new Rect(0, 0, bm_page.getWidth(),
				bm_page.getHeight());
		Rect dstRectPage = new Rect(0, pageTop, bm_handwrite.getWidth(),
				bm_page.getHeight() + pageTop);
		canvas.drawBitmap(bm_page, srcRectPage, dstRectPage, p);

		// The page bitmap is recycled once it is drawn, so callers get only the new combined
		// bitmap.
		bm_page.recycle();

		return bm_handwrite;
	}

	private boolean isHandWriteEmpty() {

		if (mHandwriteMeta != null) {
			return mHandwriteMeta.isEmpty();
		} else {
			return true;
		}
	}

	/**
	 * Information dialog only; OK just closes it.
	 */
	private void showEmptyHandwriteDialog() {

		new AlertDialog.Builder(mActivity)
				.setTitle(mActivity.getString(R.string.handwrite_save))
				.setMessage(mActivity.getString(R.string.handwrite_empty))
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show();
	}

	/**
	 * Clears the doodle canvas only when the user confirms; cancel simply closes the dialog.
	 */
	public void showTrashDialog() {
		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.trash_doodle_title)
				.setMessage(R.string.trash_doodle_message).setCancelable(true)
				.setPositiveButton(R.string.trash_doodle_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								mDoodleView.trash();
							}
						}).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	/**
	 * The first back press only closes an open tool panel. After that, an empty handwriting or
	 * doodle meta is discarded without asking; otherwise the user can save (onBackSave) or give up
	 * (giveupDoodleOrHandwrite).
	 */
	public void showBackDialog() {
	    
	    
        if(hideTopViewWhenBackPressed() == false)
		{
			if(((edit_mode == HANDWRITE_EDIT)&&mHandwriteMeta.isEmpty())
				|| ((edit_mode == DOODLE_EDIT)&&mDoodleMeta.isEmpty()))
			{
                giveupDoodleOrHandwrite();
			}
			else
			{
			    // The message defaults to the doodle wording and changes only in handwriting mode.
			    int messageId = R.string.give_up_doodle;
			    if(edit_mode == HANDWRITE_EDIT)
			    {
			        messageId = R.string.give_up_handwrite;
			    }
				//弹出确认框
				new AlertDialog.Builder(mActivity)
						.setTitle(R.string.back_dialog_title)
						.setCancelable(true)
						.setMessage(messageId)
						.setPositiveButton(R.string.handwrite_save,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										onBackSave();
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										giveupDoodleOrHandwrite();
									}
								}).show();
			}
		}
	}
	
    //放弃涂鸦或者手写时的处理
    public void giveupDoodleOrHandwrite()
    {
        // Closes any panel, returns to text mode and re-shows the edited image. Only the
        // handwriting page is cleared here; the doodle canvas keeps its content.
        hideTopViewWhenBackPressed();
        setEditMode(TEXT_EDIT);
        displayCurrentView();
        if( !mPageView.isEmpty() ){
            mPageView.trash();//为了清空PageView中的数据
        }
    }
    
    private void onBackSave()
    {
        // Any mode other than handwriting goes to onDoodleDone.
        if(edit_mode == HANDWRITE_EDIT)
        {
            onHandwriteDone();
        }
        else
        {
            onDoodleDone();
        }
    }
    
	/**
	 * Checks the four doodle panels and then the two handwriting panels, in that order, and
	 * dismisses only the first visible one. It returns whether it closed a panel, which callers
	 * use to decide whether the back press was used up. Each of these views must be an
	 * AbstractPaintTool.
	 */
	private boolean hideTopViewWhenBackPressed() {
		int resIDs[] = {R.id.new_note_doodle_colorbox, R.id.new_note_doodle_pen_type, R.id.new_note_doodle_shape_type, R.id.new_note_doodle_eraser_type, 
		        R.id.new_note_handwrite_paint_slider, R.id.new_note_handwrite_colorbox};
		boolean bHide = false;
		for(int i = 0; i < resIDs.length; ++i)
		{
	        View view = mActivity.findViewById(resIDs[i]);
	        
	        if(!bHide && view.getVisibility() == View.VISIBLE)
	        {
	            ((AbstractPaintTool)view).dismiss();
	            bHide = true;
	            break;
	        }
		}
		return bHide;
	}

	/**
	 * Values for edit_mode. setEditMode and updateViewState switch on them.
	 */
	public static final int TEXT_EDIT = 1;
	public static final int DOODLE_EDIT = 2;
	public static final int HANDWRITE_EDIT = 3;

	/**
	 * The add callbacks get (null, null) for an empty new drawing. The edit callbacks get the
	 * edited view after its content meta has already been replaced.
	 */
	public interface OnSkitchListener {
		public void onAddDoodleDone(Object meta, Bitmap previewMap);

		public void onAddHandwriteDone(Object meta, Bitmap previewMap);

		public void onEditDoodleDone(MyImageView myImageView, Bitmap previewMap);

		public void onEditHandwriteDone(MyImageView myImageView,
				Bitmap previewMap);
	}

	private OnSkitchListener mOnSkitchListener;

}
