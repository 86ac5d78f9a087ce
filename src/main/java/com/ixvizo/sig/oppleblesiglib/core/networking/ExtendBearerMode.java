package com.ixvizo.sig.oppleblesiglib.core.networking;

/**
 * What the proxy node forwards to the app. GATT: only messages to the app's own address (proxy
 * accept list); GATT_ADV: all traffic of the advertising bearer as well (empty reject list), so
 * replies to group messages and node reports arrive.
 */
public enum ExtendBearerMode {
    GATT, GATT_ADV
}
