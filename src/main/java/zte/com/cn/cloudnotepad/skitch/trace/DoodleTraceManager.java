/*
 * Adds undo and redo to the trace list by pairing it with a DoodleOperationManager. Each added or
 * changed trace pushes a TraceOperation snapshot. Undo pops the newest snapshot and then either
 * reverts the current last trace to the previous snapshot of that same object or moves the trace
 * to mRemovedTraces; redo reverses these two cases. Traces are edited in place rather than
 * replaced, so references held elsewhere see each revert.
 */
package zte.com.cn.cloudnotepad.skitch.trace;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import zte.com.cn.cloudnotepad.skitch.iface.IDoodleChangeListener;
import zte.com.cn.cloudnotepad.skitch.iface.ITrace;
import zte.com.cn.cloudnotepad.skitch.operation.DoodleOperationManager;
import zte.com.cn.cloudnotepad.skitch.operation.TraceOperation;
import zte.com.cn.cloudnotepad.skitch.utils.L;

public class DoodleTraceManager extends BaseTraceManager {
    
    /**
     * Traces taken off the canvas by undo or removeTrace, newest last; redo takes from the tail.
     */
    protected List<ITrace> mRemovedTraces = null;
    
    private DoodleOperationManager mOpManager;
    
    public DoodleTraceManager() {
        super();
        mRemovedTraces = new LinkedList<ITrace>();
        mOpManager = new DoodleOperationManager();
    }

    @Override
    public void addTrace(ITrace trace) {
        super.addTrace(trace);
        // A fresh trace invalidates the redo history, so both the removed traces and the removed
        // operations are dropped.
        clearRemovedTraces();
        mOpManager.addPathOp(new TraceOperation(trace));
    }

    public void clearRemovedTraces() {
        mRemovedTraces.clear();
        mOpManager.clearRemovedList();
    }
    
    /**
     * Records a new snapshot of an existing trace after it has been modified, so undo can step
     * back to its earlier snapshot.
     */
    public void changeTrace(ITrace trace) {
        L.d(this, "changeTrace()");
        mOpManager.addPathOp(new TraceOperation(trace));
    }

    @Override
    public void clear() {
        super.clear();
        mRemovedTraces.clear();
        mOpManager.clear();
    }
    
    /**
     * The new manager gets copies of the traces, the bounds, the removed traces and the operation
     * history.
     */
    @Override
    public DoodleTraceManager copy() {
        DoodleTraceManager manager = new DoodleTraceManager();
        super.copy(manager);
        if (mRemovedTraces != null) {
            for (Iterator<ITrace> iter = mRemovedTraces.iterator(); iter.hasNext();) {
                ITrace trace = iter.next();
                manager.mRemovedTraces.add(trace.copy());
            }
        }
        
        manager.mOpManager = mOpManager.copy();
        
        return manager;
    }
    
    /**
     * Worked case: addTrace(A) pushes op1 and changeTrace(A) pushes op2. The first undo pops op2;
     * the last op is now op1 for A, and A is the last trace, so A is reset to op1's snapshot and
     * stays on the canvas. The second undo pops op1; no op remains, so A moves to mRemovedTraces.
     */
    @Override
    public ITrace removeLastTrace() {
        TraceOperation removedOp = mOpManager.removeLastOp();
        L.d(this, "remove Last op : " + removedOp);
        ITrace trace = null;
        TraceOperation op = mOpManager.getLastOp();
        L.d(this, "get last op : " + op);
        trace = getLastTrace();
        if (op != null && op.mTrace == trace && trace != null) {
            L.d(this, "in removeLastTrace, setTrace : " + trace);
            setTrace(trace, op);
        } else {
            trace = super.removeLastTrace();
            L.d(this, "in removeLastTrace, removed trace = " + trace);
            if (trace != null) {
                mRemovedTraces.add(trace);
            }
            printListSize();
        }
        
        return trace;
    }

