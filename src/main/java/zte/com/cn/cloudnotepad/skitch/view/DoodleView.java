/*
 * Draws a doodle on a view, lets the user add pen, pencil, marker, eraser and shape traces, and
 * keeps all doodle state in a DoodleMeta passed to initSkitchMeta. That meta owns the trace
 * manager, the widths, the background and the doodle size, so drawing, touch and export all read
 * it without a null check. When the doodle is taller than the view, dragging a scrollbar rect
 * scrolls it: touch_y_offset is mapped to canvas_y_offset, and finished traces are shifted into
 * doodle coordinates. Strokes are drawn into the cached mBitmap, and the last shape can still be
 * moved or resized through its bounds.
 */
package zte.com.cn.cloudnotepad.skitch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.skitch.iface.IDoodle;
import zte.com.cn.cloudnotepad.skitch.iface.IDoodleChangeListener;
import zte.com.cn.cloudnotepad.skitch.iface.ISkitchMeta;
import zte.com.cn.cloudnotepad.skitch.iface.ITrace;
import zte.com.cn.cloudnotepad.skitch.iface.ITraceManager;
import zte.com.cn.cloudnotepad.skitch.iface.SkitchConsts;
import zte.com.cn.cloudnotepad.skitch.meta.DoodleMeta;
import zte.com.cn.cloudnotepad.skitch.trace.AbstractShapeBounds;
import zte.com.cn.cloudnotepad.skitch.trace.DoodleShapeTrace;
import zte.com.cn.cloudnotepad.skitch.trace.DoodleTraceManager;
import zte.com.cn.cloudnotepad.skitch.trace.EraserTrace;
import zte.com.cn.cloudnotepad.skitch.trace.PenEffectTrace;
import zte.com.cn.cloudnotepad.skitch.trace.PenTrace;
import zte.com.cn.cloudnotepad.skitch.utils.L;

public class DoodleView extends AbstractCanvasView implements IDoodle, SkitchConsts.Doodle{
    /**
     * Touch position from the previous event, updated after every event; last_y is where each
     * scrollbar drag step is measured from.
     */
    private int last_x;
    private int last_y;
    /**
     * Top of the scrollbar thumb in view pixels, kept between 0 and getHeight() minus the thumb
     * height.
     */
    private int touch_y_offset = 0;
    /**
     * How many pixels of the doodle are scrolled above the view top; calcCanvasVerticalOffset
     * derives it from touch_y_offset.
     */
    private int canvas_y_offset = 0;
    /**
     * View-sized cache that mCanvas draws into; it stays null until onSizeChanged or initBitmap
     * creates it, and onDoodleDone recycles it.
     */
    private Bitmap mBitmap = null;
    
    private final Drawable vscrollDrawable = NoteApp.getInstance().getApplicationContext().getResources().getDrawable(R.drawable.vscrollbar);      
    /**
     * Thumb hit area placed at the origin with the drawable's intrinsic size; onTouchEvent moves
     * the touch point up by touch_y_offset instead of moving this rect.
     */
    private Rect vscrollRect = new Rect(0, 0, vscrollDrawable.getIntrinsicWidth(), vscrollDrawable.getIntrinsicHeight());
    private int mColor = Color.BLACK;
    private DoodleMeta doodleMeta;

    //input type of the next trace
    private int inputType = 0;
    /**
     * True from an ACTION_DOWN on the thumb until the next ACTION_DOWN; while true, default touch
     * handling is skipped.
     */
    private boolean isInDrag = false;
    /**
     * Set when a touch lands on the last shape's bounds or an anchor, so the following MOVE and UP
     * events edit that shape.
     */
    private boolean isInShapeEditMode = false;
    private boolean mIsInEraserMode;
    private Paint mBoundsPaint;

