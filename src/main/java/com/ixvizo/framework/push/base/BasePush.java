package com.ixvizo.framework.push.base;

import android.app.Application;

import com.ixvizo.framework.push.PushNotificationMessage;

/**
 * 推送抽象类
 */

public abstract class BasePush {
    protected Application mApplication;
    protected String mAlias;
    protected boolean isDebug;

    public BasePush(Application application, boolean isDebug) {
        this.mApplication = application;
        this.isDebug = isDebug;
    }

    /**
     * Subclasses start their vendor channel here and return whether it succeeded.
     */
    public abstract boolean init();

    /**
     * Only the alias is stored; the callback is not used here.
     */
    public void setAlias(String alias,PushNotificationMessage callback) {
        this.mAlias = alias;
    }
}
