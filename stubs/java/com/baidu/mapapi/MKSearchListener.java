// Stand-in for the Baidu map SDK (not to be had here): a blank map and a location from a setting.
package com.baidu.mapapi;

public interface MKSearchListener {
    void onGetAddrResult(MKAddrInfo result, int error);

    void onGetBusDetailResult(MKBusLineResult result, int error);

    void onGetDrivingRouteResult(MKDrivingRouteResult result, int error);

    void onGetPoiDetailSearchResult(int type, int error);

    void onGetPoiResult(MKPoiResult result, int type, int error);

    void onGetRGCShareUrlResult(String url, int error);

    void onGetSuggestionResult(MKSuggestionResult result, int error);

    void onGetTransitRouteResult(MKTransitRouteResult result, int error);

    void onGetWalkingRouteResult(MKWalkingRouteResult result, int error);
}
