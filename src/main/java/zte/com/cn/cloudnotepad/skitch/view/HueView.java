/*
 * Square saturation/value picker for one hue, drawn with its side equal to the view's width. A
 * vertical white-to-black gradient is multiplied with a horizontal white-to-hue gradient, and a
 * grey one-pixel border is stroked around it. setHue stores the hue and requests a redraw, and
 * each draw rebuilds both shaders from the current hue.
 */
package zte.com.cn.cloudnotepad.skitch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class HueView extends View {
	private static final int EDGE_COLOR = 0xFF787878;

	private Paint fillPaint;
	private Paint edgePaint;
	private float hue = 0;
	private float[] hsv = new float[3];

	private Shader verticalShader;
	private Shader horizontalShader;

	public HueView(Context context) {
		this(context, null);
	}

	public HueView(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}

	public HueView(Context context, AttributeSet attributeSet,
			int defaultStyleId) {
		super(context, attributeSet, defaultStyleId);
		edgePaint = new Paint();
		fillPaint = new Paint();
	}

	/**
	 * Any change needs invalidate so onDraw rebuilds the shaders with the new hue.
	 */
	final void setHue(float hue) {
		this.hue = hue;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int length = getWidth();
		drawHue(canvas, length);
	}
	
	public void drawHue(Canvas canvas, int len) {
		verticalShader = new LinearGradient(0, 0, 0, len, 0xFFFFFFFF,
				0xFF000000, Shader.TileMode.CLAMP);
		// Full saturation and value give the pure hue, e.g. hue 120 gives opaque green.
		hsv[0] = hue;
		hsv[1] = 1;
		hsv[2] = 1;
		int rgb = Color.HSVToColor(hsv);
		horizontalShader = new LinearGradient(0, 0, len, 0, 0xFFFFFFFF, rgb,
				Shader.TileMode.CLAMP);
		// MULTIPLY makes the top-left corner white, the top-right corner the pure hue and the
		// bottom edge black, since black times anything is black.
		fillPaint.setShader(new ComposeShader(verticalShader,
				horizontalShader, PorterDuff.Mode.MULTIPLY));
		edgePaint.setStyle(Paint.Style.STROKE);
		edgePaint.setStrokeWidth(1);
		edgePaint.setColor(EDGE_COLOR);
		canvas.drawRect(0, 0, len, len, fillPaint);
		// The stroke stops one pixel short of len so the one-pixel border stays inside the filled
		// square.
		canvas.drawRect(0, 0, len - 1, len - 1, edgePaint);
	}
}
