/*
 * Abstract ImageView canvas that turns touch gestures into traces and draws them through a trace
 * manager supplied by the subclass. Every touch first reports its point to the manager. DOWN then
 * creates a trace from createTraceTool and starts it, MOVE extends it (or starts one if no DOWN
 * was seen), and UP finishes a non-empty trace, hands it to the manager and calls the offset hook.
 * curTrace holds the trace in progress between these events, and onDraw asks the manager to draw
 * its traces, passing 1.
 */
package zte.com.cn.cloudnotepad.skitch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import zte.com.cn.cloudnotepad.skitch.iface.ITrace;
import zte.com.cn.cloudnotepad.skitch.iface.ITraceManager;

/**
 * 用于些抽像CanvasView
 *
 */
public  abstract class AbstractCanvasView extends ImageView 
{
	protected abstract ITraceManager getTraceManager();
	/**
	 * 由使用者（如DoodleCanvasView)根据绘制的工具
	 * 如铅笔（DoodleCanvasView）去动态创建相应的TraceTool
	 */
	protected abstract ITrace createTraceTool();
	
	/**
	 * Trace in progress between DOWN/MOVE and UP. It is null when no gesture is active and after
	 * clearScreen.
	 */
	public ITrace curTrace;

	public AbstractCanvasView(Context context) {
		super(context);
	}

	public AbstractCanvasView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AbstractCanvasView(Context context, AttributeSet attrs, 
				int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * 清除屏幕
	 */
	public void clearScreen() {
		curTrace = null;
		getTraceManager().clear();
		invalidate();
	}
	@Override
	public void onDraw(Canvas canvas) {
		getTraceManager().drawTraces(canvas, 1);
	}
	
	/**
	 * ACTION_UP 时对已完成轨迹的额外处理，默认不做任何事，
	 * 如果有特殊需要可以overide此方法
	 * @param tTrace
	 */
	public void handlePossibleOffsetOnActionUp(ITrace tTrace) {
		
	}
	/**
	 * 处理触摸事件，记录绘制轨迹
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
        float y = event.getY();
        boolean ret = true;
        ITraceManager traceManager = getTraceManager();
        // Called for every action before the switch, including actions that end up returning
        // false.
        traceManager.onTouch(x, y);
	    switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	            curTrace = createTraceTool();
	            curTrace.startTrace(x, y);
	            invalidate();
	            break;
	            
	        case MotionEvent.ACTION_UP:
	            // An empty trace is dropped without being added. curTrace is reset either way, so
	            // the next MOVE without a DOWN starts a new trace.
	            if (curTrace != null && !curTrace.isEmpty()) {
	            	curTrace.continueTrace(x, y);
					traceManager.addTrace(curTrace);
					handlePossibleOffsetOnActionUp(curTrace);
	            	
	            	invalidate();
	            }
	            curTrace = null;
	            break;
	            
	        case MotionEvent.ACTION_MOVE: 
	        	if (curTrace == null) {
	        		curTrace = createTraceTool();
	        		curTrace.startTrace(x, y);
	        	} else {
		            curTrace.continueTrace(x, y);
	        	}
	            invalidate();
	            break;
	            
	        // Other actions, such as ACTION_CANCEL, return false and leave curTrace as it is.
	        default:
	        	ret = false;
	    }
		return ret;
	}

}
