/*
 * Checks the location picker: the point it starts at, picking a new point by tapping the map, and
 * the result returned on save. With no point passed, the start comes from the mapapi.location
 * system property, which is cleared after each test. With the edit action, the start comes from
 * the latitude and longitude extras.
 */
package zte.com.cn.cloudnotepad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import zte.com.cn.cloudnotepad.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyMapActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        System.clearProperty("mapapi.location");
    }

    /**
     * Sends a down and an up at the same point and time, which is a tap with no movement.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aPickedPointIsReturnedWithItsAddressAndMap() {
        System.setProperty("mapapi.location", "39.900000,116.400000");
        MyMapActivity current = Robolectric.buildActivity(MyMapActivity.class).setup().get();
        assertEquals("the current point", "39.900000, 116.400000",
                ((TextView) current.findViewById(R.id.location_address)).getText().toString());

        // Coordinates are passed as integer millionths of a degree, so 31230000 is shown as
        // 31.230000.
        MyMapActivity map = Robolectric.buildActivity(MyMapActivity.class,
                new Intent("talletia.com.cn.cloudnotepad.action.EDIT_LOCATION").putExtra("latitude", 31230000)
                        .putExtra("longitude", 121470000)).setup().get();
        assertEquals("the given point", "31.230000, 121.470000",
                ((TextView) map.findViewById(R.id.location_address)).getText().toString());

        MapView mapView = map.findViewById(R.id.map_view);
        // An exact 480 by 600 measure and layout give the map a known size. The tap at (240, 200)
        // lands on the centre column, above the centre row.
        mapView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        mapView.layout(0, 0, 480, 600);
        tap(mapView, 240, 200);
        String address = ((TextView) map.findViewById(R.id.location_address)).getText().toString();
        // The tapped point keeps a latitude starting with 31 but is no longer the starting point.
        assertTrue(address, address.startsWith("31.") && !address.equals("31.230000, 121.470000"));
        long now = SystemClock.uptimeMillis(); // a sideways pan is no tap
        // Down at x 100, a move to 250 and up at 400, all on one row: a sideways drag that must
        // leave the address unchanged.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 250, 300, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 400, 300, 0));
        assertEquals(address, ((TextView) map.findViewById(R.id.location_address)).getText().toString());

        map.getActionBar().getCustomView().findViewById(R.id.action_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        Intent result = shadowOf(map).getResultIntent();
        assertEquals(address, result.getStringExtra("address"));
        assertEquals(121470000, result.getIntExtra("longitude", 0));
        // The tap was on the centre column and above the centre, so the longitude stays exactly
        // 121470000 while the latitude grows.
        assertTrue(result.getIntExtra("latitude", 0) > 31230000);
        // The result also carries non-empty mapbyte data.
        assertTrue(result.getByteArrayExtra("mapbyte").length > 0);
    }
}
