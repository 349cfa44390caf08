/*
 * Paint-tool panel that adds a thickness picker layout as its child and, on each pick, resets the
 * inherited last-touch time and passes the chosen thickness to the inherited skitchCanvas as the
 * paint width.
 */
package zte.com.cn.cloudnotepad.skitch.view;

import android.content.Context;
import android.util.AttributeSet;

public class HandWriteThicknessView extends AbstractPaintTool {

	public HandWriteThicknessView(Context context) {
		this(context, null);
	}

	public HandWriteThicknessView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		// Both constructors end here, so every instance builds and wires its picker exactly once.
		init(context);
	}

	private void init(Context context) {
		ThicknessViewLayout thicknessViewLayout = new ThicknessViewLayout(
				context);
		addView(thicknessViewLayout);
		
		thicknessViewLayout.setOnThicknessClickListener(new ThicknessViewLayout.OnThicknessClickListener() {
			@Override
			public void onThicknessClick(float thickness) {
				resetLastTouchTime();
				skitchCanvas.setPaintWidth(thickness);
			}
		});
		
	}
}
