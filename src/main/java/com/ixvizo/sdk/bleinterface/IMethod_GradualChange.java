package com.ixvizo.sdk.bleinterface;

/**
 * Fade (gradual change) settings of a light.
 */
public interface IMethod_GradualChange {
    void sendGradualChangeEnable(boolean enable, IMsgCallBack callBack);

    void sendGradualChangeTime(int time, IMsgCallBack callBack);
}
