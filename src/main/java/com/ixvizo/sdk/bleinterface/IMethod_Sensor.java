package com.ixvizo.sdk.bleinterface;

/**
 * Motion (PIR) and daylight (LDR) sensor settings.
 */
public interface IMethod_Sensor {
    void sendPirSensorDelayTime(int type, int delayTime, IMsgCallBack callBack);

    void SEND_LDR_SENSOR_PARA_CONF(int percent, int delayTime, int mlux, IMsgCallBack callBack);
}
