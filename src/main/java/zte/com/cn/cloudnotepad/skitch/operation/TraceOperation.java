/*
 * Captures one trace at one moment. It holds a private copy of the trace's path and paint, plus
 * both end points when the trace is a shape, along with a reference to the live trace it came
 * from. The undo logic compares mTrace by identity and writes mData back into that live trace.
 */
package zte.com.cn.cloudnotepad.skitch.operation;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import zte.com.cn.cloudnotepad.skitch.iface.ITrace;
import zte.com.cn.cloudnotepad.skitch.trace.DoodleShapeTrace;
import zte.com.cn.cloudnotepad.skitch.trace.PenTrace;

public class TraceOperation {
    public ITrace mTrace;
    public PenTrace mData;
    
    /**
     * The trace must be a PenTrace, or the casts below throw ClassCastException.
     */
    public TraceOperation(ITrace trace) {
        mTrace = trace;
        if (mTrace instanceof DoodleShapeTrace) {
            mData = new DoodleShapeTrace(((DoodleShapeTrace)mTrace).mType);
            PointF first = ((DoodleShapeTrace)trace).mPointFirst;
            PointF last = ((DoodleShapeTrace)trace).mPointLast;

            ((DoodleShapeTrace)mData).mPointFirst = new PointF(first.x, first.y);
            ((DoodleShapeTrace)mData).mPointLast = new PointF(last.x, last.y);
        } else {
            mData = new PenTrace();
        }
        mData.mPath = new Path(((PenTrace)trace).mPath);
        mData.mPaint = new Paint(((PenTrace)trace).mPaint);
    }

    /**
     * Snapshots the current state of mTrace again rather than duplicating mData.
     */
    public TraceOperation copy() {
        return new TraceOperation(mTrace);
    }
    
    public String toString() {
        return "TraceOperation : [ mTrace = " + mTrace +  ",mPath = " + mData.mPath + ",mPaint = " + mData.mPaint + "]";
    }
}
