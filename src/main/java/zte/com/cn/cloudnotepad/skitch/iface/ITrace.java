/*
 * Single-stroke contract: start at a point, extend it point by point, then draw it on a Canvas
 * with a vertical offset dy.
 */
package zte.com.cn.cloudnotepad.skitch.iface;

import android.graphics.Canvas;

public interface ITrace {
	
	public void startTrace(float x,float y);
	
	public void continueTrace(float x,float y);
	
	public void drawTrace(Canvas canvas,float dy);
	
	public boolean isEmpty();
	
	public ITrace copy();
}
