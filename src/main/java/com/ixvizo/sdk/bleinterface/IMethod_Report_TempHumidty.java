package com.ixvizo.sdk.bleinterface;

/**
 * A sensor that reports temperature and humidity by rules.
 */
public interface IMethod_Report_TempHumidty {
    void sendTempHumiReportRules(int rules, IMsgCallBack callBack);
}
