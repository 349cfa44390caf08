/*
 * Header strip for the handwriting view. The top-line drawable is decoded once at construction. On
 * each draw the whole view is filled with white, and that bitmap is stretched along the bottom
 * edge. The line is inset by SPACING on both sides and keeps the bitmap's own height.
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
import android.view.View;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.skitch.iface.SkitchConsts;

public class HandwriteViewHeader extends View implements SkitchConsts.HandWrite{

	private final Bitmap topLine;
	
	public HandwriteViewHeader(Context context) {
		this(context, null);
	}
	
	public HandwriteViewHeader(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HandwriteViewHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Decoded once and kept for the view's lifetime, so onDraw never decodes.
		topLine = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.handwrite_top_line));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect srcRect;
		RectF dstRect;
		int space;
		space = getWidth()/(int)HEADER_W;
	
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		// drawPaint covers the whole canvas clip, so the white fill clears everything before the
		// line is drawn.
		canvas.drawPaint(p);
		srcRect = new Rect(0, 0, topLine.getWidth(), topLine.getHeight());
		// For example, a 20-pixel-high bitmap in a 100-pixel-high view lands on rows 80 to 100,
		// with its width scaled to the view width minus twice SPACING.
		dstRect = new RectF(SPACING, getHeight()-topLine.getHeight(), getWidth()-SPACING, getHeight());
		canvas.drawBitmap(topLine, srcRect, dstRect, null);
		
	}
	
}
