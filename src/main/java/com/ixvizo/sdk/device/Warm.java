package com.ixvizo.sdk.device;

/**
 * Marks a light with tunable white (colour temperature).
 */
public interface Warm {
}
