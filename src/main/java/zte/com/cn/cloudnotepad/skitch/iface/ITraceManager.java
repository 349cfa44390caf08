/*
 * Collection contract for ITrace strokes: add, remove, restore and draw them with an offset, feed
 * touch points, copy the whole set, and report the extreme left, right, top and bottom
 * coordinates.
 */
package zte.com.cn.cloudnotepad.skitch.iface;

import android.graphics.Canvas;

public interface ITraceManager {

	public void addTrace(ITrace trace);
	
	public void drawTraces(Canvas canvas,float dy);
	
	public void onTouch(float x,float y);
	
	public boolean isEmpty();
	
	public void clear();
	
	public ITrace removeLastTrace();
	
	public ITrace getLastTrace();
	
	public boolean removeTrace(ITrace trace);
	
	public float getLeftMost();
	
	public float getRightMost();
	
	public float getTopMost();
	
	public float getBottomMost();
	
	public boolean restoreLastTrace();
	
	public ITraceManager copy();
}
