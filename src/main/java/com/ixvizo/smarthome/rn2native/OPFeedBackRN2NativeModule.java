/*
 * Lets JavaScript write lines to the app log, delete stored logs, and open the native
 * question-feedback and customer-service screens for a given user id. Both screens are started
 * from whatever activity React Native currently holds in front. The two screens receive their
 * arguments differently: one nested in a bundle, the other as plain extras.
 */
package com.ixvizo.smarthome.rn2native;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.ixvizo.questionfeedback.QuestionFeedbackActivity;
import com.ixvizo.questionfeedback.utils.FileUtils;
import com.ixvizo.smarthome.customerservice.CustomerServiceActivity;
import com.ixvizo.smarthome.utils.LogUtils;

public class OPFeedBackRN2NativeModule extends ReactContextBaseJavaModule {
    private ReactApplicationContext mContext;

    public OPFeedBackRN2NativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @Override
    public String getName() {
        return "OPFeedBackRN2NativeModule";
    }

    @ReactMethod
    public void addFileLog(String content, int type) {
        LogUtils.print(content);
    }

    @ReactMethod
    public void clearAllLogs() {
        FileUtils.deleteAllLogs();
    }


    /**
     * 打开问题反馈页面
     *
     * @param uid 用户id
     */
    @ReactMethod
    public void startFeedback(String uid) {
        // The user id travels inside a nested Bundle stored under the "params" extra and keyed by
        // QuestionFeedbackActivity.OPPLEID, so the activity must read it from that bundle, not
        // from its top-level extras.
        LogUtils.print("uid:" + uid);
        Bundle bundle = new Bundle();
        bundle.putString(QuestionFeedbackActivity.OPPLEID, uid);
        Intent intent = new Intent(getCurrentActivity(), QuestionFeedbackActivity.class);
        intent.putExtra("params", bundle);
        getCurrentActivity().startActivity(intent);
    }

    /**
     * 打开客服页面
     *
     * @param uid   用户id
     * @param url 客服页面地址
     */
    @ReactMethod
    public void startCustomerService(String uid,String url) {
        LogUtils.print("uid:" + uid + " url:" + url);
        // Here the values go straight onto the intent through putExtras, not nested, so
        // CustomerServiceActivity reads "userId" and "url" directly from its intent extras.
        Bundle bundle = new Bundle();
        bundle.putString("userId", uid);
        bundle.putString("url", url);
        Intent intent = new Intent(getCurrentActivity(), CustomerServiceActivity.class);
        intent.putExtras(bundle);
        getCurrentActivity().startActivity(intent);
    }


}
