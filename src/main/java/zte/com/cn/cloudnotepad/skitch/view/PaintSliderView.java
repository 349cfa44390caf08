/*
 * Pen-width slider laid out as a horizontal row of two child views. The left child draws a track
 * bitmap with a draggable block, and the right child previews the stroke as a filled circle. Both
 * read the width from the inherited skitchCanvas. Dragging in the left view writes a new width
 * back, redraws the block and invalidates the preview. Width maps linearly between
 * SkitchConsts.MIN_PAINT_WIDTH and MAX_PAINT_WIDTH across the left view's width, and each touch
 * resets the inherited last-touch timer.
 */
package zte.com.cn.cloudnotepad.skitch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.skitch.iface.SkitchConsts;

public class PaintSliderView extends AbstractPaintTool {

	private static final String TAG = "PaintSliderView";

	private static final float INITIAL_WIDTH = 3f;
	
	/**
	 * Pixel height of both children, read from a dimension resource in init; touches in the left
	 * view count only when y lies strictly between 0 and this value.
	 */
	private int SLIDER_VIEW_H;
	
	private Bitmap slider;
	private Bitmap sliderBlock;

	private Rect mSrcRect;
	/**
	 * Built on the left view's first draw from its size at that moment, and not rebuilt
	 * afterwards.
	 */
	private RectF mDstRect;

	private Rect mBlockSrcRect;
	private RectF mBlockDstRect;
	
	public PaintSliderView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		slider = BitmapFactory.decodeResource(getResources(), R.drawable.slide_bg);
		sliderBlock = BitmapFactory.decodeResource(getResources(),R.drawable.slide_block);
		init(context);
	}

	public PaintSliderView(Context context){
		this(context, null);
	}
	
	private LeftView leftView;
	private RightView rightView;
	
	/**
	 * Read fresh from skitchCanvas on every call, so skitchCanvas must be set before any draw or
	 * touch reaches the children.
	 */
	private float currentWidth(){
		return skitchCanvas.getPaintWidth();
	}
	
	private void init(Context context){
		SLIDER_VIEW_H = (int) context.getResources().getDimension(R.dimen.slider_view_height);
		Log.d(TAG, "slider : " + slider);
		mSrcRect = new Rect(0, 0, slider.getWidth(), slider.getHeight());
		mBlockSrcRect = new Rect(0, 0, sliderBlock.getWidth(), sliderBlock.getHeight());
		mBlockDstRect = new RectF();
		
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		
		rightView = new RightView(context);
		leftView = new LeftView(context);
		
		// Zero widths with weights 9 and 1 split the row, so in a 300-pixel row the track gets 270
		// pixels and the preview 30.
		LayoutParams leftParams = new LayoutParams(0, SLIDER_VIEW_H, 9f);
		leftView.setLayoutParams(leftParams);
		LayoutParams rightParams = new LayoutParams(0, SLIDER_VIEW_H, 1f);
		rightView.setLayoutParams(rightParams);
		
		addView(leftView);
		addView(rightView);
		
		setBackgroundResource(R.drawable.doodle_tool_bg);
	}
	
	class RightView extends View{

		private Paint paint = new Paint();
		
		public RightView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(INITIAL_WIDTH);
			paint.setColor(Color.BLACK);
			
			
			// This runs during init after CENTER_VERTICAL was set on the outer view, so the outer
			// gravity ends up CENTER.
			PaintSliderView.this.setGravity(Gravity.CENTER);
		}
		
		public RightView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public RightView(Context context) {
			this(context, null);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if(skitchCanvas != null)
				paint.setColor(skitchCanvas.getPaintColor());
			// The circle's diameter equals the paint width, so a width of 10 draws a radius-5 dot
			// in the middle of the view.
			canvas.drawCircle(getWidth()/2, getHeight()/2, currentWidth()/2, paint);

		}
		
	}
	
	class LeftView extends View {

		private Paint paint = new Paint();
		
		public LeftView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(INITIAL_WIDTH);
			paint.setColor(Color.BLACK);
		}

		public LeftView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public LeftView(Context context) {
			this(context, null);
		}
		
		private float getSliderValue() {
			// The width is clamped into range, then scaled to pixels; e.g. with a minimum of 2, a
			// maximum of 22 and a 200-pixel view, width 12 gives (12-2)/20*200 = 100.
			float currentWidth = Math.max(SkitchConsts.MIN_PAINT_WIDTH, Math.min(currentWidth(), SkitchConsts.MAX_PAINT_WIDTH));
			return (currentWidth-SkitchConsts.MIN_PAINT_WIDTH)/(SkitchConsts.MAX_PAINT_WIDTH-SkitchConsts.MIN_PAINT_WIDTH)*getWidth();
		}
		
		
		private void updateCurrentWidth(float px){
			// This inverts getSliderValue: px 50 in a 200-pixel view is 25%, giving min +
			// 0.25*(max-min). A result outside the range is not applied, but the view still
			// redraws.
			float percentage = px/getWidth();
			float paintWidth = SkitchConsts.MIN_PAINT_WIDTH + (SkitchConsts.MAX_PAINT_WIDTH-SkitchConsts.MIN_PAINT_WIDTH)*percentage;
			Log.d(TAG, "the updated current paint width : " + paintWidth);
			if (paintWidth >= SkitchConsts.MIN_PAINT_WIDTH && paintWidth <= SkitchConsts.MAX_PAINT_WIDTH) {
				skitchCanvas.setPaintWidth(paintWidth);
			}
			invalidate();
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			if (mDstRect == null){
				mDstRect = new RectF(0, 0, getWidth(), getHeight()); 
			}
			Log.d(TAG,"slider rect = " + mDstRect);
			canvas.drawBitmap(slider, mSrcRect, mDstRect, null);
			
			float block_width = 1.0f * sliderBlock.getWidth();
			// The block is drawn as a square whose side is the bitmap width, centred vertically in
			// the track.
			float real_top = (getHeight()-block_width)/2;
			mBlockDstRect.set(getSliderValue(), real_top, getSliderValue()+block_width, real_top + block_width);
			Log.d(TAG,"slider block rect = " + mBlockDstRect);
			canvas.drawBitmap(sliderBlock, mBlockSrcRect, mBlockDstRect, null);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:{
					float x = event.getX();
					float y = event.getY();
					
					float block_width  = 1.0f * sliderBlock.getWidth();
					// x is clamped to the range from 0 to the width minus the block width; e.g. a
					// 200-pixel track with a 20-pixel block caps x at 180.
					float right_limit = getWidth()-block_width;
					
					// Touches outside the vertical band leave the width unchanged, yet the preview
					// is still invalidated.
					if (y >0 && y < SLIDER_VIEW_H){
						if (x<0){
							updateCurrentWidth(0);
						}else if (x > right_limit){
							updateCurrentWidth(right_limit);
						}else{
							updateCurrentWidth(x);
						}
					}
					rightView.invalidate();
				}
				// down and move also fall through to reset the touch time
				case MotionEvent.ACTION_UP: {
					resetLastTouchTime();
					return true;
				}
			}
			// Other actions, such as a cancel, are not consumed.
			return false;
		}
	}
	
}
