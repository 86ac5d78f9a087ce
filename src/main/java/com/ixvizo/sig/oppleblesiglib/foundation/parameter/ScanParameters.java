package com.ixvizo.sig.oppleblesiglib.foundation.parameter;

/**
 * What a scan looks for: unprovisioned devices (Mesh Provisioning Service), nodes (Mesh Proxy
 * Service) or both; whether it stops at the first hit; how long it runs.
 */
public class ScanParameters {
    private final boolean unprovisioned;
    private final boolean provisioned;
    private final boolean single;
    private long scanTimeout = 10 * 1000;

    private ScanParameters(boolean unprovisioned, boolean provisioned, boolean single) {
        this.unprovisioned = unprovisioned;
        this.provisioned = provisioned;
        this.single = single;
    }

    /** Nodes when isProvisioned, else unprovisioned devices. */
    public static ScanParameters getDefault(boolean isProvisioned, boolean single) {
        return new ScanParameters(!isProvisioned, isProvisioned, single);
    }

    /** Nodes, and unprovisioned devices too unless isProvisioned. */
    public static ScanParameters getNewDefault(boolean isProvisioned, boolean single) {
        return new ScanParameters(!isProvisioned, true, single);
    }

    public void setScanTimeout(long scanTimeout) {
        this.scanTimeout = scanTimeout;
    }

    public long getScanTimeout() {
        return scanTimeout;
    }

    public boolean isUnprovisioned() {
        return unprovisioned;
    }

    public boolean isProvisioned() {
        return provisioned;
    }

    public boolean isSingle() {
        return single;
    }
}
