package com.ixvizo.sdk.bleinterface;

/**
 * A low-energy device (sleeps; answers late).
 */
public interface IMethod_LE {
}
