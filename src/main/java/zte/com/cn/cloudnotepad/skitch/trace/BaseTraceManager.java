/*
 * Holds a doodle's traces in drawing order and tracks the bounding box of the touch points
 * reported through onTouch. Traces and box are kept independently. addTrace never changes the box
 * and removals never shrink it; only clear resets both. A value of -1 marks an edge that is still
 * empty. Subclasses build undo and redo on top of this trace list.
 */
package zte.com.cn.cloudnotepad.skitch.trace;

import android.graphics.Canvas;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import zte.com.cn.cloudnotepad.skitch.iface.ITrace;
import zte.com.cn.cloudnotepad.skitch.iface.ITraceManager;
import zte.com.cn.cloudnotepad.skitch.utils.L;

public class BaseTraceManager implements ITraceManager {

    /**
     * Drawing order: later entries paint over earlier ones in drawTraces.
     */
    protected List<ITrace> mTraces = null;
    
    private float leftMost = -1.f;
    private float rightMost = -1.f;
    private float topMost = -1.f;
    private float bottomMost = -1.f;
    
    /**
     * Marks a box edge that has not seen a touch yet.
     */
    private static final float EMPTY_X = -1.f;
    private static final float EMPTY_Y = -1.f;
    
    public BaseTraceManager() {
        super();
        mTraces = new LinkedList<ITrace>();
    }
    
    @Override
    public void addTrace(ITrace trace) {
        mTraces.add(trace);
    }

    @Override
    public void clear() {
        mTraces.clear();
        rightMost = EMPTY_X;
        leftMost = EMPTY_X;
        topMost = EMPTY_Y;
        bottomMost = EMPTY_Y;
    }
    
    @Override
    public BaseTraceManager copy() {        
        return copy(new BaseTraceManager());
    }

    /**
     * Fills the manager it is given, so a subclass can pass its own instance and have the traces
     * and box copied into it. Each trace is duplicated through its own copy.
     */
    public BaseTraceManager copy(BaseTraceManager manager) {
        if (mTraces != null) {
            for (Iterator<ITrace> iter = mTraces.iterator(); iter.hasNext();) {
                ITrace trace = iter.next();
                manager.mTraces.add(trace.copy());
            }
        }
        
        manager.leftMost = this.leftMost;
        manager.rightMost = this.rightMost;
        manager.topMost = this.topMost;
        manager.bottomMost = this.bottomMost;
        return manager;
    }
    
    @Override
    public void drawTraces(Canvas canvas, float scale) {
        if (mTraces != null) {
            for (Iterator<ITrace> iter = mTraces.iterator(); iter.hasNext();) {
                ITrace trace = iter.next();
                trace.drawTrace(canvas, scale);
            }
        }
    }
    
    @Override
    public float getLeftMost() {
        return leftMost;
    }
    
    @Override
    public float getRightMost() {
        return rightMost;
    }
    
    @Override
    public float getTopMost() {
        return topMost;
    }

    @Override
    public float getBottomMost() {
        return bottomMost;
    }
    
    @Override
    public boolean isEmpty() {
        // Reports empty when there are no traces or when the box has collapsed to one point. That
        // includes the all -1 state after clear and the state after a single touch.
        return mTraces == null || mTraces.size() == 0 || (leftMost == rightMost && topMost == bottomMost);
    }

    /**
     * Widens the box to include the point. For example, touches at (10, 20) then (5, 30) give left
     * 5, right 10, top 20 and bottom 30.
     */
    @Override
    public void onTouch(float x, float y) {
        if (leftMost == EMPTY_X || x < leftMost) {
            leftMost = x;
        }
        if (rightMost == EMPTY_X || x > rightMost) {
            rightMost = x;
        }
        if (topMost == EMPTY_Y || y < topMost) {
            topMost = y;
        }
        if (bottomMost == EMPTY_Y || y > bottomMost) {
            bottomMost = y;
        }
    }
    
    @Override
    public ITrace removeLastTrace() {
        ITrace trace = null;
        if (mTraces != null && mTraces.size() > 0) {
            trace = mTraces.remove(mTraces.size() - 1);
        }
        
        return trace;
    }
    
    @Override
    public boolean removeTrace(ITrace trace) {
        if (mTraces != null && mTraces.size() > 0) {
            // Removes the first element equal to trace, as List.remove(Object) does.
            return mTraces.remove(trace);
        }
        
        return false;
    }
    
    @Override
    public ITrace getLastTrace() {
        return (mTraces != null && mTraces.size() > 0) ? mTraces.get(mTraces.size() - 1) : null;
    }

    /**
     * There is no redo at this level; it always returns false, and DoodleTraceManager overrides
     * it.
     */
    @Override
    public boolean restoreLastTrace() {
        L.d(this, "in restoreLastTrace()");
        return false;
    }

    public String toString() {
        return String.format("in BaseTraceManager : leftMost = %f, rightMost= %f, topMost = %f, bottomMost= %f, mTraces.size()=%d", 
                leftMost, rightMost, topMost, bottomMost, mTraces.size());
    }
}
