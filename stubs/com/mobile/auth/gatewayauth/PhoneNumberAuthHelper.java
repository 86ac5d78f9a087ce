// Stand-in for the carrier one-key login SDK (a sign-in service). The carrier gateway is replaced by the phone's own
// SIM: the environment is usable when an SDK key is set and the SIM is ready with a readable number; the login page
// (LoginAuthActivity) shows that number masked, and its token is Base64 of JSON {key, number, operator, nonce} for
// the app's server to exchange. Results reach TokenResultListener as JSON {code, msg[, token]} on the main thread.
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PhoneNumberAuthHelper {
    public static final int SERVICE_TYPE_LOGIN = 2;
    static final String CODE_TOKEN = "600000", CODE_PAGE_SHOWN = "600001", CODE_ENV_OK = "600024",
            CODE_NO_KEY = "600901", CODE_NO_SIM = "600902", CODE_TIMEOUT = "600903",
            CODE_CANCEL = "700000", CODE_SWITCH = "700001", CODE_LOGIN_CLICK = "700002";

    private static PhoneNumberAuthHelper instance;
    private final Context appContext;
    private final Handler main = new Handler(Looper.getMainLooper());
    private TokenResultListener listener;
    private String sdkInfo;
    AuthUIControlClickListener uiClickListener;
    AuthUIConfig uiConfig = new AuthUIConfig();
    final Map<String, AuthRegisterViewConfig> registerViews = new LinkedHashMap<>();
    boolean closeReturnBack;
    boolean useDayLight = true;
    boolean landscapeFullScreen;
    LoginAuthActivity page;
    String number;

    private PhoneNumberAuthHelper(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        // One per process, as its application context never changes there (a new one only under a test runner).
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new PhoneNumberAuthHelper(context.getApplicationContext());
        }
        instance.listener = listener;
        return instance;
    }

    static PhoneNumberAuthHelper current() {
        return instance;
    }

    public void setAuthSDKInfo(String info) {
        sdkInfo = info;
    }

    public void setAuthListener(TokenResultListener listener) {
        this.listener = listener;
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
        uiClickListener = listener;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        uiConfig = config;
    }

    public void setAuthPageUseDayLight(boolean useDayLight) {
        this.useDayLight = useDayLight;
    }

    public void closeAuthPageReturnBack(boolean close) {
        closeReturnBack = close;
    }

    public void keepAuthPageLandscapeFullSreen(boolean keep) {
        landscapeFullScreen = keep;
    }

    public void addAuthRegistViewConfig(String name, AuthRegisterViewConfig config) {
        registerViews.put(name, config);
    }

    public void removeAuthRegisterViewConfig() {
        registerViews.clear();
    }

    /** Answers CODE_ENV_OK through onTokenSuccess, or the reason through onTokenFailed. */
    public void checkEnvAvailable(int serviceType) {
        String failure = environmentFailure();
        deliver(failure == null, failure == null ? result(CODE_ENV_OK, "environment available", null) : failure);
    }

    /** Opens the login page; fails at once when the environment is not usable, or when no page shows within timeout ms. */
    public void getLoginToken(Context context, int timeout) {
        String failure = environmentFailure();
        if (failure != null) {
            deliver(false, failure);
            return;
        }
        Intent intent = new Intent(context, LoginAuthActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        main.postDelayed(() -> {
            if (page == null) {
                deliver(false, result(CODE_TIMEOUT, "login page not shown within " + timeout + " ms", null));
            }
        }, timeout);
    }

    public void quitLoginPage() {
        if (page != null) {
            page.finish();
            page = null;
        }
    }

    public void hideLoginLoading() {
        if (page != null) {
            page.showLoading(false);
        }
    }

    public Boolean queryCheckBoxIsChecked() {
        return page != null ? page.isChecked() : uiConfig.privacyState;
    }

    private String environmentFailure() {
        if (TextUtils.isEmpty(sdkInfo)) {
            return result(CODE_NO_KEY, "no SDK key set", null);
        }
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        String line = null;
        try {
            if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                line = tm.getLine1Number();
            }
        } catch (SecurityException e) {
            line = null;
        }
        if (TextUtils.isEmpty(line)) {
            return result(CODE_NO_SIM, "no SIM with a readable number", null);
        }
        number = line;
        return null;
    }

    String newToken() {
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        JSONObject o = new JSONObject();
        try {
            o.put("key", sdkInfo).put("number", number).put("operator", tm.getSimOperator())
                    .put("nonce", UUID.randomUUID().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        byte[] bytes = o.toString().getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE);
    }

    void deliver(boolean success, String json) {
        TokenResultListener l = listener;
        main.post(() -> {
            if (l != null) {
                if (success) {
                    l.onTokenSuccess(json);
                } else {
                    l.onTokenFailed(json);
                }
            }
        });
    }

    static String result(String code, String msg, String token) {
        JSONObject o = new JSONObject();
        try {
            o.put("code", code).put("msg", msg);
            if (token != null) {
                o.put("token", token);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }
}
