package com.ixvizo.sig.oppleblesiglib.core.networking;

/**
 * The key an access message is secured with: an application key by index, or the destination's
 * device key.
 */
public enum AccessType {
    APPLICATION, DEVICE
}
