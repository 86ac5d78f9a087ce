/*
 * Declares the light commands: setting brightness, RGB and colour temperature directly, and step
 * variants that take a step size, an interval and a time. Each one reports through an
 * IMsgCallBack.
 */
package com.ixvizo.sdk.bleinterface;

/**
 * Brightness, colour and colour temperature commands of a light.
 */
public interface IMethod_Light {
    void SEND_BRIGHT_SET(int bright, IMsgCallBack callBack);

    void SEND_BRIGHT_STEP(int handType, int eachDiff, int interval, int time, IMsgCallBack callBack);

    void SEND_RGB_SET(int r, int g, int b, IMsgCallBack callBack);

    void SEND_RGB_STEP(int r, int g, int b, int sr, int sg, int sb, IMsgCallBack callBack);

    void SEND_CCT(int cct, IMsgCallBack callBack);

    void SEND_CCT_STEP(int handType, int eachDiff, int interval, int time, IMsgCallBack callBack);
}
