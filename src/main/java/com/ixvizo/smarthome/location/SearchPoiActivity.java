/*
 * Keyword place search within one city; the picked place is returned to the caller. The city comes
 * from the "city" extra and falls back to a fixed default. Each non-empty edit of the input starts
 * a city search. Results without an address are dropped before they reach the adapter, and tapping
 * a row sends back that PoiInfo under "poi" with RESULT_OK. The search object lives as long as the
 * activity and is destroyed in onDestroy.
 */
package com.ixvizo.smarthome.location;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.ixvizo.sdk.util.LogUtils;
import com.ixvizo.smarthome.R;
import com.ixvizo.smarthome.base.activity.BaseNativeActivity;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索位置
 */
public class SearchPoiActivity extends BaseNativeActivity {

    private final static String TAG = "SearchPoi";
    /**
     * Created in the instance initializer, so it exists before any lifecycle callback can use it.
     */
    private final PoiSearch poiSearch;
    private String mCity;
    private PoiAdapter adapter;
    private ImageView mIvClear;

    {
        poiSearch = PoiSearch.newInstance();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_search_poi;
    }

    /**
     * Besides reading the city, this registers the result listener, so it must run before the
     * first search result can be handled.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        mCity = intent.getStringExtra("city");
        if (TextUtils.isEmpty(mCity)) {
            mCity = "北京";
        }
        LogUtils.d(TAG, "城市:" + mCity);

        poiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {
            @Override
            public void onGetPoiResult(PoiResult poiResult) {
                LogUtils.d(TAG, "--- poiResult:" + poiResult.status);
                // A result without a place list leaves the previously shown rows in place.
                if (poiResult.getAllPoi() != null) {
                    List<PoiInfo> allPoi = poiResult.getAllPoi();
                    // Filters by address, e.g. three results with one empty address give two rows.
                    List<PoiInfo> datas = new ArrayList<>(allPoi.size());
                    for (PoiInfo poi : allPoi) {
                        LogUtils.d(TAG, "---poi info:" + poi.getName() + "-" + poi.getAddress());
                        if (!TextUtils.isEmpty(poi.getAddress())) {
                            datas.add(poi);
                        }
                    }
                    adapter.setPoiInfos(datas);
                }
            }

            @Override
            public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {

            }

            @Override
            public void onGetPoiDetailResult(PoiDetailSearchResult poiDetailSearchResult) {

            }

            @Override
            public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

            }
        });
    }

    @Override
    public void initView() {
        ListView listView = findViewById(R.id.lv_poi);
        adapter = new PoiAdapter(this);
        listView.setOnItemClickListener((parent, view, position, id) -> {

            List<PoiInfo> poiInfos = adapter.getPoiInfos();
            // Guards against a position that is past the end of the current list.
            if (poiInfos != null && poiInfos.size() > position) {
                Intent intent = new Intent();
                intent.putExtra("poi", poiInfos.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
            // Analytics tracking of the item click, recorded whether or not a place was returned.
            SensorsDataAutoTrackHelper.trackListView(parent,view,position);
        });
        listView.setAdapter(adapter);

        EditText editText = findViewById(R.id.et_input);
        editText.requestFocus();

        mIvClear = findViewById(R.id.iv_clear);
        mIvClear.setOnClickListener(v -> {
            editText.setText("");
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        findViewById(R.id.tv_cancel_search).setOnClickListener(v -> {
            finish();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // INVISIBLE keeps the icon's layout space, so the input does not shift as it
                // appears and disappears.
                if (TextUtils.isEmpty(s)) {
                    mIvClear.setVisibility(View.INVISIBLE);
                } else {
                    mIvClear.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                LogUtils.d(TAG, "----afterTextChanged:" + s);
                // Clearing the input starts no search, so the last results stay listed.
                if (s == null || TextUtils.isEmpty(s.toString())) {
                    return;
                }
                search(s.toString());
            }
        });
    }

    @Override
    public void initData() {
        getIntentData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released after super.onDestroy; the search object is final, so it is never re-created
        // for this instance.
        poiSearch.destroy();
    }

    private void search(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        // cityLimit(false) also allows matches outside the city, and up to 40 results are
        // requested per page.
        poiSearch.searchInCity(new PoiCitySearchOption()
                .city(mCity)
                .keyword(keyword)
                .cityLimit(false)
                .pageCapacity(40));
    }


}
