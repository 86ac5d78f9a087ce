// Stand-in for the Baidu search SDK's GeoCoder: reverse geocoding answered from the stand-in's place
// list (address parts of the nearest place, places within 1 km), delivered on the main thread as a
// server reply would be.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.search.core.Places;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCoder {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        SDKInitializer.requireInitialized();
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (option == null || option.location == null) {
            return false;
        }
        ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        result.addressDetail = new ReverseGeoCodeResult.AddressComponent();
        Places.Place place = Places.nearest(option.location, Places.ADDRESS_RANGE_M);
        if (place == null) {
            result.status = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            result.addressDetail.city = place.city;
            result.addressDetail.district = place.district;
            result.addressDetail.street = place.street;
            result.addressDetail.streetNumber = place.streetNumber;
            result.poiList = Places.around(option.location, 1000);
        }
        handler.post(() -> {
            if (listener != null) {
                listener.onGetReverseGeoCodeResult(result);
            }
        });
        return true;
    }

    /** Releases the coder: a result not yet delivered is dropped and the listener let go. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
