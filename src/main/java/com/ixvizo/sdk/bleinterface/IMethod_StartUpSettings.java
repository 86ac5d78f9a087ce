package com.ixvizo.sdk.bleinterface;

/**
 * Power-on state of a light.
 */
public interface IMethod_StartUpSettings {
    void sendStartUp(int type, int bright, int cct, int r, int g, int b, IMsgCallBack msgCallBack);
}
