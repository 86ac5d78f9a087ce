package com.ixvizo.questionfeedback.common;

import android.content.Context;

import com.ixvizo.questionfeedback.utils.AppUtils;

public class Constants {

    public static String BASEURL_PRODUCT = "https://appresource.vendor.example/";
    public static String BASEURL_QA = "https://appresource-qa.vendor.example/";
    /** System property that points both bases at another server (the stand-in on this machine). */
    public static final String KEY_BASEURL_SETTING = "feedback.baseUrl";

    public static String getUpdatequestioUrl(Context context) {
        // Release builds use the production base and all others use QA, unless the setting
        // "feedback.baseUrl" names another. Bases end in "/", so paths are appended without one.
        String baseurl = System.getProperty(KEY_BASEURL_SETTING, AppUtils.isReleaseEnv(context) ? BASEURL_PRODUCT : BASEURL_QA);
        return baseurl + "help/v2/replay";
    }

    /**
     * 问题列表url
     */
    public static String getDataUrl(Context context) {
        String baseurl = System.getProperty(KEY_BASEURL_SETTING, AppUtils.isReleaseEnv(context) ? BASEURL_PRODUCT : BASEURL_QA);
        return baseurl + "help/v2/cls_job/list";
    }

    //包名
    public static String PACKAGE_NAME_LIGHT = "com.sigboat.ixvizo";
    public static String PACKAGE_NAME_HOME = "com.elight.ixvizo";
    public static String PACKAGE_NAME_SHANGZHAO = "com.ixvizo.eu";
    public static String PACKAGE_NAME_SMART_HOME = "com.ixvizo.smarthome";


    /**
     * 照明
     */
    public static int TYPE_light = 1;

    /**
     * The TYPE_* values 1 to 4 are distinct ints, so compare by value.
     */
    public static int TYPE_home = 2;

    public static int TYPE_SMART_HOME = 3;

    public static int TYPE_SHANG_ZHAO = 4;


    public static String ANDROID = "Android";
    public static String HARMONY = "Harmony";

    /**
     * header头key
     */
    public static final String KEY_HEADER_LANG = "lang";

    public static int NUM8 = 8;
    public static int NUM500 = 500;
    public static int NUM_MAX = 10000;
    /**
     * 7 × 24 × 3600 × 1000 = 604,800,000 ms, which still fits in an int.
     */
    public static int SECOND_SEVENDAY = 7 * 24 * 3600 * 1000;//7天的毫秒数


    public static String LOG_IMAGE_FILENAME = "logimages.zip";//日志图片压缩包
}
