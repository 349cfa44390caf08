// Stand-in for the Baidu map SDK (not to be had here): a blank map and a location from a setting.
package com.baidu.mapapi;

public class GeoPoint {
    private int mLatitudeE6;
    private int mLongitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        mLatitudeE6 = latitudeE6;
        mLongitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return mLatitudeE6;
    }

    public int getLongitudeE6() {
        return mLongitudeE6;
    }
}
