// Stand-in for the Baidu map SDK (not to be had here): a blank map and a location from a setting.
// The current location is the system property "mapapi.location", "latitude,longitude" in degrees.
package com.baidu.mapapi;

import android.location.Location;

public class MKLocationManager {

    static Location getLocation() {
        String value = System.getProperty("mapapi.location");
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        Location location = new Location("mapapi");
        location.setLatitude(Double.parseDouble(parts[0].trim()));
        location.setLongitude(Double.parseDouble(parts[1].trim()));
        return location;
    }

    public boolean enableProvider(int provider) {
        return true;
    }

    public void requestLocationUpdates(LocationListener listener) {
        Location location = getLocation();
        if (location != null) {
            listener.onLocationChanged(location);
        }
    }

    public void removeUpdates(LocationListener listener) {
    }
}
