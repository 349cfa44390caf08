// Stand-in for the Baidu map SDK (not to be had here): a blank map and a location from a setting.
package com.baidu.mapapi;

import android.app.Application;

public class BMapManager {
    private MKLocationManager mLocationManager = new MKLocationManager();

    public BMapManager(Application application) {
    }

    public boolean init(String key, MKGeneralListener listener) {
        return true;
    }

    public MKLocationManager getLocationManager() {
        return mLocationManager;
    }

    public boolean start() {
        return true;
    }

    public boolean stop() {
        return true;
    }

    public void destroy() {
    }
}
