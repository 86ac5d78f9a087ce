/*
 * Lets the user pick a place on a map and hands it back through the static promise as an address
 * plus coordinates. Once location permission is granted, initMap sets up the map, a map-movement
 * listener and a one-shot location client. The selection (mSelectLatLng, mSelectAddress) can come
 * from the intent extras, the device fix, reverse geocoding of the map centre after the user moves
 * the map, or a place picked in SearchPoiActivity. Each later source overwrites the earlier one,
 * and the device fix and reverse geocoding also set mCity for the search page. Save resolves the
 * promise with the current selection and closes the page. The lifecycle methods pass events on to
 * the map view and release the location client and geocoder.
 */
package com.ixvizo.smarthome.location;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.baidu.location.Address;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.smarthome.R;
import com.ixvizo.smarthome.base.activity.BaseNativeActivity;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

/**
 * 地址选择
 */
public class MapLocationActivity extends BaseNativeActivity {

    /**
     * Label over the map centre; setLocationUi hides it when there is no usable address.
     */
    private TextView mTvCenterLocation;

    /**
     * Address line; tapping it opens the place search the same way the search icon does.
     */
    private TextView mTvLocation;

    /**
     * Matched in onRequestPermissionsResult to tell the location permission request apart.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Matched in onActivityResult to pick up the place returned by SearchPoiActivity.
     */
    private static final int REQUEST_CODE = 111;

    private BaiduMap mBaiduMap;
    private LocationClient mLocationClient;

    /**
     * Static, so it is set from outside the activity. Only the save button resolves it, and only
     * when an address is selected; leaving by back or denying permission leaves it unresolved.
     */
    public static Promise promise;

    private MapView mMapView;

    private static final String TAG = "MapLocation";

    /**
     * 最大缩放等级
     */
    private final static int MAX_ZOOM_LEVEL = 21;

    /**
     * 最小缩放等级
     */
    private final static int MIN_ZOOM_LEVEL = 8;

    private String mCity;

    /**
     * Suppresses reverse geocoding for the first finished map movement only; every later movement
     * geocodes the new centre.
     */
    private boolean first = true;

    private String pageTitle;

    /**
     * Coordinates of the current selection, read on save; still null if nothing was passed in and
     * no fix or geocode result has arrived.
     */
    private LatLng mSelectLatLng;

    /**
     * These keys name both the incoming intent extras and the entries of the map resolved on save.
     */
    public static final String KEY_LOCATION = "location";
    public static final String KEY_PAGE_TITLE = "pageTitle";
    public static final String KEY_LAT = "latitude";
    public static final String KEY_LNG = "longitude";
    public static final String KEY_ADDRESS = "address";
    private TextView mTvPageTitle;
    /**
     * Address text of the current selection; empty or "null" blocks saving.
     */
    private String mSelectAddress;

    @Override
    public int getLayoutId() {
        return R.layout.activity_map;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // mMapView is cleared further down, and LocationListener returns early on a null mMapView,
        // so a late location callback does nothing after destruction.
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
        if (mBaiduMap != null) {
            mBaiduMap.setMyLocationEnabled(false);
        }
        if (mGeoCoder != null) {
            mGeoCoder.destroy();
            mGeoCoder = null;
        }
        if (mMapView != null) {
            mMapView.onDestroy();
            mMapView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled search or a result without data leaves the current selection unchanged.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            PoiInfo poiInfo = data.getParcelableExtra("poi");
            if (null != poiInfo) {
                mSelectLatLng = poiInfo.getLocation();
                mSelectAddress = poiInfo.getAddress();
                setMapCenter(mSelectLatLng);
                setLocationUi(mSelectAddress);
                LogUtils.d(TAG, "----选择的地点:" + poiInfo.getName() + " ;" + poiInfo.getAddress());
            }
        }
    }

