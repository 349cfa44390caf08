/*
 * Pen-type picker that offers the pen and marker input types through its base class and reports
 * changes of choice. Tapping an image view other than the current tool deselects the old tool,
 * makes the tapped one current, records its tag as lastPenType and notifies the listener. Every
 * tap resets the touch timer and dismisses the picker.
 */
package zte.com.cn.cloudnotepad.skitch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class DoodlePenTypeView extends AbstractDoodleInputType {

	//上一次使用的画笔模式
	public int lastPenType = DoodleView.InputType.PEN.getValue();
	
	public DoodlePenTypeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public DoodlePenTypeView(Context context) {
		this(context, null);
	}
	
	private void init(){
		super.init(DoodleView.InputType.PEN, DoodleView.InputType.MARKER);
	}
	
	@Override
	public void initImageViewOnClickListener() {
		mViewOnClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resetLastTouchTime();
				// A tap on the tool that is already selected skips the change and the
				// notification, but the picker is still dismissed below.
				if (v instanceof ImageView && v != mCurrentPaintTool){
					if (mCurrentPaintTool != null){
						setViewSelectedStatus(mCurrentPaintTool, false);
					}
					setCurrentToolType((ImageView)v);
					// The cast requires the tool's tag to be an Integer; any other tag type throws
					// ClassCastException here.
					lastPenType = (Integer) mCurrentPaintTool.getTag();
					if (mOnClickInputTypeToolListener != null){
						mOnClickInputTypeToolListener.onClickInputTool(lastPenType);
					}
				}
				dismiss();
			}
		};
	}

}