    /**
     * Canvas bound to mBitmap once that bitmap exists.
     */
    private Canvas mCanvas;
    /**
     * The type of the input for the next trace
     */
    public enum InputType{
        /**
         * Each value must match a case in getPenTraceByInputType and the numeric ranges in
         * isShape4InputType and isPen4InputType, so reordering the values changes which tool is
         * created.
         */
        PEN(0),PENCIL(1),MARKER(2),ERASER(3),ELLIPSE(4),RECT(5),TRIANGLE(6),STAR(7),LINE(8),ARROW(9);

        private final int value;
        InputType(int i){
            value = i;
        }

        public int getValue(){
            return value;
        }
    };
    private Rect mViewRect = new Rect();
    /**
     * View-sized scratch bitmap for the scrolled background; onSizeChanged drops it so it is
     * rebuilt at the new size.
     */
    private Bitmap mViewBackgroundBitmap = null;
    private Canvas mViewBackgroundCanvas = null;
    private Context mContext;
    /**
     * Starts in PEN mode with a canvas that has no bitmap yet; the bitmap is attached later in
     * onSizeChanged or initBitmap.
     */
    public DoodleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setBackgroundColor(getResources().getColor(R.color.note_doodle_bg_color));
        mIsInEraserMode = false;
        inputType = InputType.PEN.getValue();
        mBoundsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCanvas = new Canvas();
    }

    /**
     * Chains to the three-argument constructor with defStyle 0.
     */
    public DoodleView(Context context) {
        this(context, null);
    }

    public DoodleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * Maps the int input type to a new trace; eraser and shape traces are also PenTrace subtypes,
     * and any value outside 0..9 yields null.
     */
    private PenTrace getPenTraceByInputType(){
        PenTrace tr = null;
        switch(inputType){
            case 0:
                tr = new PenTrace();
                break;
            case 1:
                tr = new PenEffectTrace(PenEffectTrace.EffectType.PENCIL);
                break;
            case 2: 
                tr = new PenEffectTrace(PenEffectTrace.EffectType.MARKER);
                break;
            case 3:
                tr = new EraserTrace();
                break;
            case 4:
                tr = new DoodleShapeTrace(DoodleShapeTrace.ShapeType.ELLIPSE);
                break;
            case 5:
                tr = new DoodleShapeTrace(DoodleShapeTrace.ShapeType.RECT);
                break;
            case 6:
                tr = new DoodleShapeTrace(DoodleShapeTrace.ShapeType.TRIANGLE);
                break;
            case 7:
                tr = new DoodleShapeTrace(DoodleShapeTrace.ShapeType.STAR);
                break;
            case 8:
                tr = new DoodleShapeTrace(DoodleShapeTrace.ShapeType.LINE);
                break;
            case 9:
                tr = new DoodleShapeTrace(DoodleShapeTrace.ShapeType.ARROW);
                break;
            default:
                break;
        }
        return tr;
    }
    /**
     * Check the input type is shape or not
     */
    public boolean isShape4InputType(int inputType) {
        // Values 4 through 9 are ELLIPSE, RECT, TRIANGLE, STAR, LINE and ARROW.
        return inputType >= 4 && inputType <= 9;
    }

    /**
     * Check the input type is pencil or pen or marker or not
     */
    public boolean isPen4InputType(int inputType) {
        // PEN 0, PENCIL 1 and MARKER 2; negative values also pass this check.
        return inputType < 3;
    }

    @Override
    protected ITrace createTraceTool() {
        PenTrace tr = getPenTraceByInputType();
        float w = doodleMeta.getPaintWidth();
        if (inputType == InputType.ERASER.getValue()){
            w = doodleMeta.getEraserWidth();
        }
        tr.setWidth(w);
        tr.setColor(getPaintColor());
        return tr;
    }
    /**
     * Redraws only when leaving a shape mode, because drawContent shows the last shape's bounds
     * only while the input type is a shape.
     */
    public void setInputType(int inputType){
        int oldInputType = this.inputType;
        this.inputType = inputType;
        if (oldInputType != inputType) {
            if (isShape4InputType(oldInputType) && !isShape4InputType(inputType)) {
                // shape -> non shape
                invalidate();
            }
        }
    }
    public int getInputType(){
        return inputType;
    }
    @Override
    public Bitmap getBitmap() {
        // Builds an export bitmap: view-sized and filled with the doodle colour when there is no
        // background, otherwise sized to the doodle rect with the background at the origin. Traces
        // are drawn unscrolled onto a transparent scratch bitmap, composited on top, and the
        // scratch bitmap is recycled.
        Bitmap bgBitmap = doodleMeta.getDoodleBackground();
        Bitmap bm;
        if (bgBitmap == null) {
            L.d(this, "in getBitmap(), background is null");
            bm = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            bm.eraseColor(getResources().getColor(R.color.note_doodle_bg_color));
            Canvas canvas = new Canvas(bm);
            Bitmap bm2 = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(bm2);
            getTraceManager().drawTraces(canvas2, 1);
            canvas.drawBitmap(bm2, 0, 0, null);
            bm2.recycle();
        } else {
            L.d(this, "in getBitmap(), background width = " + bgBitmap.getWidth() + ", height = " + bgBitmap.getHeight());
            int width = doodleMeta.getDoodleRect().width();
            int height = doodleMeta.getDoodleRect().height();
            bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            canvas.drawBitmap(doodleMeta.getDoodleBackground(), 0, 0, null);
            Bitmap bm2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(bm2);
            getTraceManager().drawTraces(canvas2, 1);
            canvas.drawBitmap(bm2, 0, 0, null);
            bm2.recycle();
        }
        return bm;
    }

    @Override
    public int getPaintColor() {
        return mColor;
    }

    @Override
    public float getPaintWidth() {
        return doodleMeta.getPaintWidth();
    }
    public float getEraserWidth(){
        return doodleMeta.getEraserWidth();
    }
    @Override
    protected ITraceManager getTraceManager() {       
        return doodleMeta.getTraceManager();
    }

    @Override
    public void initSkitchMeta(ISkitchMeta skitchMeta) {
        doodleMeta = (DoodleMeta)skitchMeta;
        
    }

    @Override
    public void setPaintColor(int color) {
        mColor = color;
        doodleMeta.setPaintColor(color);
    }

    @Override
    public void setPaintWidth(float width) {
        doodleMeta.setPaintWidth(width);
    }
    public void setEraserWidth(float width){
        doodleMeta.setEraserWidth(width);
    }

    @Override
    public void trash() {
        // Removes every trace from the manager; invalidate makes onDraw redraw the whole cache.
        getTraceManager().clear();
        invalidate();
    }

    /**
     * These casts need the meta's trace manager to be a DoodleTraceManager.
     */
    public void setDoodleChangeListener(IDoodleChangeListener listener){
        ((DoodleTraceManager)getTraceManager()).setDoodleChangeListener(listener);
    }
    public int getUndoCount(){
        return ((DoodleTraceManager)getTraceManager()).getUndoCount();
    }
    public int getRedoCount(){
        return ((DoodleTraceManager)getTraceManager()).getRedoCount();
    }
    public boolean isEmpty(){
        return ((DoodleTraceManager)getTraceManager()).isEmpty();
    }
    @Override
    public void undo() {
        getTraceManager().removeLastTrace();
        invalidate();
    }

    public void redo(){
        getTraceManager().restoreLastTrace();
        invalidate();
    }
    /**
     * Maps thumb travel linearly onto doodle travel. For example, a doodle 3000 high in a view
     * 1000 high with a thumb 100 high gives limits 2000 and 900, so touch offset 450 gives
     * 450*2000/900 = 1000. The 1.0F factor keeps the product from being cut to an int before
     * dividing.
     */
    private void calcCanvasVerticalOffset(){
        int max_canvas_offset = doodleMeta.getDoodleRect().height() - getHeight();
        int max_touch_offset = getHeight() - vscrollRect.height();
        canvas_y_offset = (int) ((1.0F * touch_y_offset * max_canvas_offset)/max_touch_offset);
        L.d(this, "touch_y_offset = " + touch_y_offset);
        L.d(this, "canvas_y_offset = " + canvas_y_offset);        
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = true;
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isInDrag = false;
                if (needScroll()) {
                    // Subtracting touch_y_offset moves the point into the rect at the origin. For
                    // a 100-high thumb at offset 300, a touch at y 350 tests 50, which is inside.
                    if (vscrollRect.contains(x, y - touch_y_offset)) {
                        isInDrag = true;
                    }                    
                }                               
                break;
            case MotionEvent.ACTION_UP:
                if (isInDrag) {
                    invalidate();
                }
                break;       
            case MotionEvent.ACTION_MOVE:
                if (isInDrag) {
                    // Clamps the thumb to the track. For example, offset 880 plus a step of 40 in
                    // a 1000-high view with a 100-high thumb stops at 900.
                    int offset = y - last_y;
                    L.w(this,String.format(
                            "offset = %d, y = %d, last_y = %d, touch_y_offset = %d, max_offset = %d",
                            offset, y, last_y, touch_y_offset, getWidth() - vscrollRect.height()));
                    if (touch_y_offset + offset < 0) {
                        touch_y_offset = 0;
                    } else if (touch_y_offset + offset > getHeight() - vscrollRect.height()) {
                        touch_y_offset = getHeight() - vscrollRect.height();
                    } else {
                        touch_y_offset += offset;
                    }
                    calcCanvasVerticalOffset();
                    invalidate();
                }
                break;
            // Other actions, such as cancel, report false unless super.onTouchEvent runs and
            // handles them.
            default:
                ret = false;
                break;
        }

        // Stored on ACTION_DOWN too, so the first MOVE step is measured from the down point.
        last_x = x;
        last_y = y;
        // No default motion event handling while the scrollbar is dragged, nor when the
        // input type is shape AND handleShapeTouchEvent handled the touch
        if (!isInDrag && (!isShape4InputType(inputType) || !handleShapeTouchEvent(event))) {
            ret = super.onTouchEvent(event);
        }
        return ret;
    }
    
    /**
     * Acts only when no trace is being drawn and the newest trace in the manager is a shape. It
     * returns true when the event edited that shape, which keeps onTouchEvent from starting a new
     * trace.
     */
    private boolean handleShapeTouchEvent(MotionEvent event) {
        L.d(this, "in handleShapeTouchEvent ");
        boolean ret = false;
        ITrace curShapeTrace = getTraceManager().getLastTrace();
        if ((curTrace == null) && (curShapeTrace != null) && (curShapeTrace instanceof DoodleShapeTrace)) {
            // curTrace == null means no trace is being drawn at the moment
            // curShape != null means we should handle the left shape trace
            L.d(this, "in handleShapeTouchEvent, process event : " + event.getAction());
            DoodleShapeTrace shapeTrace = (DoodleShapeTrace)curShapeTrace;
            AbstractShapeBounds bounds = ((DoodleShapeTrace)curShapeTrace).getBounds();
            float x = event.getX();
            float y = event.getY() + (needScroll() ? canvas_y_offset : 0); // traces are in doodle coordinates
            switch (event.getAction()) {
                 case MotionEvent.ACTION_DOWN: {
                     L.d(this, "in handleShapeTouchEvent ACTION_DOWN, bounds.isInside4Drag() = "+ bounds.isInside4Drag(x, y));
                     // A down event outside both the bounds and the anchors returns false, so the
                     // default handler starts a new shape instead.
                     if (bounds.isInside4Drag(x, y) || bounds.isOnAnchor4Drag(x, y)) {
                         L.d(this, "in handleShapeTouchEvent ACTION_DOWN, inside bounds");
                         isInShapeEditMode = true;
                         bounds.onDownEvent(x, y);
                         ret = true;
                     }
                     break;
                 }case MotionEvent.ACTION_MOVE:
                     if (isInShapeEditMode) {
                         bounds.onMoveEvent(x, y);
                         invalidate();
                         ret = true;
                     }
                     break;
                 // The bounds get onUpEvent before changeTrace is called, so the manager is handed
                 // the shape in its final position.
                 case MotionEvent.ACTION_UP: {
                     if (isInShapeEditMode) {
                         bounds.onUpEvent();
                         invalidate();
                         isInShapeEditMode = false;
                         ret = true;
                         ((DoodleTraceManager) getTraceManager()).changeTrace(curShapeTrace);
                     }
                     break;
                 }
             }
        }
        return ret;
    }
    /**
     * True only when the doodle rect exists and is strictly taller than the view; equal heights
     * mean no scrolling.
     */
    private boolean needScroll(){
        Rect r = doodleMeta.getDoodleRect();
        if (r != null && getHeight() < r.height()) {
            return true;
        }
        return false;
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        L.d(this, String.format("onSizeChanged in DoodleView : w= %d, h = %d, oldw = %d, oldh = %d", w, h, oldw, oldh));
        if ((w == 0) || (h == 0)) {
            return;
        }
        if (mViewBackgroundBitmap != null) { // rebuilt at the new size by drawBackground
            mViewBackgroundBitmap.recycle();
            mViewBackgroundBitmap = null;
        }

        if ((mBitmap != null)) {
            if ((mBitmap.getWidth() == w) && (mBitmap.getHeight() == h)) {
                L.d(this, "in onsizeChanged(), no need to create mBitmap");
                return;
            } else {
                mBitmap.recycle();
                mBitmap = null;
                L.w(this, "in onSizeChanged(), recycle mBitmap");
            }
        }

        try {
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas.setBitmap(mBitmap);
        } catch (OutOfMemoryError oom) {
            L.e(this, "create bitmap of the canvas out of memory");
        }
        L.w(this, "in onSizeChanged(), create mBitmap, width = " + w + ", height = " + h);
    }
    
    /**
     * Creates the cache only when none exists and the view has a non-zero size; if creation
     * throws, it leaves mBitmap null and returns.
     */
    private void initBitmap() {
        if ((mBitmap != null)) {
            return;
        }

        if ((getWidth() > 0) && (getHeight() > 0)) {
            try {
                mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            } catch (Throwable throwable) {
                if (mBitmap != null) {
                    mBitmap.recycle();
                    mBitmap = null;
                }
                return;
            }

            mCanvas.setBitmap(mBitmap);

            L.d(this, "in initBitmap, create mBitmap, width = "
                            + getWidth()
                            + ", height = "
                            + getHeight());
        }
    }

    /**
     * Strokes a 4-pixel frame in the holo green colour around the whole view.
     */
    private void drawViewBounds(Canvas canvas) {
        mBoundsPaint.setStrokeWidth(4);
        mBoundsPaint.setStyle(Paint.Style.STROKE);
        int color = mContext.getResources().getColor(R.color.holo_green_dark);
        mBoundsPaint.setColor(color);
        mViewRect.set(0, 0, this.getWidth(), this.getHeight());
        canvas.drawRect(mViewRect, mBoundsPaint);
    }
    /**
     * Draw the doodle background, shifted by the current vertical scroll
     * offset, into a view-sized bitmap and then onto the given canvas.
     * 
     * @param canvas
     */
    private void drawBackground(Canvas canvas) {
        Bitmap bg = doodleMeta.getDoodleBackground();
        if (bg != null) {
            // Created once per view size and reused on each draw.
            if (mViewBackgroundBitmap == null && getWidth() > 0 && getHeight() > 0) {
                try {
                    mViewBackgroundBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                            Bitmap.Config.ARGB_8888);
                } catch (Throwable e) {
                    L.e(this, "create mViewBackgroundBitmap exception : " + e);
                    if (mViewBackgroundBitmap != null) {
                        mViewBackgroundBitmap.recycle();
                        mViewBackgroundBitmap = null;
                    }
                    return;
                }
                mViewBackgroundCanvas = new Canvas(mViewBackgroundBitmap);
            }
            if (mViewBackgroundCanvas != null) {
                // Shifts the background up by the scroll. With offset 1000, background row 1000
                // lands at the view top.
                mViewBackgroundCanvas.drawBitmap(bg, 0, -canvas_y_offset, null);
                canvas.drawBitmap(mViewBackgroundBitmap, 0, 0, null);
            }
        }
    }

    /**
     * Draw the content of the view, the content exactly was moved when
     * vertically scrolled, so we should restore the canvas to origin before the
     * next draw action.
     * 
     * @param canvas
     * @param withViewBounds
     */
    private void drawContent(Canvas canvas, boolean withViewBounds) {
        // Only the background and what super.onDraw draws sit inside the translated save/restore
        // block. The in-progress trace is drawn unshifted because its points stay in view
        // coordinates until handlePossibleOffsetOnActionUp moves them.
        Bitmap bg = doodleMeta.getDoodleBackground();
        L.d(this, "background = " + bg);
        canvas.save();
        if (needScroll()) {
            canvas.translate(0, -canvas_y_offset);
        }
        if (bg == null) {
            canvas.drawColor(getResources().getColor(R.color.note_doodle_bg_color));
        } else {
            canvas.drawBitmap(bg, 0, 0, null);
        }
        super.onDraw(canvas);
        canvas.restore();
        
        if (curTrace != null) {
            curTrace.drawTrace(canvas, 1);
        }
        // draw the bounds of the shape being drawn or of the last shape trace
        ITrace lastShape = getTraceManager().getLastTrace();
        // Draws bounds either for an in-progress shape that has content, or for the last finished
        // shape while nothing is being drawn and the input type is still a shape.
        if (((curTrace != null) && (curTrace instanceof DoodleShapeTrace) && (!((DoodleShapeTrace)curTrace).isEmpty()))
                || (((curTrace == null) && (lastShape != null) && (lastShape instanceof DoodleShapeTrace)) && isShape4InputType(inputType))) {
            DoodleShapeTrace shapeTrace = (DoodleShapeTrace) (curTrace != null ? curTrace : lastShape);
            L.d(this, "curTrace = " + curTrace);
            L.d(this, "trace isEmpty() = " + shapeTrace.isEmpty());
            canvas.save();
            if (curTrace == null && needScroll()) { // a finished shape is in doodle coordinates
                canvas.translate(0, -canvas_y_offset);
            }
            shapeTrace.drawBounds(canvas, 1);
            canvas.restore();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawBackground(canvas);
        if (mBitmap == null) {
            initBitmap();
            drawContent(canvas, true);
        } else {
            /**
             * if curTrace is shape type, we should draw all shape trace, to move
             * curTrace into the cache Bitmap
             */
            if (curTrace != null && !(curTrace instanceof DoodleShapeTrace)) {
                // No scroll translation here, which matches the view coordinates the trace keeps
                // while it is drawn.
                curTrace.drawTrace(mCanvas, 1); 
            } else {// erase, undo, mBitmap size changed, draw all contents
                    // with the old cache mBitmap
                drawContent(mCanvas, true);
            }
            
            try {
                canvas.drawBitmap(mBitmap, 0, 0, null);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

        }
    }

    @Override
    public void handlePossibleOffsetOnActionUp(ITrace curTrace) {
        if (needScroll()) {
            L.d(this, "handleCurTraceOnActionUp() : trace = " + curTrace);
            PenTrace tr = (PenTrace) curTrace;
            tr.mPath.offset(0, canvas_y_offset);
            if (tr instanceof DoodleShapeTrace) { // a shape's path is built from its points
                ((DoodleShapeTrace) tr).mPointFirst.offset(0, canvas_y_offset);
                ((DoodleShapeTrace) tr).mPointLast.offset(0, canvas_y_offset);
            }
        }
    }
    
    /**
     * Releases the cache; a later onDraw rebuilds it through initBitmap.
     */
    public void onDoodleDone(){
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
    
}
