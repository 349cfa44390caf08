/*
 * Keeps a list of OverlayItems for a Baidu map, reports item taps to a registered listener, and
 * tracks one location picked by tapping the map. onTouchEvent adds up finger travel between down
 * and up. If the total stays within the touch slop, the up position becomes mGeoPoint and is sent
 * for reverse geocoding through the hosting MyMapActivity's mMKSearch, so the context must be that
 * activity. draw paints a location bitmap centred on mGeoPoint and records its screen pixel, which
 * the two getters return.
 */
package zte.com.cn.cloudnotepad.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.Projection;

import java.util.ArrayList;

import zte.com.cn.cloudnotepad.R;

public class MapItemizedOverlay extends ItemizedOverlay<OverlayItem> {
    
    private static final String TAG = "MyMapActivity";

    /**
     * Backing list for the base overlay; createItem and size both read from it.
     */
    private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
    
    /**
     * Set by a tap without a drag; while it is null, draw paints nothing.
     */
    public GeoPoint mGeoPoint = null;
    
    /**
     * Screen pixel of mGeoPoint from the last draw; stays 0,0 until a point is drawn.
     */
    private int mX = 0;
    private int mY = 0;
    
    private Context mContext = null;
    
    public OnTapListenerIndex mOnTapListenerIndex = null;
    
    private float mPreX;
    private float mPreY;
    private float mXDistance;
    private float mYDistance;
    private int mTouchSlop;
    private boolean isActionMoved = false;
    
    public MapItemizedOverlay(Context context, Drawable defaultDrawable) {
        // boundCenterBottom sets the default marker's bounds so that its bottom centre sits on the
        // item's point.
        super(boundCenterBottom(defaultDrawable));
        
        mContext = context;
        mOnTapListenerIndex = null;
        
        //抖动距离消除
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // Scaled touch slop in pixels; summed movement beyond it counts as a drag.
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    public void addOverlay(OverlayItem overlay) {
        boolean flag = mOverlays.add(overlay);
        Log.d(TAG, "addOverlay" + flag);
        // populate must follow each add so that the base class re-reads size() and createItem(i)
        // for the grown list.
        populate();
    }
    
    @Override
    protected OverlayItem createItem(int i) {
        Log.d(TAG, "createItem" + i);
        return mOverlays.get(i);
    }

    @Override
    public int size() {
        Log.d(TAG, "size" + mOverlays.size());
        return mOverlays.size();
    }
    
    @Override
    protected boolean onTap(int index) {
        Log.d(TAG, "onTap");
        if (mOnTapListenerIndex != null) {
            // Passes the tapped index and item; true reports the tap as handled whether or not a
            // listener is set.
            mOnTapListenerIndex.onTapEvent(index, mOverlays.get(index));
        }
        return true;
    }

    public interface OnTapListenerIndex {
        public void onTapEvent(int index, OverlayItem item);
    }
    
    public void registerOnTapListenerIndex(OnTapListenerIndex listener) {
        Log.d(TAG, "registerOnTapListenerIndex");
        this.mOnTapListenerIndex = listener;
    }
    
    // -----------------------------------------------------------------
    // 画标注
    // -----------------------------------------------------------------
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (mGeoPoint != null) {
            // Decoded again on every draw and centred on the point: a 40x40 bitmap at (200,300)
            // has its top-left at (180,280).
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_map_location);
            Point point = mapView.getProjection().toPixels(mGeoPoint, null);
            mX = point.x;
            mY = point.y;
            canvas.drawBitmap(bitmap, point.x - bitmap.getWidth() / 2, point.y - bitmap.getHeight() / 2, new Paint());
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mPreX = event.getX();
                mPreY = event.getY();
                mXDistance = 0;
                mYDistance = 0;
                isActionMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                // Travel is summed per axis as path length, so back-and-forth motion counts; with
                // a slop of 16, three 6-pixel x moves total 18 and mark a drag.
                mYDistance += Math.abs(y - mPreY);
                mPreY = y;
                mXDistance += Math.abs(event.getX() - mPreX);
                mPreX = event.getX();
                if (mYDistance > mTouchSlop || mXDistance > mTouchSlop) {
                    isActionMoved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only a release without a drag moves the point and starts a reverse geocode.
                if (!isActionMoved) {
                    Projection pj = mapView.getProjection();
                    mGeoPoint = pj.fromPixels((int) event.getX(), (int) event.getY());
                    ((MyMapActivity)mContext).mMKSearch.reverseGeocode(mGeoPoint);
                }
                break;
        }
        // Events are always passed to the base handler as well, so item taps still reach onTap.
        return super.onTouchEvent(event, mapView);
    }
    
    public int getLocationXPixel() {
        return mX;
    }

    public int getLocationYPixel() {
        return mY;
    }
}
