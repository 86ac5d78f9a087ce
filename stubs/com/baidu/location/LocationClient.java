// Stand-in for the Baidu location SDK's LocationClient: hands on to Android's LocationManager (GPS
// when asked for, and the network provider), and adds the address and place of each fix from the
// stand-in's place list. Fixes are delivered on the main thread; a once-only client stops after one.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.mapapi.search.core.Places;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static final String TAG = "LocationClient";
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        try {
            Location last = null;
            for (String provider : providers()) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (last == null || l.getTime() > last.getTime())) {
                    last = l;
                }
            }
            if (last != null) {
                Location fix = last;
                handler.post(() -> deliver(fix));
                if (option.onceLocation) {
                    return;
                }
            }
            for (String provider : providers()) {
                // A scan span under 1000 ms makes the real client locate only once; here it
                // becomes a zero minimum interval, so updates keep coming until stop().
                manager.requestLocationUpdates(provider, Math.max(option.scanSpan, 0), 0f, updates, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // Without location permission the listeners hear nothing here, whereas the real client
            // still calls them with a location whose type code reports the failure.
            Log.w(TAG, "no location permission: " + e.getMessage());
            stop();
        }
    }

    public void stop() {
        started = false;
        manager.removeUpdates(updates);
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<>();
        if (option.openGps && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        return providers;
    }

    private void deliver(Location location) {
        if (!started) {
            return;
        }
        if (option.onceLocation) {
            stop();
        }
        Address address = new Address(null, null);
        PoiRegion region = null;
        if (option.needAddress) {
            com.baidu.mapapi.model.LatLng point = new com.baidu.mapapi.model.LatLng(location.getLatitude(), location.getLongitude());
            Places.Place place = Places.nearest(point, Places.ADDRESS_RANGE_M);
            if (place != null) {
                address = new Address(place.address(), place.city);
                if (option.needPoiList && Places.distance(point, place.location) <= 1000) {
                    region = new PoiRegion(place.name);
                }
            }
        }
        BDLocation bdLocation = new BDLocation(location, address, region);
        for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(bdLocation);
        }
    }
}
