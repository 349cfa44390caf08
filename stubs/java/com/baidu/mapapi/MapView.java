// Stand-in for the Baidu map SDK (not to be had here): a blank map and a location from a setting.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    int mZoom = 10;
    GeoPoint mCenter = new GeoPoint(0, 0);
    private List<Overlay> mOverlays = new ArrayList<Overlay>();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * In this stub the flag is ignored and no zoom controls ever appear, unlike Baidu's MapView,
     * which shows its built-in zoom buttons when the flag is true.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public MapController getController() {
        return new MapController(this);
    }

    public int getMaxZoomLevel() {
        return 18;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Overlay overlay : mOverlays) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        for (Overlay overlay : mOverlays) {
            handled |= overlay.onTouchEvent(event, this);
        }
        invalidate();
        return handled || super.onTouchEvent(event);
    }
}
