// Stand-in for the Baidu map SDK (not to be had here): a blank map and a location from a setting.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    public boolean initMapActivity(BMapManager manager) {
        return true;
    }

    protected abstract boolean isRouteDisplayed();
}
