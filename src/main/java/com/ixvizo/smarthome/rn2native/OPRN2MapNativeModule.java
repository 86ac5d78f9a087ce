/*
 * Bridge module that lets JavaScript open the native map screen to pick a location. The Promise
 * from JS is stored in a static field of MapLocationActivity before that activity starts, and this
 * module never settles it itself.
 */
package com.ixvizo.smarthome.rn2native;

import android.content.Intent;
import android.text.TextUtils;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.smarthome.location.MapLocationActivity;

import java.util.HashMap;

/**
 * Registered under the name returned by getName; JS reaches goToChooseLocation through that name.
 */
public class OPRN2MapNativeModule extends ReactContextBaseJavaModule {

    private ReactApplicationContext mContext;
    private final static String TAG = "MapNativeModule";

    public OPRN2MapNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @Override
    public String getName() {
        return "OPRN2MapNativeModule";
    }

    @ReactMethod
    public void goToChooseLocation(ReadableMap map, Promise promise) {
        LogUtils.d(TAG,"goToChooseLocation");
        MapLocationActivity.promise = promise;
        // The intent carries "pageTitle" in every case. It carries latitude, longitude and address
        // only when an address and both coordinates are present. For example, {address:"Home",
        // location:{latitude:31.2, longitude:121.5}} adds all four extras, while an empty address
        // adds only the title.
        Intent intent = new Intent(getCurrentActivity(), MapLocationActivity.class);
        // Reading the address through toHashMap yields null when the key is absent, so
        // TextUtils.isEmpty covers both a missing and an empty address.
        String location = (String) map.toHashMap().get("address");
        String pageTitle = map.getString("pageTitle");
        intent.putExtra("pageTitle" , pageTitle);
        if(!TextUtils.isEmpty(location)) {
            ReadableMap locationMap = map.hasKey("location") ? map.getMap("location") : null;
            if(locationMap!=null) {
                HashMap<String, Object> latLngMap = locationMap.toHashMap();
                Object lat = latLngMap.get("latitude");
                Object lng = latLngMap.get("longitude");
                if(lat!=null&&lng!=null) {
                    LogUtils.d(TAG,"goToChooseLocation lat:"+lat+" lng:"+lng+ " location:"+location);
                    // toHashMap turns JS numbers into Double, which is why the raw Objects are
                    // cast to Double here.
                    intent.putExtra("latitude", (Double) lat);
                    intent.putExtra("longitude", (Double) lng);
                    intent.putExtra("address", location);
                }
            }
        }
        getCurrentActivity().startActivity(intent);
    }
}
