package com.ixvizo.sig.oppleblesiglib.foundation.parameter;

/**
 * How auto-connect scans for a proxy node: each round lasts scanTimeout ms and a new round starts
 * until a node is connected or the connection is given up.
 */
public class AutoConnectParameters {
    private long scanTimeout = 10 * 1000;

    public long getScanTimeout() {
        return scanTimeout;
    }
}
