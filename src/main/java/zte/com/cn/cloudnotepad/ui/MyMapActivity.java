/*
 * Lets the user pick a location for a note on a Baidu map and returns it to the caller. onCreate
 * decides between editing a stored point, whose coordinates and address come from the launching
 * intent, and a new point from the device's current position. initMapView then builds the map
 * manager, search and location manager, and setOverlay places a marker and requests reverse
 * geocoding. Search and location callbacks update addressString and the overlay's mGeoPoint. When
 * Save is pressed, saveLocation packs these with a map snapshot into the result intent, and the
 * lifecycle methods start, stop and tear down the shared BMapManager.
 */
package zte.com.cn.cloudnotepad.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.OverlayItem;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.utils.FileUtils;
import zte.com.cn.cloudnotepad.utils.ResourceUtils;

public class MyMapActivity extends MapActivity {
    private static final String TAG = "MyMapActivity";
    /**
     * Mode flags for mState: STATE_EDIT shows the point passed in the intent, STATE_NEW starts
     * from the current position.
     */
    private static final int STATE_EDIT = 0;
    private static final int STATE_NEW = 1;

    private BMapManager mBMapMan = null;
    private MapController mMapController;
    private MapView mMapView;

    private TextView mLocationAddress;
    /**
     * Address shown and returned on save; it starts as the intent's address in edit mode and is
     * replaced by each reverse-geocode result.
     */
    private String addressString;
    /**
     * Microdegree coordinates read from the intent; only setOverlay reads them, and only in edit
     * mode.
     */
    private int longitude;
    private int latitude;
    private int mState;

