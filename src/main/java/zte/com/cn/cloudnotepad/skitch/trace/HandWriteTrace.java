/*
 * A pen trace for handwriting with a default width of 15. It copies itself with its own path and
 * paint and draws at a zoom scale.
 */
package zte.com.cn.cloudnotepad.skitch.trace;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;

public class HandWriteTrace extends PenTrace {
    
    private static final float DEFAULT_HANDWRITE_WIDTH = 15f;
    
    public HandWriteTrace() {
        this(DEFAULT_HANDWRITE_WIDTH);
    }
    
    public HandWriteTrace(float width) {
        super(width);
    }
    
    @Override
    public HandWriteTrace copy() {
        HandWriteTrace hwTrace = new HandWriteTrace();
        hwTrace.mPaint = new Paint(this.mPaint);
        hwTrace.mPath = new Path(this.mPath);
        return hwTrace;
    }
    
    /**
     * The width is scaled only for this draw and then restored, so a width of 15 at scale 2 draws
     * at 30 while the stored paint keeps 15. The draw filter forces anti-aliasing on the canvas
     * and stays set afterwards.
     */
    @Override
    public void drawTrace(Canvas canvas, float scale) { 
        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG));
        float width = mPaint.getStrokeWidth();
        mPaint.setStrokeWidth(width * scale);
        canvas.drawPath(mPath, mPaint);
        mPaint.setStrokeWidth(width);
    }
}
