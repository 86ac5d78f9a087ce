// Stand-in for the Baidu search SDK's PoiIndoorResult (never produced: only city searches are made).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiIndoorResult extends SearchResult {
}