    private MKLocationManager mLocationManager;
    public MKSearch mMKSearch;
    private MapItemizedOverlay mMapItemizedOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location);
        initActionBar();
        // create a new note or edit existing note.
        Intent intent = getIntent();
        // Only this exact action selects edit mode; any other action, including none, starts a new
        // location.
        if ("talletia.com.cn.cloudnotepad.action.EDIT_LOCATION".equals(intent.getAction())) {
            mState = STATE_EDIT;
            addressString = intent.getStringExtra("address");
            // Missing coordinate extras default to 0, so an edit intent without them centres on
            // point (0, 0).
            longitude = intent.getIntExtra("longitude", 0);
            latitude = intent.getIntExtra("latitude", 0);
        } else {
            mState = STATE_NEW;
            addressString = null;
        }
        // Must run after mState and the coordinates are set, because setOverlay reads them.
        initMapView();
    }

    private void initMapView() {
        mBMapMan = new BMapManager(getApplication());
        // The listener only logs and toasts; permission or network errors do not stop the rest of
        // the setup.
        mBMapMan.init("YOUR_BAIDU_MAP_KEY", new MKGeneralListener() {
            @Override
            public void onGetPermissionState(int iError) {
                Log.d(TAG, "onGetPermissionState iError=" + iError);
                Toast.makeText(MyMapActivity.this, R.string.location_map_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onGetNetworkState(int iError) {
                Log.d(TAG, "onGetNetworkState iError=" + iError);
                Toast.makeText(MyMapActivity.this, R.string.location_network_error,
                                Toast.LENGTH_SHORT).show();
            }
        });
        // Runs right after the manager is initialised and before the MapView is looked up and
        // configured.
        super.initMapActivity(mBMapMan);
        mMapView = (MapView) findViewById(R.id.map_view);
        mMapView.setBuiltInZoomControls(true);
        mMapController = mMapView.getController();
        mLocationAddress = (TextView) findViewById(R.id.location_address);
        mMKSearch = new MKSearch();
        // Reverse-geocode answers arrive through MySearchListener, which writes addressString and
        // the address TextView.
        mMKSearch.init(mBMapMan, new MySearchListener());
        mLocationManager = mBMapMan.getLocationManager();
        mLocationManager.enableProvider(1);
        // Called last because it needs the controller, the search object and, in new mode, the
        // location manager created above.
        setOverlay();
    }

    private void setOverlay() {
        // The zoom is 90% of the maximum, truncated; for example a maximum of 18 gives 16.2, so
        // zoom 16.
        int initalZoom = (int) (0.9 * mMapView.getMaxZoomLevel());
        mMapController.setZoom(initalZoom);
        GeoPoint geoPoint;
        // if edit a note, show the focus point
        if (mState == STATE_EDIT) {
            geoPoint = new GeoPoint(latitude, longitude);
        } else {
        // else show the current location in baidu map.
            geoPoint = getCurrentPoint();
        }
        // The lookup is asynchronous; the address text changes only when onGetAddrResult runs.
        mMKSearch.reverseGeocode(geoPoint);
        mMapItemizedOverlay = new MapItemizedOverlay(this,
                getResources().getDrawable(R.drawable.ic_map_location));
        // mGeoPoint on the overlay, not the latitude and longitude fields, is what saveLocation
        // returns.
        mMapItemizedOverlay.mGeoPoint = geoPoint;
        mMapItemizedOverlay.addOverlay(new OverlayItem(geoPoint, "Lat Lng", "Lat Lng"));
        mMapView.getOverlays().add(mMapItemizedOverlay);
        mMapController.setCenter(geoPoint);
        mMapController.animateTo(geoPoint);
    }

    private void initActionBar() {
        // The mask clears home, title and home-as-up while turning on only the custom view, so the
        // bar shows just the Cancel and Save buttons.
        getActionBar().setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
        // A throwaway LinearLayout parent with attach set to false lets the inflated root get
        // layout params without being added to it.
        View actionBarButtons = LayoutInflater.from(this).inflate(
                R.layout.create_new_note_actionbar, new LinearLayout(this), false);
        View cancelActionView = actionBarButtons.findViewById(R.id.action_cancel);
        cancelActionView.setOnClickListener(mActionBarListener);
        View saveActionView = actionBarButtons.findViewById(R.id.action_save);
        saveActionView.setOnClickListener(mActionBarListener);
        getActionBar().setCustomView(actionBarButtons);
    }

    private View.OnClickListener mActionBarListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onActionBarItemSelected(v.getId());
        }
    };

    /**
     * Cancel finishes without setResult, so the caller gets the default cancelled result. Save
     * sets the result before finish so it is delivered. Other ids are ignored, and the method
     * always returns true.
     */
    private boolean onActionBarItemSelected(int itemId) {
        switch (itemId) {
            case R.id.action_cancel:
                finish();
                break;
            case R.id.action_save:
                saveLocation();
                finish();
                break;
        }
        return true;
    }

    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Only reverse-geocode results are handled; every other search callback is left empty.
     */
    private class MySearchListener implements MKSearchListener {
        @Override
        public void onGetAddrResult(MKAddrInfo addrInfo, int error) {
            // The error code is not checked; a null result keeps the previous address.
            if (addrInfo != null) {
                addressString = addrInfo.strAddr;
                Log.d(TAG, "addressString=" + addressString);
                mLocationAddress.setText(addressString);
            }
        }

        @Override
        public void onGetBusDetailResult(MKBusLineResult result, int error) {
        }

        @Override
        public void onGetDrivingRouteResult(MKDrivingRouteResult result, int error) {
        }

        @Override
        public void onGetPoiDetailSearchResult(int type, int error) {
        }

        @Override
        public void onGetPoiResult(MKPoiResult result, int type, int error) {
        }

        @Override
        public void onGetRGCShareUrlResult(String url, int error) {
        }

        @Override
        public void onGetSuggestionResult(MKSuggestionResult result, int error) {
        }

        @Override
        public void onGetTransitRouteResult(MKTransitRouteResult result, int error) {
        }

        @Override
        public void onGetWalkingRouteResult(MKWalkingRouteResult result, int error) {
        }
    }

    private GeoPoint getCurrentPoint() {
        // Registers mLocationListener; this happens only in new mode, because setOverlay calls
        // this method only then.
        mLocationManager.requestLocationUpdates(mLocationListener);
        // The overlay is not added to the map; it is only used to read the last known location
        // once.
        MyLocationOverlay mylocTest = new MyLocationOverlay(this, mMapView);
        mylocTest.enableMyLocation();
        GeoPoint geoPoint = mylocTest.getMyLocation();
        if (geoPoint == null) {
            // If no location is available yet, a fixed fallback point in microdegrees is used
            // until a location update moves the map.
            geoPoint = new GeoPoint(39915000, 116404000);
        }
        return geoPoint;
    }

    private LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "onLocationChanged arg0=" + location);
            if (location != null) {
                // Degrees become microdegrees with truncation toward zero; for example 31.2304567
                // becomes 31230456.
                int lat = (int) (location.getLatitude() * 1E6);
                int lng = (int) (location.getLongitude() * 1E6);
                GeoPoint point = new GeoPoint(lat, lng);
                // Only the overlay's saved point changes; the OverlayItem added in setOverlay
                // keeps its first position.
                if (mMapItemizedOverlay != null) { // the point saved is the one whose address is shown
                    mMapItemizedOverlay.mGeoPoint = point;
                }
                mMapController.animateTo(point);
                // Geocoding the same point keeps the shown address matched to the point that will
                // be saved.
                mMKSearch.reverseGeocode(point);
            }
        }
    };

    private void saveLocation() {
        Bitmap bitmap = null;
        boolean recycleFlag = false;
        try {
            // Any Throwable, including running out of memory, lands in the catch and returns
            // without setResult, so closing the screen yields no location.
            bitmap = ResourceUtils
                    .takeMapShot(MyMapActivity.this, mMapItemizedOverlay.getLocationYPixel());
            recycleFlag = true;
        } catch (Throwable e) {
            // if the map shot can not be taken, nothing is saved.
            if (recycleFlag) {
                bitmap.recycle();
            }
            return;
        }
        byte[] mapByte = FileUtils.toByteArray(bitmap);
        if (bitmap != null) {
            // The bitmap is recycled only after its bytes have been copied into mapByte.
            bitmap.recycle();
            bitmap = null;
        }
        int longitude = mMapItemizedOverlay.mGeoPoint.getLongitudeE6();
        int latitude = mMapItemizedOverlay.mGeoPoint.getLatitudeE6();
        Log.d(TAG, "addressString=" + addressString + ",longitude=" + longitude
                + ",latitude=" + latitude);
        // The intent is only a result carrier; the address, longitude and latitude keys match the
        // ones onCreate reads in edit mode.
        Intent saveIntent = new Intent(this, CreateNewNoteActivity.class);
        saveIntent.putExtra("longitude", longitude);
        saveIntent.putExtra("latitude", latitude);
        saveIntent.putExtra("address", addressString);
        saveIntent.putExtra("mapbyte", mapByte);
        setResult(RESULT_OK, saveIntent);
    }

    @Override
    protected void onResume() {
        // The manager is started before super.onResume and stopped in onPause, and the null checks
        // cover lifecycle calls after onDestroy has cleared it.
        if (mBMapMan != null) {
            mBMapMan.start();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (mBMapMan != null) {
            mBMapMan.stop();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mLocationManager != null) {
            // Removes the listener even when it was never registered (edit mode), then destroys
            // the manager last and nulls both references.
            mLocationManager.removeUpdates(mLocationListener);
            mLocationManager = null;
        }
        if (mBMapMan != null) {
            mBMapMan.destroy();
            mBMapMan = null;
        }
        super.onDestroy();
    }
}
