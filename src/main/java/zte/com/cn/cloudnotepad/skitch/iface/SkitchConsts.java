/*
 * Shared constants for doodle and handwriting, mostly read from dimension resources through the
 * NoteApp singleton's Resources. The nested Doodle and HandWrite interfaces inherit every shared
 * value and add their own, so an implementing class sees both sets unqualified. All values are
 * computed once, when the interface is first initialised.
 */
package zte.com.cn.cloudnotepad.skitch.iface;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;

public interface SkitchConsts {

	/**
	 * Evaluated during interface initialisation, so NoteApp.getInstance() must already return the
	 * application when any constant here is first read, or initialisation fails.
	 */
	Resources RES = NoteApp.getInstance().getResources();

	int COLOR_COUNT = 6;

	int DEFAULT_PAINT_COLOR = 0xff000000;

	float DEFAULT_PAINT_WIDTH = RES.getDimension(R.dimen.skitch_default_paint_width);

	float DEFAULT_HANDWRITE_PAINT_WIDTH = RES.getDimension(R.dimen.skitch_paint_width_3);
	
	float DEFAULT_DOODLE_ERASER_WIDTH = RES.getDimension(R.dimen.doodle_default_eraser_width);

	float MAX_PAINT_WIDTH = RES.getDimension(R.dimen.skitch_max_paint_width);

	float MIN_DOODLE_PAINT_WIDTH = RES.getDimension(R.dimen.skitch_min_paint_width);

	/**
	 * Takes the doodle minimum, not MIN_HANDWRITE_PAINT_WIDTH.
	 */
	float MIN_PAINT_WIDTH = MIN_DOODLE_PAINT_WIDTH;

	float MIN_HANDWRITE_PAINT_WIDTH = RES.getDimension(R.dimen.handwrite_min_paint_width);

	float SLIDER_BG_H = RES.getDimension(R.dimen.skitch_slider_background_height);

	float SLIDER_H = RES.getDimension(R.dimen.skitch_slider_height);

	float SLIDER_L_PAD = RES.getDimension(R.dimen.skitch_slider_left_pad);

	float SLIDER_R_PAD = RES.getDimension(R.dimen.skitch_slider_right_pad);

	float SLIDER_TOP_PAD = RES.getDimension(R.dimen.skitch_slider_right_pad);

	public interface Doodle extends SkitchConsts {
		
		/**
		 * getDimensionPixelSize rounds to whole pixels; the int result is widened to float.
		 */
		float MARGIN_VERTICAL = RES.getDimensionPixelSize(R.dimen.doodle_margin_vertical);
		float PAD = RES.getDimensionPixelSize(R.dimen.doodle_pad);
	}

	public interface HandWrite extends SkitchConsts {

		int GLNOTEX = 0;
		int GLFAST = 1;
		int GLSLOW = 2;
		/**
		 * Read from NoteApp once, so a later change to the stored word height does not reach this
		 * constant.
		 */
		int WORD_HEIGHT = NoteApp.getInstance().getHandwriteWordHeight();
		int BLANK_WIDTH = RES.getDimensionPixelSize(R.dimen.handwrite_blank_width);
		/**
		 * A single shared bitmap, BLANK_WIDTH by WORD_HEIGHT; HandwriteMeta recognises it by
		 * reference, so it must stay the same object.
		 */
		Bitmap BLANK_CHARACTER = Bitmap.createBitmap(BLANK_WIDTH, WORD_HEIGHT,Bitmap.Config.ARGB_8888);
		float HEADER_W = RES.getDimensionPixelSize(R.dimen.handwrite_header_width);
		int LINE_COLOR = Color.parseColor("#CCCBCC");
		int LINE_STROKE = RES.getDimensionPixelSize(R.dimen.handwrite_line_stroke);
		int PADDING_BOTTOM = RES.getDimensionPixelSize(R.dimen.handwrite_padding_bottom);
		int PADDING_TOP = RES.getDimensionPixelSize(R.dimen.handwrite_padding_top);
		/**
		 * A shared 1×1 bitmap, likewise recognised by reference rather than by content.
		 */
		Bitmap RETURN_CHARACTER = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		int SPACING = RES.getDimensionPixelSize(R.dimen.handwrite_spacing);
		/**
		 * With PADDING_TOP 8, WORD_HEIGHT 60 and PADDING_BOTTOM 12, a line is 8 + 60 + 12 = 80
		 * pixels tall.
		 */
		int LINE_HEIGHT = PADDING_TOP + WORD_HEIGHT + PADDING_BOTTOM;
		int MODE_NORMAL = 0;
		int MODE_GL = 1;
		long MODE_TIME_THRESHOLD = 60;
	}
}
