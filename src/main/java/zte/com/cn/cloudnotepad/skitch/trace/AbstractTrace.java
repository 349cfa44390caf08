/*
 * Keeps the latest point and the one before it; each start or continue call shifts the current
 * point into the last slot. For example, startTrace(10, 10) then continueTrace(20, 15) leaves the
 * last point at (10, 10).
 */
package zte.com.cn.cloudnotepad.skitch.trace;

import zte.com.cn.cloudnotepad.skitch.iface.ITrace;

public abstract class AbstractTrace implements ITrace {    
    private float mCurrentX = 0.f;
    private float mCurrentY = 0.f;
    private float mLastX = 0.f;
    private float mLastY = 0.f;
    
    private void innerTrace(float fx, float fy) {
        mLastX = mCurrentX;
        mLastY = mCurrentY;
        mCurrentX = fx;
        mCurrentY = fy;
    }
    
    @Override
    public void continueTrace(float fx, float fy) {
        innerTrace(fx, fy);
    }
    
    protected float getLastX() {
        return mLastX;
    }
    
    protected float getLastY() {
        return mLastY;
    }
    
    @Override
    public void startTrace(float fx, float fy) {
        innerTrace(fx, fy);
    }
}
