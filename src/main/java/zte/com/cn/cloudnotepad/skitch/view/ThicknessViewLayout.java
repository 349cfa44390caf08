/*
 * Builds a vertical column of five pen-thickness samples whose widths come from dimension
 * resources. Each child draws a wavy stroke at its own width. The child whose index matches the
 * selected position is drawn in the theme color, and the others in the thickness color. A click
 * stores that child's index as the selection, asks for a redraw and passes the matching width to
 * the registered listener. The selection starts at the middle entry, and a listener must be set
 * before the first click.
 */
package zte.com.cn.cloudnotepad.skitch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import zte.com.cn.cloudnotepad.R;

public class ThicknessViewLayout extends LinearLayout {

	/**
	 * Five stroke widths, where array index equals the tag of the child that shows it.
	 */
	private float[] mThicknessGroup = new float[5];
	private OnThicknessClickListener mListener;
	/**
	 * Index 2 is the third of five, so the middle width starts highlighted.
	 */
	private int mSelectedPosition = 2;

	private OnClickListener mThicknessClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag holds the loop index set in init, so it indexes mThicknessGroup directly.
			int tag = (Integer) v.getTag();
			mSelectedPosition = tag;
			// Requests a redraw so the highlight follows the new selected position before the
			// listener is told.
			ThicknessViewLayout.this.invalidate();
			mListener.onThicknessClick(mThicknessGroup[tag]);
		}
	};

	public ThicknessViewLayout(Context context) {
		super(context);
		// initThicknessGroup must run first, because init builds one child per array entry from
		// its width.
		initThicknessGroup();
		init(context);
	}

	private void initThicknessGroup() {
		float tickness1 = getResources().getDimension(R.dimen.skitch_paint_width_1);
		mThicknessGroup[0] = tickness1;
		float tickness2 = getResources().getDimension(R.dimen.skitch_paint_width_2);
		mThicknessGroup[1] = tickness2;
		float tickness3 = getResources().getDimension(R.dimen.skitch_paint_width_3);
		mThicknessGroup[2] = tickness3;
		float tickness4 = getResources().getDimension(R.dimen.skitch_paint_width_4);
		mThicknessGroup[3] = tickness4;
		float tickness5 = getResources().getDimension(R.dimen.skitch_paint_width_5);
		mThicknessGroup[4] = tickness5;
	}

	public void setOnThicknessClickListener(OnThicknessClickListener listener) {
		mListener = listener;
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		int width = (int) context.getResources().getDimension(R.dimen.thickness_view_width);
		int height = (int) context.getResources().getDimension(R.dimen.thickness_view_height);
		int ver_padding = (int) context.getResources().getDimension(R.dimen.thickness_view_vertical_padding);
		// A single LayoutParams instance is shared by every child, so all get the same size and
		// bottom margin.
		LinearLayout.LayoutParams params = new LayoutParams(width, height);
		params.bottomMargin = ver_padding;
		for (int i = 0; i < mThicknessGroup.length; i++) {
			ThicknessView thicknessView = new ThicknessView(context, mThicknessGroup[i]);
			thicknessView.setTag(i);
			thicknessView.setLayoutParams(params);
			thicknessView.setOnClickListener(mThicknessClickListener);
			thicknessView.setBackgroundResource(R.drawable.image_cover);
			addView(thicknessView);
		}
	}

	public interface OnThicknessClickListener {
		void onThicknessClick(float thickness);
	}

	class ThicknessView extends View {
		private float mStrokeWidth;
		private Paint paint;

		public ThicknessView(Context context, float strokeWidth) {
			this(context, null);
			mStrokeWidth = strokeWidth;

			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStrokeWidth(mStrokeWidth);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
		}

		public ThicknessView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public ThicknessView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);

		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The tag was set in init, so this is the child's own index and is compared with the
			// shared selection.
			int position = (Integer) getTag();
			if (position == mSelectedPosition) {
				paint.setColor(getResources().getColor(R.color.theme_color));
			} else {
				paint.setColor(getResources().getColor(R.color.thickness_color));
			}
			Path path = new Path();
			// The curve starts 40 px from the left at mid-height, bows up toward the top, and
			// crosses the center. It then dips toward the bottom and ends 40 px from the right,
			// using integer division. For a 200×40 view it runs from (40,20) via control (50,0) to
			// (100,20), then via (150,40) to (160,20).
			path.moveTo(40, getHeight() / 2);
			path.quadTo(getWidth() / 4, 0, getWidth() / 2, getHeight() / 2);
			path.quadTo(getWidth() * 3 / 4, getHeight(), getWidth() - 40, getHeight() / 2);
			canvas.drawPath(path, paint);
		}
	}

}
