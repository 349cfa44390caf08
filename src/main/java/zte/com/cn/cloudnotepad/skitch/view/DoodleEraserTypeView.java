/*
 * A horizontal row of three eraser icons, one for each eraser width read from dimension resources.
 * Tapping an icon selects it and sets that width on the sketch canvas, treated as a DoodleView.
 * Each icon is sized to its own width and carries its index as a tag, which the shared click
 * listener uses to look up the width and move the selected state. The initial selection is the
 * icon whose width equals the eraser width stored in NoteApp, with the middle icon as the default.
 */
package zte.com.cn.cloudnotepad.skitch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;

public class DoodleEraserTypeView extends AbstractPaintTool{

	private Context mContext;
	private int mPadding = 0;
	private float[] mWidths = new float[3];
	/**
	 * Defaults to the middle width; initWidth changes it only when the stored width equals the
	 * first or the third width.
	 */
	private int mSelectedPosition = 1;
	
	
	public DoodleEraserTypeView(Context context) {
		this(context,null);
	}
	
	public DoodleEraserTypeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initWidth();
		init();
	}
	
	private void init(){

		setOrientation(LinearLayout.HORIZONTAL);
		initWidth();
		
		for(int i = 0; i < mWidths.length; i++){
			addImageView(i,mWidths[i]);
		}
	}
	
	private void initWidth(){
		float eraWidth = NoteApp.getInstance().getDoodleEraserWidth();
		mPadding = (int) mContext.getResources().getDimension(R.dimen.doodle_eraser_padding);
		mWidths[0] = mContext.getResources().getDimension(R.dimen.doodle_eraser_width_1);
		// The comparison is exact on floats, so the stored width must equal the dimension value
		// exactly. The second width is never tested because it is already the default.
		if(mWidths[0] == eraWidth){
			mSelectedPosition = 0;
		}
		mWidths[1] = mContext.getResources().getDimension(R.dimen.doodle_eraser_width_2);
		mWidths[2] = mContext.getResources().getDimension(R.dimen.doodle_eraser_width_3);
		if(mWidths[2] == eraWidth){
			mSelectedPosition = 2;
		}
	}
	
	/**
	 * Child indices match positions because init adds the icons in position order.
	 */
	private void setViewSelectedStatus(int curPosition){
		getChildAt(mSelectedPosition).setSelected(false);
		getChildAt(curPosition).setSelected(true);
		mSelectedPosition = curPosition;
	}
	
	private void addImageView(int position, float width){
		final ImageView image = new ImageView(mContext);
		image.setOnClickListener(mViewOnClickListener);
		// Each icon is a square whose side is the eraser width in pixels, truncated to int, with
		// mPadding added on the left and the right.
		LayoutParams layoutParams = new LayoutParams((int)width,(int)width);
		
		layoutParams.setMargins(mPadding, 0, mPadding, 0);
		image.setLayoutParams(layoutParams);
		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		image.setTag(position);
		image.setImageResource(R.drawable.doodle_rubber);
		addView(image);
		if(position == mSelectedPosition){
			image.setSelected(true);
		}
	}
	
	private View.OnClickListener mViewOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		    
		    // The reset happens on every tap; tapping the already selected icon changes nothing
		    // else.
		    resetLastTouchTime();
			int position = (Integer)v.getTag();
			if(v instanceof ImageView && position != mSelectedPosition){
				setViewSelectedStatus(position);
				((DoodleView)skitchCanvas).setEraserWidth(mWidths[position]);
			}
		}
	};
}
