package com.ixvizo.sdk.bleinterface;

/**
 * Marks a device that has a settings page (smart parameters).
 */
public interface IMethod_Settings {
}
