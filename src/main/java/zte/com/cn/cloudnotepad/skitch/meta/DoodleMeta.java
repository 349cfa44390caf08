/*
 * Holds the state of one doodle: its trace manager, paint and eraser widths, paint color, a
 * bounding rect, an optional background bitmap and a new flag. Widths start from the values stored
 * on the NoteApp instance, and the width setters write back there, so a DoodleMeta created later
 * starts with the last width that was set. Emptiness and cleanup are delegated to the trace
 * manager.
 */
package zte.com.cn.cloudnotepad.skitch.meta;

import android.graphics.Bitmap;
import android.graphics.Rect;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.skitch.iface.ISkitchMeta;
import zte.com.cn.cloudnotepad.skitch.iface.ITraceManager;
import zte.com.cn.cloudnotepad.skitch.iface.SkitchConsts;
import zte.com.cn.cloudnotepad.skitch.trace.DoodleTraceManager;

public class DoodleMeta implements ISkitchMeta,SkitchConsts.Doodle {
	
	private boolean isNew;
	
	private ITraceManager traceManager;
	
	private float paintWidth;
	
	private float eraserWidth;
	
	private int paintColor;
	
	private Bitmap mBackground;
	
	public DoodleMeta() {
		traceManager = new DoodleTraceManager();
		paintWidth = NoteApp.getInstance().getDoodlePaintWidth();
		eraserWidth = NoteApp.getInstance().getDoodleEraserWidth();
		paintColor = DEFAULT_PAINT_COLOR;
		isNew = true;
		mBackground = null;
	}
	
	/**
	 * Starts from a fresh DoodleMeta and overwrites its fields: the trace manager is copied
	 * through its own copy(), the rect is duplicated, and the background is duplicated with
	 * Bitmap.createBitmap.
	 */
	public DoodleMeta copy() {
		DoodleMeta doodleMeta = new DoodleMeta();
		doodleMeta.setIsNew(isNew);
		doodleMeta.setPaintColor(paintColor);
		// Widths are assigned directly because the setters would also write them back to NoteApp.
		doodleMeta.paintWidth = paintWidth;
		doodleMeta.eraserWidth = eraserWidth;
		doodleMeta.setTraceManager(traceManager.copy());
		if (doodleRect == null) {
			doodleMeta.setDoodleRect(null);
		} else {
			doodleMeta.setDoodleRect(new Rect(doodleRect));
		}
		if (mBackground == null) {
			doodleMeta.setDoodleBackground(null);
		} else {
			// If copying the bitmap throws, for example when memory runs out, the copy is returned
			// without a background instead of failing.
			try {
				doodleMeta.setDoodleBackground(Bitmap.createBitmap(mBackground));
			} catch (Throwable e) {
				if (doodleMeta.getDoodleBackground() != null) {
					doodleMeta.getDoodleBackground().recycle();
					doodleMeta.setDoodleBackground(null);
				}
			}
		}
		return doodleMeta;
	}
	
	public int getPaintColor() {
		return paintColor;
	}
	
	public float getPaintWidth() {
		return paintWidth;
	}
	
	public float getEraserWidth() {
		return eraserWidth;
	}
	
	private Rect doodleRect;
	
	public Rect getDoodleRect() {
	    return doodleRect;
	}
	
	public void setDoodleRect(Rect tempRect) {
	    doodleRect=tempRect;
	}
	
	public Bitmap getDoodleBackground() {
		return mBackground;
	}
	
	public void setDoodleBackground(Bitmap bitmap) {
		mBackground = bitmap;
	}
	
	public ITraceManager getTraceManager() {
		return traceManager;
	}

	@Override
	public boolean isEmpty() {
		
		// A missing trace manager counts as empty.
		return traceManager == null || traceManager.isEmpty() ;
	}

	@Override
	public boolean isNew() {

		return isNew;
	}

	@Override
	public void onDestroy() {

		if (traceManager != null) {
			traceManager.clear();
		}
	}

	@Override
	public void setIsNew(boolean val) {

		isNew = val;
	}
	
	public void setPaintColor(int color) {
		paintColor = color;
	}
	
	public void setPaintWidth(float w) {
		NoteApp.getInstance().setDoodlePaintWidth(w);
		paintWidth = w;
	}
	
	public void setEraserWidth(float w) {
		NoteApp.getInstance().setDoodleEraserWidth(w);
		eraserWidth = w;
	}
	
	public void setTraceManager(ITraceManager manager) {
		traceManager = manager;
	}
}
