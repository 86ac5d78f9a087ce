/*
 * Shared constants for the React Native bridge: a retry count, a delay in milliseconds, build-type
 * codes, firmware-update step codes and native event names.
 */
package com.ixvizo.smarthome.rn2native;

public class Constants {

    public static final int RECONNECT_COUNT = 3;

    /**
     * Fifteen seconds in milliseconds (15 × 1000 = 15000).
     */
    public static final int CONNECTWIFI_SLEEP_SENDDATA = 15*1000;
    public static final String KEY_AUTH = "auth";

    public static final int BUILD_DEBUG = 0;  //debug版
    public static final int BUILD_BETA = 4;  //beta版
    public static final int BUILD_STAGE = 1;  //预发版
    public static final int BUILD_TEST = 3;  //测试版
    public static final int BUILD_RELEASE = 2;  //release版

    /**
     * Step codes for a firmware update; each value is distinct, running from 0 to 11.
     */
    public static final int OTA_CONNET = 0;
    public static final int OTA_DOWNLOAD = 1;
    public static final int OTA_TRANS_FIREWARE = 2;
    public static final int OTA_DEVICEUPDATE = 3;
    public static final int OTA_meshOTAStart = 4;
    public static final int OTA_meshOTAProgress = 5;
    public static final int OTA_successSingle = 6;
    public static final int OTA_failSingle = 7;
    public static final int OTA_successMesh = 8;
    public static final int OTA_partSuccessMesh= 9;

    public static final int OTA_otaFail= 10;
    public static final int OTA_singleFirmwareStart= 11;




    /**
     * Unlike the values above, these names are not final, so they can be reassigned at run time.
     */
    public static String EVENT_ONE_KEY_LOGIN = "com.ixvizo.authlogin";
    public static String EVENT_OTAPROGRESS = "com.ixvizo.nativeEvent.OTAStepChange";
}
