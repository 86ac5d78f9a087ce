// Stand-in for the Baidu search SDK's PoiSearch: a city search answered from the stand-in's place
// list (name or address holding the keyword), delivered on the main thread as a server reply would be.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.Places;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class PoiSearch {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;
    private boolean destroyed;

    public static PoiSearch newInstance() {
        SDKInitializer.requireInitialized();
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchInCity(PoiCitySearchOption option) {
        if (destroyed || option == null || TextUtils.isEmpty(option.city) || TextUtils.isEmpty(option.keyword)) {
            return false;
        }
        PoiResult result = new PoiResult();
        List<PoiInfo> found = Places.search(option.city, option.keyword, option.cityLimit, option.pageCapacity);
        if (found.isEmpty()) {
            result.status = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            result.allPoi = found;
        }
        handler.post(() -> {
            if (!destroyed && listener != null) {
                listener.onGetPoiResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
