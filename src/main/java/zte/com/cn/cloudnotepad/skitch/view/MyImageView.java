/*
 * FrameLayout that inflates a layout holding an ImageView and shows a drawable in it, while
 * carrying data about that image which callers set and read back: height, width, an ImageType
 * value, a content object and control data. None of these stored values changes the layout except
 * through setHandwriteHeight. getBackground is overridden to return the last image drawable set.
 */
package zte.com.cn.cloudnotepad.skitch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.utils.ControlsUtils;

public class MyImageView extends FrameLayout  {
	private static final String TAG = "MyImageView";
	private Drawable mDrawable;
	private int mHeight;
	private int mWidth;
	private int mImageType;
	private Object mContentMeta;
	private ImageView mMyImageView;
	private ControlsUtils.CONTROL_DATA mControlData;
	
	/**
	 * This constructor does not inflate the layout, so mMyImageView stays unset here and only the
	 * other two constructors give the image setters a view to work on.
	 */
	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public MyImageView(Context context) {
		this(context,null);
	}
	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Log.d("devuser", "MyImageView MyImageView");
		// Inflated with no parent, then added as the only child built here.
		View cloudView = inflate(context, R.layout.show_picture_imageview, null);
		mMyImageView = (ImageView) cloudView.findViewById(R.id.show_picture_view);
		addView(cloudView);
	}

	public void setImageDrawable(Drawable drawable) {
		mDrawable = drawable;
		mMyImageView.setImageDrawable(drawable);
	}

	/**
	 * Returns the drawable passed to setImageDrawable, not the view's real background; null until
	 * one is set.
	 */
	@Override
	public Drawable getBackground() {
		return mDrawable;
	}

	/**
	 * Only stored for callers; it does not resize the view.
	 */
	public void setImageHeight(int height) {
		mHeight = height;
	}

	public int getImageHeight() {
		return mHeight;
	}
	
	public void setImageWidth(int width) {
		mWidth = width;
	}

	public int getImageWidth() {
		return mWidth;
	}

	public void setImageType(int imageType) {
		mImageType = imageType;
	}

	public int getImageType() {
		return mImageType;
	}
	
	public void setContentMeta(Object contentMeta) {
		mContentMeta = contentMeta;
	}

	public Object getContentMeta() {
		return mContentMeta;
	}

	public void setControlData(ControlsUtils.CONTROL_DATA data){
		mControlData = data;
		return;
	}

	public ControlsUtils.CONTROL_DATA getControlData(){
		return mControlData;
	}

	/**
	 * Replaces the inner view's layout params with full parent width and the given height, taken
	 * as pixels.
	 */
	public void setHandwriteHeight(int height){
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, height);	
		mMyImageView.setLayoutParams(params);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A filter that clears no flags and sets anti-alias, bitmap filtering and dither for
		// drawing on this canvas.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
						| Paint.DITHER_FLAG));
		super.onDraw(canvas);
	}

	/**
	 * Values meant for setImageType and getImageType.
	 */
	public class ImageType {
		public static final int IMAGE_NORMAL = 1;
		public static final int IMAGE_DOODLE = 2;
		public static final int IMAGE_HANDWRITE = 3;
	}

}
