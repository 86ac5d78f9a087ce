// Stand-in for the carrier one-key login SDK (a sign-in service): a result the SDK hands to TokenResultListener as JSON.
package com.mobile.auth.gatewayauth.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenRet {
    private String code;
    private String token;

    public static TokenRet fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            TokenRet ret = new TokenRet();
            ret.code = o.optString("code", null);
            ret.token = o.optString("token", null);
            return ret;
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a token result: " + json, e);
        }
    }

    public String getCode() {
        return code;
    }

    public String getToken() {
        return token;
    }
}
