// Stand-in for the Baidu map SDK (not to be had here): a blank map and a location from a setting.
package com.baidu.mapapi;

public class MapController {
    private MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public int setZoom(int zoom) {
        mMapView.mZoom = zoom;
        mMapView.invalidate();
        return zoom;
    }

    public void setCenter(GeoPoint point) {
        mMapView.mCenter = point;
        mMapView.invalidate();
    }

    /**
     * Jumps here; the SDK animates.
     */
    public void animateTo(GeoPoint point) {
        setCenter(point);
    }
}
