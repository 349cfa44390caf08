// Stand-in for the Baidu map SDK (not to be had here): a blank map and a location from a setting.
package com.baidu.mapapi;

public class OverlayItem {
    private GeoPoint mPoint;
    private String mTitle;
    private String mSnippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }
}
