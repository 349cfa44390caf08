/*
 * A frame layout that inflates write_view and forwards the IWrite calls to the inner view found by
 * write_view_normal. setHandWriteCanvas stores the canvas and wraps it, with this layout, in a
 * HandWriteMonitor that is handed to the inner view. finishWrite and onFinishWrite use those
 * fields, so setHandWriteCanvas must be called before them.
 */
package zte.com.cn.cloudnotepad.skitch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.skitch.iface.IHandWrite;
import zte.com.cn.cloudnotepad.skitch.iface.IWrite;
import zte.com.cn.cloudnotepad.skitch.utils.L;

public class WriteViewLayout extends FrameLayout implements IWrite {
	public IWrite mWriteView;
	private IHandWrite mCanvas;

	public WriteViewLayout(Context context) {
		this(context, null);
	}

	public WriteViewLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WriteViewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.write_view, this, true);
		// The view with this id must implement IWrite and also be a View, or the casts fail.
		mWriteView = (IWrite) this.findViewById(R.id.write_view_normal);

		((View) mWriteView).setVisibility(View.VISIBLE);
	}

	@Override
	public void finishWrite() {
		// The write is finished only when the monitor reports that one has started, so a repeated
		// call does nothing.
		if (mMonitor.writeStarted())
			mMonitor.finishWrite();
	}

	@Override
	public void getCharacter(IGetBitmap listener) {
		L.d(this,  "getCharacter() called");
		// Anything thrown by the inner view is dropped, so the caller sees no error.
		try {
			this.mWriteView.getCharacter(listener);
		} catch (Throwable t) {
		}
	}

	/**
	 * initialize writing-related attributes
	 */
	public void init(float density, int w, int h) {
		this.mWriteView.init(density, w, h);
	}

	@Override
	public void onFinishWrite() {
		L.d("devtag", "onFinishWrite() called");
		this.mWriteView.onFinishWrite();
		// After the inner view finishes, the canvas is asked to redraw itself.
		mCanvas.invalidateCanvas();
	}

	@Override
	public void onStartWrite() {
		this.mWriteView.onStartWrite();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		L.d(this,  "on Touch for writeviewlayout called.");
		mWriteView.onTouchEvent(event);
		// Always returns true, so the layout keeps getting the rest of the gesture.
		return true;
	}

	private HandWriteMonitor mMonitor;

	@Override
	public void setHandWriteCanvas(IHandWrite ihw) {
		this.mCanvas = ihw;
		// A new monitor is built on each call and replaces the one the inner view had before.
		mMonitor = new HandWriteMonitor(ihw, this);
		this.mWriteView.setHandWriteCanvas(ihw);
		mWriteView.setTouchMonitor(mMonitor);
	}

	@Override
	public void setTouchMonitor(HandWriteMonitor hwMonitor) {
		this.mWriteView.setTouchMonitor(hwMonitor);
	}

	public void onHandwriteDone() {
		// Calls the inner view directly and skips the monitor check that finishWrite does.
		this.mWriteView.finishWrite();
	}

}
