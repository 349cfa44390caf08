// Stand-in for the Baidu map SDK (not to be had here): a blank map and a location from a setting.
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.view.MotionEvent;

public class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return false;
    }
}
