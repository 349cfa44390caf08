/*
 * Keeps an undo stack and a redo stack of trace snapshots for the doodle editor. New operations
 * are appended to mList. removeLastOp moves the newest one to mRemovedList and restoreLastOp moves
 * it back, so both lists act as stacks whose tail is the top. Every change to either stack except
 * clearRemovedList notifies the registered listener, so callers can refresh their undo and redo
 * state from getUndoCount and getRedoCount.
 */
package zte.com.cn.cloudnotepad.skitch.operation;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import zte.com.cn.cloudnotepad.skitch.iface.IDoodleChangeListener;
import zte.com.cn.cloudnotepad.skitch.utils.L;

public class DoodleOperationManager {
    private IDoodleChangeListener mListener = null;
    
    /**
     * Undo stack, newest operation last; its size is the undo count.
     */
    private List<TraceOperation> mList = null;
    /**
     * Redo stack filled by removeLastOp, newest last; its size is the redo count.
     */
    private List<TraceOperation> mRemovedList = null;
    
    public DoodleOperationManager() {
        mList = new LinkedList<TraceOperation>();
        mRemovedList = new LinkedList<TraceOperation>();
    }
    
    /**
     * Deep copies both stacks through TraceOperation.copy and keeps their order, but the copy
     * shares the same listener object as the original.
     */
    public DoodleOperationManager copy() {
        L.d(this, "in DoodleOperationManager copy(), mList = " + mList);
        DoodleOperationManager manager = new DoodleOperationManager();
        if (mList != null) {
            for (Iterator<TraceOperation> iter = mList.iterator(); iter.hasNext();) {
                TraceOperation op = iter.next();
                manager.mList.add(op.copy());
            }
        }
        if (mRemovedList != null) {
            for (Iterator<TraceOperation> iter = mRemovedList.iterator(); iter.hasNext();) {
                TraceOperation op = iter.next();
                manager.mRemovedList.add(op.copy());
            }
        }
        manager.mListener = this.mListener;
        return manager;
    }

    public void clear() {
        mList.clear();
        mRemovedList.clear();
        if (mListener != null) {
            mListener.onChange();
        }
    }
    
    public boolean addPathOp(TraceOperation op) {
        boolean result = mList.add(op);
        if (mListener != null) {
            mListener.onChange();
        }
        return result;
    }
    
    public TraceOperation getLastOp() {
        return mList.size() > 0 ? mList.get(mList.size() - 1) : null;
    }
    
    /**
     * Undo step: pops the newest operation onto the redo stack and returns it. When nothing is
     * left to undo it returns null and does not notify the listener.
     */
    public TraceOperation removeLastOp() {
        if (mList.size() > 0) {
            TraceOperation op = mList.remove(mList.size() - 1);
            mRemovedList.add(op);
            L.d(this, "listener = " + mListener);
            if (mListener != null) {
                mListener.onChange();
            }
            return op;
        }
        
        return null;
    }
    
    public TraceOperation getLastRemovedOp() {
        return mRemovedList.size() > 0 ? mRemovedList.get(mRemovedList.size() - 1) : null;
    }

    /**
     * Redo step: with undo [a] and redo [b, c], c moves back, leaving undo [a, c] and redo [b]. An
     * empty redo stack makes this a silent no-op.
     */
    public void restoreLastOp() {
        if (mRemovedList.size() > 0) {
            TraceOperation op = mRemovedList.remove(mRemovedList.size() - 1);
            mList.add(op);
            L.d(this, "in restoreLastOp, op = " + op);
            if (mListener != null) {
                mListener.onChange();
            }
        }
    }

    /**
     * Unlike the other mutators, this does not notify the listener.
     */
    public void clearRemovedList() {
        mRemovedList.clear();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("mList : [ ");
        if (mList != null) {
            for (int i = 0; i < mList.size(); i++) {
                sb.append(mList.get(i));
                sb.append("\n");
            }
        } else {
            sb.append("null");
        }
        sb.append("]");
        return sb.toString();
    }

    public void setDoodleChangeListener(IDoodleChangeListener listener) {
        mListener = listener;
    }
    
    public int getUndoCount() {
        return mList.size();
    }
    
    public int getRedoCount() {
        return mRemovedList.size();
    }
}
