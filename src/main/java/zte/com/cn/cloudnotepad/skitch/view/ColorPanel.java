/*
 * A paint-tool panel that shows a grid of 24 suggested colours read from a resource array and
 * applies the tapped colour to the shared sketch canvas. The colours are loaded before the layout
 * is inflated, because the grid's adapter builds every cell from that array. Each cell is an oval
 * of its colour with an overlay image. A tap sets the paint colour, resets the tool's last-touch
 * time, and moves the selection marker from the previously selected cell to the tapped one.
 * mSelectedPosition is the state the cells and the click handler share.
 */
package zte.com.cn.cloudnotepad.skitch.view;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;

public class ColorPanel extends AbstractPaintTool {

	/**
	 * Fixed cell count reported by the adapter. The resource array must hold at least this many
	 * colours, since getItem and addColor index it directly.
	 */
	private static final int COLOR_NUMBER = 24;
	private int[] mColorsGroup;
	private static String TAG = "ColorPanel";
	private Context mContext;

	private GridView mSuggestColorGridView;
	/**
	 * Index of the cell that carries the selected marker. It starts at 22, so that cell shows as
	 * selected until the user taps another.
	 */
	private int mSelectedPosition = 22;

	public ColorPanel(Context context) {
		this(context, null);
	}

	public ColorPanel(Context context, AttributeSet attr) {
		super(context, attr);
		init(context);
	}

	private void init(Context context) {
		this.mContext = context;
		initColorGroup();
		initView();
	}

	private void initView() {
		// The panel spans the full screen width reported by NoteApp, and its height wraps the
		// grid.
		View panelLayout = this.inflate(mContext, R.layout.color_panel, null);
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				NoteApp.getInstance().getScreenWidth(),
				LayoutParams.WRAP_CONTENT);
		panelLayout.setLayoutParams(linearLayoutParams);
		addView(panelLayout);

		mSuggestColorGridView = (GridView) panelLayout
				.findViewById(R.id.suggest_color_grid);
		mSuggestColorGridView.setAdapter(new ColorGridViewAdapter());
	}

	private void initColorGroup() {
		mColorsGroup = getResources().getIntArray(R.array.color_suggest_group);
	}

	/**
	 * Builds a new cell for the index on every call, sized square from the suggest_rect_len
	 * dimension. color and position are final copies so that the click listener can capture them.
	 */
	private ImageView addColor(int colorIndex) {
		final int color = mColorsGroup[colorIndex];
		final int position = colorIndex;
		int dialog = (int) mContext.getResources().getDimension(
				R.dimen.suggest_rect_len);
		ImageView resultView = new ImageView(mContext);
		AbsListView.LayoutParams linearLayoutParams = new AbsListView.LayoutParams(
				dialog, dialog);
		resultView.setLayoutParams(linearLayoutParams);
		ShapeDrawable sd = new ShapeDrawable(new OvalShape());
		sd.getPaint().setColor(color);
		resultView.setBackgroundDrawable(sd);

		if (position == mSelectedPosition) {
			resultView.setImageResource(R.drawable.ic_color_selected);
			resultView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		} else {
			resultView.setImageResource(R.drawable.color_panel_cover);
		}

		resultView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setColor(color);
				updateSelectedState(position);
			}
		});
		return resultView;

	}

	/**
	 * Acts only when the position changes. With first visible position 6, position 22 maps to
	 * child 16. If the old cell has scrolled off screen it gives null and is skipped; its marker
	 * is corrected when addColor rebuilds it.
	 */
	protected void updateSelectedState(int position) {
		if (mSelectedPosition != position) {
			// children are the visible cells only, counted from the first visible one
			int first = mSuggestColorGridView.getFirstVisiblePosition();
			ImageView lastSelectedView = (ImageView) mSuggestColorGridView.getChildAt(mSelectedPosition - first);
			if (lastSelectedView != null) {
				lastSelectedView.setImageResource(R.drawable.color_panel_cover);
			}

			ImageView curSelectedView = (ImageView) mSuggestColorGridView
					.getChildAt(position - first);
			curSelectedView.setImageResource(R.drawable.ic_color_selected);
			curSelectedView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			mSelectedPosition = position;
		}
	}

	/**
	 * The last-touch time is reset even without a canvas; the colour is passed on only when
	 * skitchCanvas is set.
	 */
	private void setColor(int color) {
		this.resetLastTouchTime();
		if (this.skitchCanvas != null) {
			this.skitchCanvas.setPaintColor(color);
		}
	}

	public class ColorGridViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return COLOR_NUMBER;
		}

		@Override
		public Object getItem(int position) {
			return mColorsGroup[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * convertView is ignored, so every call builds a fresh cell through addColor. getItem
		 * returns the colour int and getItemId returns the position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = addColor(position);
			return imageView;
		}
	}

}
