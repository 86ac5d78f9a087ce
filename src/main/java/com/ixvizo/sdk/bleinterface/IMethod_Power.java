package com.ixvizo.sdk.bleinterface;

/**
 * A device that reports its power.
 */
public interface IMethod_Power {
}
