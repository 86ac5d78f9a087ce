package com.ixvizo.sdk.bleinterface;

/**
 * A sensor without motion detection.
 */
public interface IMethod_NoMotion {
}
