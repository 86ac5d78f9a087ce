package com.ixvizo.sdk.bleinterface;

/**
 * A sensor that reports illuminance by rules.
 */
public interface IMethod_Report_Lux {
    void sendLuxReportRules(int rules, IMsgCallBack callBack);
}