    @Override
    public void initView() {
        mTvCenterLocation = findViewById(R.id.tv_location_center);
        mTvLocation = findViewById(R.id.tv_location);
        mMapView = findViewById(R.id.bmapView);
        mTvPageTitle = findViewById(R.id.tv_title);

        // Closes without resolving the promise.
        findViewById(R.id.iv_back).setOnClickListener(v -> {
            finish();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        //重新定位
        findViewById(R.id.iv_locate).setOnClickListener(v -> {
            LogUtils.d(TAG, "--- start locate once");
            // The client is null until initMap runs, so this does nothing before permission is
            // granted; with once-location set, each tap yields a single new fix.
            if (mLocationClient != null) {
                mLocationClient.start();
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        //放大
        findViewById(R.id.iv_scale_big).setOnClickListener(v -> {
            // Zoom steps are kept within the 8 to 21 range set in initMap.
            MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.zoomIn();
            if (mBaiduMap != null) {
                mBaiduMap.setMapStatus(mapStatusUpdate);
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        //缩小
        findViewById(R.id.iv_scale_small).setOnClickListener(v -> {
            MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.zoomOut();
            if (mBaiduMap != null) {
                mBaiduMap.setMapStatus(mapStatusUpdate);
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        //搜索
        findViewById(R.id.iv_search).setOnClickListener(v -> {
            // mCity may still be null here; SearchPoiActivity then uses its own default city.
            Intent intent = new Intent(MapLocationActivity.this, SearchPoiActivity.class);
            intent.putExtra("city", mCity);
            startActivityForResult(intent, REQUEST_CODE);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        //选择周边位置
        mTvLocation.setOnClickListener(v -> {
            Intent intent = new Intent(MapLocationActivity.this, SearchPoiActivity.class);
            intent.putExtra("city", mCity);
            startActivityForResult(intent, REQUEST_CODE);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        findViewById(R.id.tv_save).setOnClickListener(v -> {
            if (promise != null) {
                // Rejects an empty selection and the literal text "null"; the page then stays
                // open.
                if (TextUtils.isEmpty(mSelectAddress) || TextUtils.equals("null", mSelectAddress)) {
                    Toast.makeText(MapLocationActivity.this, R.string.tips_select_correct_location, Toast.LENGTH_LONG).show();
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    return;
                }
                LogUtils.d(TAG, "save location:" + mSelectAddress);

                // Resolved value shape: {address, location: {latitude, longitude}}.
                WritableMap resultMap = Arguments.createMap();
                resultMap.putString(KEY_ADDRESS, mSelectAddress);
                WritableMap location = Arguments.createMap();
                location.putDouble(KEY_LAT, mSelectLatLng.latitude);
                location.putDouble(KEY_LNG, mSelectLatLng.longitude);
                resultMap.putMap(KEY_LOCATION, location);

                promise.resolve(resultMap);
            }
            // Runs even when promise is null, so the page closes without reporting anything.
            finish();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
    }

    @Override
    public void initData() {
        // Must run before checkPermission, because initMap reads mSelectLatLng to choose between
        // locating the device and centring on the passed-in place.
        getIntentData();
        checkPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, fine location, is checked. On denial the page says so and the map
        // is never set up, so the map buttons do nothing.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initMap();
            } else {
                Toast.makeText(this, R.string.location_permission_denied, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void getIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            // The -1 defaults end up in the selection if an address is passed without coordinates,
            // e.g. address only gives (-1, -1).
            double lat = intent.getDoubleExtra(KEY_LAT, -1);
            double lng = intent.getDoubleExtra(KEY_LNG, -1);


            pageTitle = intent.getStringExtra(KEY_PAGE_TITLE);
            if (!TextUtils.isEmpty(pageTitle)) {
                mTvPageTitle.setText(pageTitle);
            }

            // Coordinates are kept only together with a non-empty address; without one the page
            // starts from the device location.
            String address = intent.getStringExtra(KEY_ADDRESS);
            if (!TextUtils.isEmpty(address)) {
                mSelectLatLng = new LatLng(lat, lng);
                mSelectAddress = address;
            }
        }
    }

    private void checkPermission() {
        // Only fine location is checked, though both fine and coarse are requested.
        int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (locationPermission == PackageManager.PERMISSION_GRANTED) {
            initMap();
        } else {
            String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION};
            requestPermissions(permissions, PERMISSION_REQUEST_CODE);
        }
    }

    private void initMap() {
        mMapView.showZoomControls(false);
        mBaiduMap = mMapView.getMap();
        // Bounds zoom to levels 8 through 21 for both the buttons and the pinch gesture.
        mBaiduMap.setMaxAndMinZoomLevel(MAX_ZOOM_LEVEL, MIN_ZOOM_LEVEL);
        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {

            }

            // Fires after both pans and zooms, so a zoom also triggers a reverse geocode of the
            // unchanged centre.
            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                if (first) {//第一次进入地图不进行逆地址查询
                    first = false;
                    LogUtils.d(TAG, "--- map center first enter:" + mapStatus.target);
                } else {
                    LogUtils.d(TAG, "--- map center:" + mapStatus.target);
                    getAddress(mapStatus.target);
                }
            }
        });
        // Must come before the branch below, which calls start on the client created here.
        initLocate();

        // With a preset place, the map centres on it at maximum zoom and the device is not located
        // until the user taps the locate button.
        if (mSelectLatLng == null) {
            mLocationClient.start();
        } else {
            setMapCenter(mSelectLatLng);
            setLocationUi(mSelectAddress);
        }
    }

    private GeoCoder mGeoCoder;

    /**
     * The geocoder is created on first use and reused. Its listener is replaced on every call, and
     * the replacement captures this call's latLng, which becomes the selection when a result
     * arrives.
     */
    private void getAddress(LatLng latLng) {
        if (mGeoCoder == null) {
            mGeoCoder = GeoCoder.newInstance();
        }
        mGeoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                ReverseGeoCodeResult.AddressComponent detail = reverseGeoCodeResult.getAddressDetail();
                if (detail != null) {
                    StringBuilder builder = new StringBuilder();
                    // Parts are joined with no separator, then the first nearby place's name is
                    // appended. For example, city "Xcity", district "Yd", town "", street "Main
                    // Rd", number "5" and first place "Park" give "XcityYdMain Rd5Park".
                    builder.append(detail.city).append(detail.district).append(detail.town).append(detail.street).append(detail.streetNumber);
                    PoiInfo firstPoi = null;
                    if (reverseGeoCodeResult.getPoiList() != null && reverseGeoCodeResult.getPoiList().size() > 0) {
                        firstPoi = reverseGeoCodeResult.getPoiList().get(0);
                    }
                    if (firstPoi != null) {
                        builder.append(firstPoi.getName());
                    }
                    LogUtils.d(TAG, "---- 位置：" + builder.toString());
                    setLocationUi(builder.toString());
                    // Selection and city change only when address details came back; otherwise the
                    // previous selection stays.
                    mSelectLatLng = latLng;
                    mCity = detail.city;
                    mSelectAddress = builder.toString();
                }
            }
        });
        mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
    }

    private void setMapCenter(LatLng latLng) {
        MapStatus.Builder builder = new MapStatus.Builder();
        // Centres at the maximum zoom of 21; device fixes use 18 instead.
        builder.target(latLng).zoom(MAX_ZOOM_LEVEL);
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(builder.build());
        if (mBaiduMap != null) {
            mBaiduMap.setMapStatus(mapStatusUpdate);
        }
    }

    private void initLocate() {
        // Called once from initMap; the client is kept in mLocationClient so the locate button and
        // onDestroy can reach it.
        mLocationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // bd09ll is the map SDK's own coordinate system, so fixes can be placed on the map without
        // conversion.
        option.setCoorType("bd09ll");
        option.setScanSpan(1000);
        option.setIsNeedAddress(true);
        // With once-location on, each start delivers one fix rather than a stream.
        option.setOnceLocation(true);
        option.setIsNeedLocationPoiList(true);
        mLocationClient.setLocOption(option);
        LocationListener listener = new LocationListener();
        mLocationClient.registerLocationListener(listener);
    }

    /**
     * Handles a device fix: draws the my-location marker, centres the map at zoom 18 and makes the
     * fix the current selection and city.
     */
    public class LocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // mMapView is null after onDestroy, so late callbacks stop here.
            if (bdLocation == null || mMapView == null) {
                return;
            }
            //获取定位结果
            Address addr = bdLocation.getAddress();
            LogUtils.d(TAG, "---location :" + bdLocation + " address:" + addr.address);

            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(bdLocation.getRadius())
                    // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(bdLocation.getDirection())
                    .latitude(bdLocation.getLatitude())
                    .longitude(bdLocation.getLongitude())
                    .build();
            mBaiduMap.setMyLocationData(locData);

            setMapCenter(bdLocation);
            // The region name is appended only when present, e.g. address "Main Rd 5" with region
            // "Park" gives "Main Rd 5Park".
            String poiRegion = "";
            if (bdLocation.getPoiRegion() != null && !TextUtils.isEmpty(bdLocation.getPoiRegion().getName())) {
                poiRegion = bdLocation.getPoiRegion().getName();
            }
            setLocationUi(addr.address + poiRegion);
            mSelectAddress = addr.address + poiRegion;
            mCity = addr.city;

            mSelectLatLng = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
        }

        /**
         * Because this inner method shares the outer one's name, the call above resolves here
         * rather than to the outer LatLng version.
         */
        private void setMapCenter(BDLocation bdLocation) {
            MapStatus.Builder builder = new MapStatus.Builder();
            LatLng latLng = new LatLng(bdLocation.getLatitude(),
                    bdLocation.getLongitude());
            builder.target(latLng).zoom(18.0f);
            MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(builder.build());
            mBaiduMap.setMapStatus(mapStatusUpdate);
        }

    }

    /**
     * Shows a valid address in both labels. Otherwise the centre label is made INVISIBLE, which
     * keeps its layout space, and the address line is cleared.
     */
    private void setLocationUi(String address) {
        if (!TextUtils.isEmpty(address) && !TextUtils.equals("null", address)) {
            mTvLocation.setText(address);
            mTvCenterLocation.setVisibility(View.VISIBLE);
            mTvCenterLocation.setText(address);
        } else {
            mTvCenterLocation.setVisibility(View.INVISIBLE);
            mTvLocation.setText("");
        }
    }

}
