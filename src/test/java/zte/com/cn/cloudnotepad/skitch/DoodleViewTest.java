package zte.com.cn.cloudnotepad.skitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import zte.com.cn.cloudnotepad.skitch.meta.DoodleMeta;
import zte.com.cn.cloudnotepad.skitch.trace.DoodleShapeTrace;
import zte.com.cn.cloudnotepad.skitch.view.DoodleView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoodleViewTest {
    private DoodleView view;
    private final Canvas screen = new Canvas(Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888));

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        view.draw(screen);
    }

    private void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        touch(MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    @Test
    public void strokesAndShapesAreDrawnAndAShapeMoveIsUndoneAndRedone() {
        view = new DoodleView(RuntimeEnvironment.getApplication());
        DoodleMeta meta = new DoodleMeta();
        view.initSkitchMeta(meta);
        view.setPaintColor(Color.BLACK);
        view.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 900, 600);

        view.setInputType(DoodleView.InputType.PEN.getValue());
        drag(10, 560, 890, 590);
        for (int type = 4; type <= 9; type++) {
            float cx = 150 + 300 * ((type - 4) % 3);
            float cy = 150 + 300 * ((type - 4) / 3);
            view.setInputType(type);
            drag(cx - 40, cy - 30, cx + 40, cy + 30);
        }
        assertEquals(7, view.getUndoCount());
        Bitmap drawn = view.getBitmap();
        assertNotEquals("the pen stroke", Color.WHITE, drawn.getPixel(450, 575));
        assertNotEquals("the rectangle's left side", Color.WHITE, drawn.getPixel(410, 150));
        assertNotEquals("the line", Color.WHITE, drawn.getPixel(450, 450));
        assertEquals(Color.WHITE, drawn.getPixel(450, 300));

        // the arrow is still selected: drag it down by its middle
        drag(750, 450, 750, 500);
        assertEquals(8, view.getUndoCount());
        DoodleShapeTrace arrow = (DoodleShapeTrace) meta.getTraceManager().getLastTrace();
        assertEquals(DoodleShapeTrace.ShapeType.ARROW, arrow.mType);
        assertEquals(470f, arrow.mPointFirst.y, 0.5f);

        view.undo();
        assertEquals(420f, arrow.mPointFirst.y, 0.5f);
        assertEquals(480f, arrow.mPointLast.y, 0.5f);
        view.redo();
        assertEquals(530f, arrow.mPointLast.y, 0.5f);
        view.undo();
        view.undo();
        assertTrue("the arrow itself is undone", view.getUndoCount() == 6);
    }
}
