/*
 * Shape-type toolbar that hands ELLIPSE and ARROW to the base class's init and supplies the click
 * handler for its image buttons. A click on a new ImageView deselects the previous tool, makes the
 * clicked one current, records its tag in lastShapeType and reports it to the registered listener.
 */
package zte.com.cn.cloudnotepad.skitch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class DoodleShapeTypeView extends AbstractDoodleInputType{

	/**
	 * Static, so all instances share and overwrite one last shape; it starts at ELLIPSE.
	 */
	public static int lastShapeType = DoodleView.InputType.ELLIPSE.getValue();
	
	public DoodleShapeTypeView(Context context) {
		this(context, null);
	}
	
	public DoodleShapeTypeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		super.init(DoodleView.InputType.ELLIPSE, DoodleView.InputType.ARROW);
	}
	
    @Override
    public void initImageViewOnClickListener() {
        mViewOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetLastTouchTime();
				// Clicks on non-image views or on the tool that is already current are ignored, so
				// repeated taps notify nobody.
				if (v instanceof ImageView && v != mCurrentPaintTool) {
					if (mCurrentPaintTool != null) {
						setViewSelectedStatus(mCurrentPaintTool, false);
					}
					setCurrentToolType((ImageView) v);
					// Read after setCurrentToolType so the tag comes from the newly chosen view.
					lastShapeType = (Integer) mCurrentPaintTool.getTag();
					if (mOnClickInputTypeToolListener != null) {
						mOnClickInputTypeToolListener.onClickInputTool(lastShapeType);
					}
				}
			}
		};
    }
}
