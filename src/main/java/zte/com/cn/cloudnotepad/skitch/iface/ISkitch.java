/*
 * Drawing-surface contract: produces a Bitmap, takes ISkitchMeta state, and offers paint color and
 * width, undo and trash.
 */
package zte.com.cn.cloudnotepad.skitch.iface;

import android.graphics.Bitmap;

public interface ISkitch {

	Bitmap getBitmap();

	void initSkitchMeta(ISkitchMeta meta);

	void setPaintColor(int color);

	void setPaintWidth(float width);

	int getPaintColor();

	float getPaintWidth();

	void undo();

	void trash();
}
