/*
 * Gives a pen trace a mask filter chosen at construction: the shared static blur for PENCIL or the
 * shared static emboss for MARKER, set on the inherited paint.
 */
package zte.com.cn.cloudnotepad.skitch.trace;

import android.graphics.BlurMaskFilter;
import android.graphics.EmbossMaskFilter;

public class PenEffectTrace extends PenTrace {
	
	private static final  EmbossMaskFilter sEmboss = new EmbossMaskFilter(new float[]{1f, 1f, 1f},
            0.4f, 6, 3.5f);
	
	private static final  BlurMaskFilter sBlur = new BlurMaskFilter(2,  BlurMaskFilter.Blur.NORMAL);
	
	public static enum EffectType {
		PENCIL,
		MARKER
	}
	
	public PenEffectTrace(EffectType type) {
		super();
		if (type == EffectType.PENCIL) {
			mPaint.setMaskFilter(sBlur);
		} else if (type == EffectType.MARKER) {
			mPaint.setMaskFilter(sEmboss);
		}
	}
}
