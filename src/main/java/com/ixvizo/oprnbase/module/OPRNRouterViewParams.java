package com.ixvizo.oprnbase.module;

import android.os.Bundle;

/**
 * A React Native route: the JS app name and its initial properties (may be null).
 */
public class OPRNRouterViewParams {
    public String mRNRouterName;
    public Bundle mRNRouterParams;

    public OPRNRouterViewParams(String routerName, Bundle params) {
        this.mRNRouterName = routerName;
        this.mRNRouterParams = params;
    }
}
