/*
 * Extends ISkitch with handwriting actions: appending character bitmaps, blanks and returns,
 * redrawing, toggling the cursor drawer and a writing flag.
 */
package zte.com.cn.cloudnotepad.skitch.iface;

import android.graphics.Bitmap;

public interface IHandWrite extends ISkitch {
	
	public void addCharacter(Bitmap character);
	
	public void addBlank();
	
	public void addReturn();
	
	public void invalidateCanvas();
	
	public void startCursorDrawer();
	
	public void stopCursorDrawer();
	
	public void setIsWriting(boolean writing);
}
