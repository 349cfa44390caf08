// Stand-in for the Baidu map SDK (not to be had here): a blank map and a location from a setting.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;

public class MyLocationOverlay extends Overlay {

    public MyLocationOverlay(Context context, MapView mapView) {
    }

    public boolean enableMyLocation() {
        return true;
    }

    public GeoPoint getMyLocation() {
        Location location = MKLocationManager.getLocation();
        return location == null ? null
                : new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
    }
}