    private void printListSize() {
        L.i(this, "mTraces size = " + mTraces.size());
        L.i(this, "mRemovedTraces size = " + mRemovedTraces.size());
        L.i(this, "undo count = " + mOpManager.getUndoCount());
        L.i(this, "redo count = " + mOpManager.getRedoCount());
    }

    /**
     * Copies the snapshot into the live trace in place: the path is cleared and refilled and the
     * paint is overwritten. End points are copied only when both the trace and the snapshot are
     * shapes.
     */
    private void setTrace(ITrace trace, TraceOperation op) {
        L.w(this, "setTrace() : " + trace);
        PenTrace pt = (PenTrace)trace;
        pt.mPath.reset();
        pt.mPath.addPath(op.mData.mPath);
        pt.mPaint.set(op.mData.mPaint);
        if (trace instanceof DoodleShapeTrace && op.mData instanceof DoodleShapeTrace) {
            DoodleShapeTrace data = (DoodleShapeTrace)op.mData;
            ((DoodleShapeTrace)trace).mPointFirst.set(data.mPointFirst.x, data.mPointFirst.y);
            ((DoodleShapeTrace)trace).mPointLast.set(data.mPointLast.x, data.mPointLast.y);
        }
    }
    
    @Override
    public boolean removeTrace(ITrace trace) {
        if (super.removeTrace(trace)) {
            mRemovedTraces.add(trace);
            return true;
        }
        
        return false;
    }
    
    /**
     * Pops the newest removed trace, or returns null when there is none.
     */
    public ITrace removeLastRemovedTrace() {
        ITrace trace = null;
        if (mRemovedTraces != null && mRemovedTraces.size() > 0) {
            trace = mRemovedTraces.remove(mRemovedTraces.size() - 1);
        }
        
        return trace;
    }
    
    /**
     * Continuing the example above, the first redo finds no last op and op1 on the redo stack, so
     * A returns from mRemovedTraces. The second redo finds op1 and op2 both for A, so A takes
     * op2's snapshot. Both ops are read before restoreLastOp changes the stacks.
     */
    @Override
    public boolean restoreLastTrace() {
        TraceOperation lastOp = mOpManager.getLastOp();
        TraceOperation lastRemovedOp = mOpManager.getLastRemovedOp();
        L.d(this, "in restoreLastTrace, lastRemovedOp = " + lastRemovedOp);

        if (lastRemovedOp == null) {
            return false;
        }

        mOpManager.restoreLastOp();
        boolean result = false;
        // The same trace in both ops means the redone step was a change to a trace still on the
        // canvas, not an add.
        if (lastOp != null && lastOp.mTrace == lastRemovedOp.mTrace) {
            ITrace trace = getLastTrace();
            setTrace(trace, lastRemovedOp);
            result = true;
        } else {
            super.restoreLastTrace();
            ITrace trace = removeLastRemovedTrace();
            L.d(this, "in restoreLastTrace, restored trace = " + trace);
            if (trace != null) {
                mTraces.add(trace);
                result = true;
            }
            printListSize();
        }
        return result;
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("mTraces : [ ");
        
        if (mTraces != null) {
            for (int i = 0; i < mTraces.size(); i++){
                sb.append("trace = " + String.valueOf(mTraces.get(i)));
                sb.append(", mPath = " + ((PenTrace)mTraces.get(i)).mPath);
                sb.append(", mPaint = " + ((PenTrace)mTraces.get(i)).mPaint);
                sb.append("\n");
            }
        } else {
            sb.append("null");
        }
        
        sb.append("]");
        sb.append("\n");
        sb.append(mOpManager + "");
        return sb.toString();
    }
    
    public int getUndoCount() {
        return mOpManager.getUndoCount();
    }
    
    public int getRedoCount() {
        return mOpManager.getRedoCount();
    }

    public void setDoodleChangeListener(IDoodleChangeListener listener) {
        mOpManager.setDoodleChangeListener(listener);
        
    }
}
