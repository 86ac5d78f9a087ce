// Stand-in for the Baidu search SDK's SearchResult: the status of an answer.
package com.baidu.mapapi.search.core;

public class SearchResult {
    public enum ERRORNO { NO_ERROR, RESULT_NOT_FOUND }

    public ERRORNO status = ERRORNO.NO_ERROR;
}
