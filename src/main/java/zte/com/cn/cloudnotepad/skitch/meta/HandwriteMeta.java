/*
 * Holds a handwriting session's character bitmaps along with its paint width and color. copy
 * duplicates every bitmap, so the original and the copy can be destroyed independently. onDestroy
 * and trash recycle the bitmaps but skip the shared BLANK_CHARACTER and RETURN_CHARACTER. Each
 * call to setPaintWidth also saves the width in NoteApp, and a new instance starts from that saved
 * width.
 */
package zte.com.cn.cloudnotepad.skitch.meta;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.skitch.iface.ISkitchMeta;
import zte.com.cn.cloudnotepad.skitch.iface.SkitchConsts;

public class HandwriteMeta implements ISkitchMeta, SkitchConsts.HandWrite {

	private boolean isNew = true;

	private List<Bitmap> wordWidthList;

	private float paintWidth;

	private int paintColor;

	public HandwriteMeta() {

		wordWidthList = new ArrayList<Bitmap>();
		// Starts from the last width saved through setPaintWidth on any instance.
		paintWidth = NoteApp.getInstance().getHandWritePaintWidth();
		paintColor = SkitchConsts.DEFAULT_PAINT_COLOR;
	}

	public HandwriteMeta copy() {
		HandwriteMeta meta = new HandwriteMeta();

		meta.setIsNew(isNew);
		// Goes through the setter, so copying also writes this width back to NoteApp.
		meta.setPaintWidth(paintWidth);
		meta.setPaintColor(paintColor);
		ArrayList<Bitmap> list = new ArrayList<Bitmap>();
		Iterator<Bitmap> iter = wordWidthList.iterator();
		while (iter.hasNext()) {
			Bitmap bitmap = iter.next();
			// Each entry becomes a new mutable bitmap, so the two lists share no Bitmap objects.
			list.add(bitmap.copy(bitmap.getConfig(), true));
		}
		meta.setWordWidthList(list);
		return meta;
	}

	public float getPaintWidth() {
		return paintWidth;
	}

	public int getPaintColor() {
		return paintColor;
	}

	/**
	 * Returns the live list; changes a caller makes to it change this meta.
	 */
	public List<Bitmap> getWordWidthList() {
		return wordWidthList;
	}

	@Override
	public boolean isEmpty() {

		// The null check covers a list replaced with null through setWordWidthList.
		return wordWidthList == null || wordWidthList.size() == 0;
	}

	@Override
	public boolean isNew() {

		return isNew;
	}

	@Override
	public void onDestroy() {

		// the shared blank and return bitmaps must never be recycled
		for (Bitmap item : wordWidthList) {
			// The check compares references, so an equal-looking bitmap that is not the shared
			// instance is still recycled.
			if (item!= BLANK_CHARACTER && item!=RETURN_CHARACTER) {
				item.recycle();
			}
		}

	}

	@Override
	public void setIsNew(boolean val) {

		isNew = val;
	}

	public void setPaintWidth(float width) {
		NoteApp.getInstance().setHandWritePaintWidth(width);
		paintWidth = width;
	}

	public void setPaintColor(int color) {
		paintColor = color;
	};

	public void setWordWidthList(List<Bitmap> list) {
		// Stores the caller's list itself, without copying it.
		wordWidthList = list;
	}

	public void trash() {

		// Recycles the old bitmaps first and then drops the list that still holds them, so no
		// recycled bitmap stays reachable from this meta.
		onDestroy();
		wordWidthList = new ArrayList<Bitmap>();
	}

}
