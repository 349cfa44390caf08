/*
 * A pen trace whose paint uses the CLEAR transfer mode, so its strokes set the covered pixels of
 * the target to transparent instead of painting colour. Its default width is 20.
 */
package zte.com.cn.cloudnotepad.skitch.trace;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import zte.com.cn.cloudnotepad.skitch.utils.L;

public class EraserTrace extends PenTrace {
    private final static String TAG = "EraserTrace";
    
    private final static float DEFAULT_PEN_WIDTH = 20f;
    private final static PorterDuffXfermode EraserMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    
    public EraserTrace() {
        this(DEFAULT_PEN_WIDTH);
    }
    
    public EraserTrace(float width) {
        super(width);
        mPaint.setXfermode(EraserMode);
        
        L.d(this, "in EraserTrace()");
    }
    
}
