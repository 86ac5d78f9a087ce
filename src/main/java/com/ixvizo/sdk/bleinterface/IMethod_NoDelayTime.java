package com.ixvizo.sdk.bleinterface;

/**
 * A sensor without a delay time setting.
 */
public interface IMethod_NoDelayTime {
}
