package com.ixvizo.sdk.bleinterface;

import org.json.JSONObject;

/**
 * Result of a cloud request.
 */
public interface IHttpCallBack {
    void onSuccess(JSONObject obj, String msg);

    void onFail(int code, String msg);
}
