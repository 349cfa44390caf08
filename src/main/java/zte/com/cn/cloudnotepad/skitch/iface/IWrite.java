/*
 * Handwriting-input contract: initialised with density and screen size, given an IHandWrite canvas
 * and a HandWriteMonitor, fed MotionEvents, and asked for the written character as a Bitmap, which
 * arrives through the nested IGetBitmap callback.
 */
package zte.com.cn.cloudnotepad.skitch.iface;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import zte.com.cn.cloudnotepad.skitch.view.HandWriteMonitor;

public interface IWrite {

	public void init(float density,int screen_width,int screen_height);
	
	public void setHandWriteCanvas(IHandWrite canvas);
	
	public void setTouchMonitor(HandWriteMonitor monitor);
	
	public boolean onTouchEvent(MotionEvent event);	
	
	public void finishWrite();
	
	public void getCharacter(IGetBitmap listener);
	
	public void onStartWrite();
	
	public void onFinishWrite();
	
	public interface IGetBitmap {
		
		public void onBitmapObtained(Bitmap bitmap);
	}
}
