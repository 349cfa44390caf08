// Stand-in for the Baidu map SDK (not to be had here): a blank map and a location from a setting.
// Reverse geocoding answers with the point's coordinates as its address.
package com.baidu.mapapi;

import java.util.Locale;

public class MKSearch {
    private MKSearchListener mListener;

    public boolean init(BMapManager manager, MKSearchListener listener) {
        mListener = listener;
        return true;
    }

    public int reverseGeocode(GeoPoint point) {
        MKAddrInfo info = new MKAddrInfo();
        info.geoPt = point;
        info.strAddr = String.format(Locale.US, "%.6f, %.6f", point.getLatitudeE6() / 1e6, point.getLongitudeE6() / 1e6);
        mListener.onGetAddrResult(info, 0);
        return 0;
    }
}
