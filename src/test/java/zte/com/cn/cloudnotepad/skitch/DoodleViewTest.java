/*
 * Drives DoodleView under Robolectric with native graphics by sending it made-up touch sequences,
 * then reads back pixels and the trace list held in a DoodleMeta. open builds a fresh view over a
 * meta of a chosen doodle height and lays it out at 900x600. touch sends one MotionEvent and then
 * redraws, drag chains down, two moves and up through touch, and inked renders the view and tests
 * one pixel for dark ink. Each doodle test calls open first because every helper reads the view
 * field it sets. The last test checks that ColorPanel marks a colour tapped after its grid has
 * been scrolled.
 */
package zte.com.cn.cloudnotepad.skitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.skitch.meta.DoodleMeta;
import zte.com.cn.cloudnotepad.skitch.trace.DoodleShapeTrace;
import zte.com.cn.cloudnotepad.skitch.view.ColorPanel;
import zte.com.cn.cloudnotepad.skitch.view.DoodleView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoodleViewTest {
    /**
     * Set by open and used by touch, drag and inked; it is null until open runs, so calling a
     * helper before open throws.
     */
    private DoodleView view;
    /**
     * A 900x600 target that matches the layout size; every touch draws into it, but no test reads
     * its pixels.
     */
    private final Canvas screen = new Canvas(Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888));

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal and metaState is 0; the event goes to onTouchEvent
        // directly, not through dispatchTouchEvent.
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // Drawing after each event runs the view's draw path between events, as a frame would
        // between real touches.
        view.draw(screen);
    }

    private void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        // The midpoint move gives the view two MOVE events per drag; drag(10, 560, 890, 590)
        // passes (450, 575) before reaching (890, 590).
        touch(MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    private DoodleMeta open(int doodleHeight) {
        view = new DoodleView(RuntimeEnvironment.getApplication());
        DoodleMeta meta = new DoodleMeta();
        // The doodle is as wide as the view; a height above 600, as in open(1200), makes it taller
        // than the 600 px the view is laid out to.
        meta.setDoodleRect(new Rect(0, 0, 900, doodleHeight));
        view.initSkitchMeta(meta);
        // Black paint is what inked looks for, since it takes only dark pixels as ink.
        view.setPaintColor(Color.BLACK);
        // Exact 900x600 specs give the view its size before any touch arrives; without layout it
        // would have zero width and height.
        view.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 900, 600);
        return meta;
    }

    private boolean inked(int x, int y) {
        Bitmap shown = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        int p = shown.getPixel(x, y);
        // A pixel counts as ink only when red, green and blue are each below 100, so white and
        // light greys fail; alpha is not checked.
        return Color.red(p) < 100 && Color.green(p) < 100 && Color.blue(p) < 100;
    }

    @Test
    public void strokesAndShapesAreDrawnAndAShapeMoveIsUndoneAndRedone() {
        DoodleMeta meta = open(600);

        view.setInputType(DoodleView.InputType.PEN.getValue());
        drag(10, 560, 890, 590);
        // Raw type values 4 through 9 go to setInputType; (type - 4) % 3 picks the column and
        // (type - 4) / 3 the row, so type 9 gives cx = 150 + 300 * 2 = 750 and cy = 150 + 300 * 1
        // = 450, and each drag spans an 80x60 box around its centre.
        for (int type = 4; type <= 9; type++) {
            float cx = 150 + 300 * ((type - 4) % 3);
            float cy = 150 + 300 * ((type - 4) / 3);
            view.setInputType(type);
            drag(cx - 40, cy - 30, cx + 40, cy + 30);
        }
        // One pen stroke plus six shapes gives seven undo steps.
        assertEquals(7, view.getUndoCount());
        Bitmap drawn = view.getBitmap();
        // (450, 575) is the midpoint the pen stroke was dragged through.
        assertNotEquals("the pen stroke", Color.WHITE, drawn.getPixel(450, 575));
        // x 410 is cx - 40 for the box centred at (450, 150).
        assertNotEquals("the rectangle's left side", Color.WHITE, drawn.getPixel(410, 150));
        // (450, 450) is the middle of the diagonal from (410, 420) to (490, 480) for the box
        // centred there.
        assertNotEquals("the line", Color.WHITE, drawn.getPixel(450, 450));
        // y 300 lies between the upper boxes, which end at 180, and the lower ones, which start at
        // 420, so nothing should be drawn there.
        assertEquals(Color.WHITE, drawn.getPixel(450, 300));

        // the arrow is still selected: drag it down by its middle
        drag(750, 450, 750, 500);
        // The move counts as one more undo step.
        assertEquals(8, view.getUndoCount());
        // The arrow was dragged from (710, 420) to (790, 480); the 50 px drag down moves
        // mPointFirst.y from 420 to 470.
        DoodleShapeTrace arrow = (DoodleShapeTrace) meta.getTraceManager().getLastTrace();
        assertEquals(DoodleShapeTrace.ShapeType.ARROW, arrow.mType);
        assertEquals(470f, arrow.mPointFirst.y, 0.5f);

        // Undoing the move restores both ends to where they were drawn.
        view.undo();
        assertEquals(420f, arrow.mPointFirst.y, 0.5f);
        assertEquals(480f, arrow.mPointLast.y, 0.5f);
        // Redo applies the 50 px move again, taking the last point from 480 to 530.
        view.redo();
        assertEquals(530f, arrow.mPointLast.y, 0.5f);
        // The first undo reverts the move and the second removes the arrow, which leaves the pen
        // stroke and five shapes.
        view.undo();
        view.undo();
        assertTrue("the arrow itself is undone", view.getUndoCount() == 6);
    }

    @Test
    public void aTallDoodleScrollsWithoutInkAndItsShapesStayWhereTheyAreDrawnAndMoved() {
        open(1200);
        view.setInputType(DoodleView.InputType.PEN.getValue());
        drag(5, 5, 5, 297); // the scrollbar, at the top left corner
        // The PEN type is set but the drag added no undo step.
        assertEquals("dragging the scrollbar draws nothing", 0, view.getUndoCount());

        view.setInputType(DoodleView.InputType.RECT.getValue());
        // The rectangle spans x 300 to 500 and y 200 to 400.
        drag(300, 200, 500, 400);
        // The drag starts inside the rectangle at (400, 300) and moves it 50 px down, to y 250 to
        // 450.
        drag(400, 300, 400, 350);
        assertEquals("the rectangle was moved, not drawn again", 2, view.getUndoCount());
        view.setInputType(DoodleView.InputType.PEN.getValue());
        // (300, 440) is on the moved rectangle's left side but below its first position, so ink
        // there shows that it moved; inked checks the rendered view, not the doodle bitmap.
        assertTrue("the moved rectangle is where it was dragged to", inked(300, 440));
    }

    @Test
    public void aLineIsTakenByItsBodyOrItsEndsOnly() {
        DoodleMeta meta = open(600);
        view.setInputType(DoodleView.InputType.LINE.getValue());
        // Drawn from x 600 to x 200, so its left end is mPointLast rather than mPointFirst.
        drag(600, 300, 200, 301); // drawn right to left
        DoodleShapeTrace line = (DoodleShapeTrace) meta.getTraceManager().getLastTrace();
        // x 20 is 180 px left of the line's left end at x 200.
        drag(20, 299, 20, 350); // far beyond its left end
        assertNotSame("a touch beyond the line draws a new one", line, meta.getTraceManager().getLastTrace());
        // The first line keeps its y after the touch beyond it.
        assertEquals(300f, line.mPointFirst.y, 0.5f);

        drag(400, 590, 430, 598); // shorter than the least length, lengthened past the bottom edge
        DoodleShapeTrace shortLine = (DoodleShapeTrace) meta.getTraceManager().getLastTrace();
        // A copy is taken because the assertion below compares it with the trace's own point after
        // the drag.
        PointF first = new PointF(shortLine.mPointFirst.x, shortLine.mPointFirst.y);
        // The drag moves up by 50 px from near the lower end.
        drag(440, 590, 440, 540); // its lower end, brought back onto the line at the edge
        assertSame(shortLine, meta.getTraceManager().getLastTrace());
        assertEquals("only the end moves", first, shortLine.mPointFirst);
        // Only mPointLast moved, and the test expects it at y 548.
        assertEquals(548f, shortLine.mPointLast.y, 0.5f);
    }

    @Test
    public void aColourTappedInAScrolledPanelIsMarked() {
        // Built directly from the application context, not inflated inside a window.
        ColorPanel panel = new ColorPanel(RuntimeEnvironment.getApplication());
        // As the existing comment notes, this starts the panel's dismiss timer as when it is
        // shown, before any tap.
        panel.startDismissTimer(); // as when the panel is shown
        GridView grid = panel.findViewById(R.id.suggest_color_grid);
        // Selecting position 16 scrolls the grid so that its first rows go out of view.
        grid.setSelection(16);
        // A 40 px height leaves room for only a strip of the grid, so the scroll stays visible
        // after layout.
        panel.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        panel.layout(0, 0, 900, 40);
        // Proves the grid really scrolled before the tap.
        assertTrue(grid.getFirstVisiblePosition() > 0);
        // Child 1 is the second visible cell, not adapter position 1, since the grid is scrolled.
        grid.getChildAt(1).performClick();
        // The shadow records which drawable resource the cell's image was made from, which must be
        // the selected mark.
        assertEquals(R.drawable.ic_color_selected, shadowOf(((ImageView) grid.getChildAt(1))
                .getDrawable()).getCreatedFromResId());
    }
}
