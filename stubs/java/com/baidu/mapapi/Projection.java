// Stand-in for the Baidu map SDK (not to be had here): a blank map and a location from a setting.
// Plain equirectangular projection around the map's centre: 2^zoom pixels per degree.
package com.baidu.mapapi;

import android.graphics.Point;

public class Projection {
    private MapView mMapView;

    Projection(MapView mapView) {
        mMapView = mapView;
    }

    private double scale() {
        return Math.pow(2, mMapView.mZoom) / 1e6;
    }

    public Point toPixels(GeoPoint point, Point out) {
        if (out == null) {
            out = new Point();
        }
        out.x = mMapView.getWidth() / 2 + (int) ((point.getLongitudeE6() - mMapView.mCenter.getLongitudeE6()) * scale());
        out.y = mMapView.getHeight() / 2 - (int) ((point.getLatitudeE6() - mMapView.mCenter.getLatitudeE6()) * scale());
        return out;
    }

    public GeoPoint fromPixels(int x, int y) {
        return new GeoPoint(mMapView.mCenter.getLatitudeE6() - (int) ((y - mMapView.getHeight() / 2) / scale()),
                mMapView.mCenter.getLongitudeE6() + (int) ((x - mMapView.getWidth() / 2) / scale()));
    }
}
