/*
 * Connects a WriteViewLayout to a HandWritePageView that shares one HandwriteMeta, and checks how
 * handwriting turns into glyphs stored in the meta. Touches go through dispatchTouchEvent on the
 * writer, and the main looper is then advanced one second, after which the meta holds one glyph
 * bitmap with ink. It then checks that addBlank followed by two undos empties the meta, and that a
 * glyph already at the page's word size stays drawable once the page stores it.
 */
package zte.com.cn.cloudnotepad.skitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import zte.com.cn.cloudnotepad.skitch.iface.SkitchConsts;
import zte.com.cn.cloudnotepad.skitch.meta.HandwriteMeta;
import zte.com.cn.cloudnotepad.skitch.view.HandWritePageView;
import zte.com.cn.cloudnotepad.skitch.view.WriteViewLayout;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HandwriteTest {

    /**
     * Measures with exact specs and lays out at the origin, so the view has the given size before
     * touches reach it.
     */
    private static void layout(View view, int w, int h) {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Goes through dispatchTouchEvent, so the view's normal dispatch decides who receives the
        // event; down and event times are equal.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void strokesBecomeAGlyphOnThePage() {
        Context context = RuntimeEnvironment.getApplication();
        HandwriteMeta meta = new HandwriteMeta();
        HandWritePageView page = new HandWritePageView(context);
        // The page gets the meta before layout, and the assertions below read the glyphs back from
        // that same meta.
        page.initSkitchMeta(meta);
        layout(page, 480, 400);
        WriteViewLayout writer = new WriteViewLayout(context);
        // The writer is given scale 1 and the same 480x400 size as the page before the page is
        // attached to it.
        writer.init(1f, 480, 400);
        writer.setHandWriteCanvas(page);
        layout(writer, 480, 400);

        touch(writer, MotionEvent.ACTION_DOWN, 100, 100);
        // Ten moves step 20 px right and 15 px down each, from (100, 100) to (300, 250), where the
        // UP lands.
        for (int i = 1; i <= 10; i++) {
            touch(writer, MotionEvent.ACTION_MOVE, 100 + 20 * i, 100 + 15 * i);
        }
        touch(writer, MotionEvent.ACTION_UP, 300, 250);
        // Right after UP the meta is still empty: no glyph exists until time passes.
        assertTrue(meta.isEmpty());

        // Advancing the paused main looper by one second runs the delayed work that turns the
        // stroke into a glyph.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("one glyph after the pause", 1, meta.getWordWidthList().size());
        Bitmap glyph = meta.getWordWidthList().get(0);
        // A new bitmap of the same size and config has no pixels set, so differing from it means
        // the glyph holds ink.
        assertFalse("the glyph has ink", glyph.sameAs(
                Bitmap.createBitmap(glyph.getWidth(), glyph.getHeight(), glyph.getConfig())));

        // The blank goes in after the glyph, and the two undos remove the blank and then the
        // glyph.
        page.addBlank();
        page.undo();
        page.undo();
        assertTrue(meta.isEmpty());

        // a glyph the writer hands over already at the page's size
        int side = (int) (SkitchConsts.HandWrite.WORD_HEIGHT * (context.getResources().getDisplayMetrics().density + 0.5));
        // An all-zero pixel array gives a transparent bitmap of that exact size.
        page.addCharacter(Bitmap.createBitmap(new int[side * side], side, side, Bitmap.Config.ARGB_8888));
        // The meta holds the glyph as its only entry again, since the earlier ones were undone,
        // and the stored bitmap is not recycled.
        assertFalse("the page keeps it drawable", meta.getWordWidthList().get(0).isRecycled());
    }
}
