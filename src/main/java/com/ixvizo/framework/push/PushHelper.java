package com.ixvizo.framework.push;

import android.app.Application;
import android.text.TextUtils;

import com.ixvizo.framework.push.base.CenterManager;

import cn.jpush.android.api.JPushInterface;

/**
 * The push channel of this phone. Only JPush is built in: the brand is the channel code the
 * receivers stored (CenterManager.TYPE_JPUSH), the token its registration id.
 */
public class PushHelper {
    private final Application application;

    public PushHelper(Application application, boolean isDebug) {
        if (application == null) throw new IllegalArgumentException("application is null");
        this.application = application;
    }

    /** The token the channel's receiver stored; before it arrives, the id the JPush client keeps. */
    public String getPushToken() {
        String token = CenterManager.getInstance().getPushToken();
        return TextUtils.isEmpty(token) ? JPushInterface.getRegistrationID(application) : token;
    }

    public int getPushBrand() {
        return CenterManager.getInstance().getPushType();
    }
}
