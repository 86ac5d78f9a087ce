/*
 * Connects React Native to a phone-number one-tap login SDK and to the app's native login screens.
 * JS calls initATAuth first, which stores the app key and the text config and checks the
 * environment, then settles a promise. gotoATAuthLoginWithCountry rebuilds the SDK auth page from
 * that stored config and the given country map, adds two custom views, and opens the page. SDK
 * results and clicks on the custom views return to JS as events through sendEventToRn, each map
 * holding a "type" string and a "data" entry. configLoginTokenPort reads config and
 * mPhoneNumberAuthHelper without null checks, so initATAuth must run before any login call.
 */
package com.ixvizo.smarthome.rn2native;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.mobile.auth.gatewayauth.AuthRegisterViewConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.AuthUIControlClickListener;
import com.mobile.auth.gatewayauth.CustomInterface;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.ixvizo.oprnbase.activityManager.ActivityManager;
import com.ixvizo.smarthome.login.OPChooseCountryActivity;
import com.ixvizo.smarthome.login.OPLoginActivity;
import com.ixvizo.smarthome.utils.Util;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

public class OPRNLogin2NativeModule extends ReactContextBaseJavaModule {

    private static final String TAG = "OPRNLogin2NativeModule";
    
    /**
     * Set only when the SDK reports 600000, then sent to JS in the same callback.
     */
    private String token;
    private String appKey;
    /**
     * Set by initATAuth. Later steps read privacyTitle, privacyPolicyUrl, userTitle,
     * userProtocolUrl, title, oneKeyLogin, privacyPreTitle and agreeTips without checking that
     * they exist. Only otherLogin is checked with hasKey.
     */
    private ReadableMap config;
    private final ReactApplicationContext mContext;
    /**
     * Shared instance built lazily by getInstance. Modules built through the public constructor do
     * not share it.
     */
    private static volatile OPRNLogin2NativeModule instance = null;
    /**
     * Null until initATAuth runs. dismissATAuthLoginVC and the start of the login call check for
     * null, but configLoginTokenPort does not.
     */
    private PhoneNumberAuthHelper mPhoneNumberAuthHelper;
    //监听 SDK 初始化回调
    private TokenResultListener mCheckListener;
    
    /**
     * Replaced on each login attempt, so only the latest attempt's callbacks report to JS.
     */
    private TokenResultListener mTokenResultListener;

    /**
     * Country map from the latest login call. Its "CountryName" is the text of the top-right
     * custom view.
     */
    private ReadableMap countryInfo;

    /**
     * Reset to false at the start of each attempt and set true on 600001. Failure events use it to
     * choose type "8" (page not yet shown) over the other types.
     */
    private Boolean  hasShow  = false ;
    
    // 防抖相关变量
    private long lastCallTime = 0;
    /**
     * Example: calls at 1000 ms and 1300 ms give a gap of 300, which is under 500, so the second
     * call is skipped. A skipped call does not move lastCallTime, so a call at 1600 ms is checked
     * against 1000, gets 600, and runs.
     */
    private static final long DEBOUNCE_DELAY = 500; // 防抖延迟时间（毫秒）

    
    public OPRNLogin2NativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    /**
     * 获取单例
     * 使用双重检查锁定单例模式，确保线程安全和性能优化
     * @param reactContext ReactApplicationContext实例
     * @return OPRNLogin2NativeModule 单例实例
     */
    public static OPRNLogin2NativeModule getInstance(ReactApplicationContext reactContext) {
        // The first check avoids locking once the instance exists. The second check, inside the
        // lock, stops two racing threads from each building an instance. volatile makes the
        // finished object visible to other threads.
        if (instance == null) {
            synchronized (OPRNLogin2NativeModule.class) {
                if (instance == null) {
                    instance = new OPRNLogin2NativeModule(reactContext);
                }
            }
        }
        return instance;
    }

    /**
     * 获取 SDK 初始化
     * 用于检查环境是否支持一键登录或认证服务。
     */

    @ReactMethod
    public void    initATAuth(String appKey, ReadableMap config, Promise promise) {
        // Both values are kept for later login calls. A later initATAuth overwrites them and
        // replaces the helper's listener.
        this.appKey = appKey;
        this.config = config;
        Log.i(TAG, "获取初始化SDK，config：" + this.config);
        //初始化 SDK，要使用应用启动上下文
        mCheckListener = new TokenResultListener() {
            @Override
            public void onTokenSuccess(String response) {
                try {
                    //解析SDK返回的JSON数据
                    TokenRet tokenRet = TokenRet.fromJson(response);
                    // Only 600024 resolves, and it resolves with the raw JSON string. Any other
                    // code rejects with SDK_INIT_FAILED and puts the code in the message.
                    if ("600024".equals(tokenRet.getCode())) {
                        //SDK 初始化成功，可以继续后续操作
                        Log.i(TAG, "获取环境检查成功，SDK 初始化成功：" + tokenRet.getCode());
                        promise.resolve(response);
                    }else {
                        //SDK 初始化失败
                        Log.e(TAG, "获取SDK 初始化失败，错误码：" + tokenRet.getCode());
                        promise.reject("SDK_INIT_FAILED", "SDK 初始化失败：" + tokenRet.getCode());
                    }

                } catch (Exception e) {
                    //处理解析失败的情况
                    Log.e(TAG, "获取SDK 初始化异常：" + e.getMessage());
                    // A response that TokenRet cannot parse rejects with SDK_INIT_EXCEPTION and
                    // carries the exception itself.
                    promise.reject("SDK_INIT_EXCEPTION",  e);
                }
            }

            @Override
            public void onTokenFailed(String error) {
                Log.e(TAG, "获取初始化 token 失败：" + error);
                // The SDK's failure path rejects with the same SDK_INIT_FAILED code as a
                // non-600024 success, with the raw error text in the message.
                promise.reject("SDK_INIT_FAILED", "获取 token 失败："+ error);
            }
        };

        //配置 SDK 密钥
        mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(mContext, mCheckListener);
        // The result of checkEnvAvailable is delivered to the listener passed to getInstance
        // above, so the listener has to exist first. The key is set before the check starts.
        mPhoneNumberAuthHelper.setAuthSDKInfo(appKey);

        //检查环境，返回码为 600024 时表示可用
        mPhoneNumberAuthHelper.checkEnvAvailable(PhoneNumberAuthHelper.SERVICE_TYPE_LOGIN);

    }


    /**
     * Not exposed to JS. It is called from the country view's click and returns false when the
     * chooser is already on top, true after starting it.
     */
    public boolean gotoChooseCountry() {

         Log.i(TAG, "获取gotoChooseCountry成功："+ActivityManager.getInstance().activities );

        Activity runningActivity =   Util.getRunningActivity();
        if (runningActivity instanceof OPChooseCountryActivity) {
           //当前已经在 OPChooseCountryActivity 不需要再次跳转

            return false;
        }


        //跳转到OPChooseCountryActivity
        Intent intent = new Intent( runningActivity, OPChooseCountryActivity.class);
        // 在新任务中启动，并清空原任务栈
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // With NEW_TASK together with CLEAR_TASK, Android clears the activities of the target task
        // before the chooser starts, so Back does not return to them.
        runningActivity.startActivity(intent);
        return true;
    }



    /**
     * 退出当前界面。
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void popTop() {
        // Runs synchronously from JS and does nothing when no activity is running.
        Activity runningActivity = Util.getRunningActivity();
        if (runningActivity != null) {
            runningActivity.finish();
        }
    }


    /**
     * 进入验证码登录。
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public  boolean gotoVerificationCodelogin() {
         Log.i(TAG, "获取gotoVerificationCodelogin成功：" );
        // This method starts the screen from mContext, not from an activity. Starting an activity
        // from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, which the flags below
        // include.
        Activity runningActivity =  Util.getRunningActivity();
        if (runningActivity instanceof OPLoginActivity) {
            //当前已经在 OPLoginActivity 不需要再次跳转

            return false;
        }
        //跳转到OPLoginActivity
        Intent intent = new Intent( mContext, OPLoginActivity.class);
        // 在新任务中启动，并清空原任务栈
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Returns true as soon as the start request is made.
        mContext.startActivity(intent);
        return true;
    }


    /**
     * 一键登录(RN调用)。
     */
    @ReactMethod
    public void   gotoATAuthLoginWithCountry(ReadableMap countryInfo) {


        // 防抖处理：防止短时间内重复调用
        long currentTime = System.currentTimeMillis();
        // Calls closer than DEBOUNCE_DELAY to the last accepted call return with no event to JS.
        if (currentTime - lastCallTime < DEBOUNCE_DELAY) {
            Log.i(TAG, "获取方法被防抖，跳过此次调用");
            return;
        }
        lastCallTime = currentTime;

        //先关闭已打开的授权页
        if (mPhoneNumberAuthHelper != null) {
            // Closes any auth page still open so the page opened below uses the new config and
            // country.
            mPhoneNumberAuthHelper.quitLoginPage();
        }

        // Must be stored before configLoginTokenPort, because the custom views built there read
        // countryInfo.
        this.countryInfo = countryInfo;
        //配置登录所需参数
        //添加自定义的视图
        configLoginTokenPort();


        // A new attempt starts in the "page not shown" state until the SDK reports 600001.
        hasShow = false;

        /**
         * 监听返回调用
         */
        mTokenResultListener = new TokenResultListener() {
            @Override
            public void onTokenSuccess(String ret) {
                // Every success callback hides the SDK's loading indicator before it looks at the
                // code.
                mPhoneNumberAuthHelper.hideLoginLoading();
                try {
                    TokenRet tokenRet = TokenRet.fromJson(ret);
                    //先处理授权页唤起的回调
                    if ("600001".equals(tokenRet.getCode())) {
                        // 如果是授权页成功，token 是空的
                        Log.i(TAG, "获取唤起授权页成功：" + ret);
                        // No event is sent here. JS learns only of the token or of a failure.
                        hasShow = true ;
                    } else if ("600000".equals(tokenRet.getCode())) {
                        //account_token
                        token = tokenRet.getToken();
                        Log.i(TAG, "获取token成功");

                        // On success JS gets type "6" with the token string itself as "data",
                        // unlike the failure events, which carry a map.
                        WritableMap writableMap = Arguments.createMap();
                        writableMap.putString("data", token);
                        writableMap.putString("type", "6");
                        sendEventToRn(writableMap);

                    } else {
                        //其他返回码
                        Log.i(TAG, "获取TOKEN_FAILED"+tokenRet.getCode());
                        WritableMap writableMap = Arguments.createMap();
                        WritableMap writableATMap = Arguments.createMap();
                        writableATMap.putString("resultCode", tokenRet.getCode());
                        writableMap.putMap("data", writableATMap);
                        // Any other code sends data.resultCode. For example, a code that arrives
                        // before 600001 gives type "8", and one that arrives after gives "7".
                        writableMap.putString("type", !hasShow ? "8" : "7");
                        sendEventToRn(writableMap);
                    }
                } catch (Exception e) {
                    //处理失败情况
                    Log.i(TAG, "获取TOKEN_FAILED_Exception"+e);
                    // A parse or processing error uses the same type rule, with the error message
                    // and stack trace in place of resultCode.
                    WritableMap writableMap = Arguments.createMap();
                    //ATMap
                    WritableMap writableATMap = Arguments.createMap();
                    writableATMap.putString("errorMessage", e.getMessage());
                    writableATMap.putString("stackTrace", Log.getStackTraceString(e));
                    writableMap.putMap("data", writableATMap);
                    writableMap.putString("type", !hasShow ? "8" : "7");
                    sendEventToRn(writableMap);

                }
            }

            @Override
            public void onTokenFailed(String ret) {
                // token 获取失败
                Log.i(TAG, "获取token失败："+ret);
                // Failure callbacks also hide the loading indicator before reporting.
                mPhoneNumberAuthHelper.hideLoginLoading();

                TokenRet tokenRet = TokenRet.fromJson(ret);
                WritableMap writableMap = Arguments.createMap();
                //ATMap
                WritableMap writableATMap = Arguments.createMap();
                writableATMap.putString("resultCode", tokenRet.getCode());
                writableMap.putMap("data", writableATMap);
                //700001返回给前端设置为4，默认为7
                String loginType = "700001".equals(tokenRet.getCode()) ? "4" : "7";
                // If the page never showed, the type is "8" whatever the code. Otherwise 700001
                // gives "4" and anything else gives "7". For example, 700001 after 600001 sends
                // "4".
                writableMap.putString("type",!hasShow ? "8" : loginType );
                sendEventToRn(writableMap);

            }
        };


        //在调用SDK获取初始化token之前，务必先设置好回调，否则将无法获取到token。
        mPhoneNumberAuthHelper.setAuthListener(mTokenResultListener);

        //拉起授权页获取 token，超时 5000 毫秒
        mPhoneNumberAuthHelper.getLoginToken(mContext, 5000);


    }



    /**
     * 设置授权页参数。
     */
    private void configLoginTokenPort() {

        //移除所有自定义 View
        mPhoneNumberAuthHelper.removeAuthRegisterViewConfig();

        // Portrait follows the sensor by default. The check below changes this only when the API
        // level is exactly 26.
        int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        //适配安卓 8.0 .透明样式activity方向设置问题
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
        }

        mPhoneNumberAuthHelper.setAuthPageUseDayLight(false);


        // The page texts come from config as passed to initATAuth. The colors, sizes and offsets
        // are fixed here, and the animation, shake and background names refer to resources by
        // name.
        AuthUIConfig  authUiConfig = new AuthUIConfig.Builder()
                //授权页 APP 的隐私条款 1、2、运营商隐私条款 1、2 字体颜色
                .setAppPrivacyColor(Color.GRAY, Color.parseColor("#489FF8"))
                //隐私条款1 名称和 URL
                .setAppPrivacyOne( config.getString("privacyTitle"), config.getString("privacyPolicyUrl"))
                //隐私条款2 名称和 URL
                .setAppPrivacyTwo( config.getString("userTitle"), config.getString("userProtocolUrl"))
                //隐私协议复选框默认未勾选
                .setPrivacyState(false)
                //是否隐藏 checkbox
                .setCheckboxHidden(false)
                //Activity 进入和退出动画（项目中相关动画文件需要开发者手动添加）
                .setAuthPageActIn("in_activity", "out_activity")
                .setAuthPageActOut("in_activity", "out_activity")
                //protocol_shake 为在 sdk 里面放置的协议抖动动画的名称
                .setProtocolShakePath("protocol_shake")
                //运营商协议名称的前后缀
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                // 头部导航
                //头部导航栏是否隐藏，true：隐藏；false：不隐藏；
                .setNavHidden(false)
                //头部导航栏左返回按钮是否隐藏，true：隐藏；false：不隐藏；
                .setNavReturnHidden(true)
                //头部导航颜色
                .setNavColor(Color.TRANSPARENT)
                //头部导航标题颜色
                .setNavTextColor(Color.TRANSPARENT)
                //状态栏背景颜色。
                .setStatusBarColor(Color.parseColor("#489FF8"))
                //头部导航 web
                //头部导航 Web 时导航颜色
                .setWebNavColor(Color.parseColor("#489FF8"))
                //头部导航 Web 时文字颜色
                .setWebNavTextColor(Color.WHITE)
                //状态栏 UI 标志
                .setStatusBarUIFlag(1)

                // 授权页界面标题配置
                //授权页界面标题
                .setSloganText(config.getString("title"))
                //授权页界面标题颜色
                .setSloganTextColor(Color.parseColor("#FF1C1C1C"))
                .setSloganTextSizeDp(28)
                //标题纵向偏移
                .setSloganOffsetY(140)

                // 授权页界面手机号码栏配置
                //手机号码纵向偏移
                .setNumFieldOffsetY(200)

                //手机号码栏字体大小
                .setNumberSizeDp(24)
                //手机号码栏字体颜色
                .setNumberColor(Color.parseColor("#FF1C1C1C"))

                // 授权页界面登陆按钮配置
                //登录按钮文本
                .setLogBtnText(config.getString("oneKeyLogin"))
                //登录按钮文本大小
                .setLogBtnTextSizeDp(16)
                //登录按钮高度
                .setLogBtnHeight(52)
                //距离导航栏的高度
                .setLogBtnOffsetY(330)

                // 隐藏切换其他登录方式按钮
                .setSwitchAccHidden(true)

                //授权界面背景
                .setPageBackgroundPath("one_login_bg")
                //隐私条款纵向偏移
                .setPrivacyOffsetY(400)
                .setPrivacyBefore(config.getString("privacyPreTitle"))

                //授权页横竖屏配置
                .setScreenOrientation(screenOrientation)
                //false:SDK弹出使用Toast提示用户授权；
                //true: APP点击事件统一处理，如果 APP 不做任何处理，也不会进入到登录链路中，而是回调返回码到 AuthUIControlClickListener 中，通过code=700002事件区分；
                .setLogBtnToastHidden(true)
                .create();

        //设置授权页配置
        mPhoneNumberAuthHelper.setAuthUIConfig(authUiConfig);

        //屏蔽授权页返回键
        mPhoneNumberAuthHelper.closeAuthPageReturnBack(true);

        //保持授权页横屏全屏设置
        mPhoneNumberAuthHelper.keepAuthPageLandscapeFullSreen(true);


        // 添加自定义控件
        addDynamicView();



        // With the login-button toast hidden in the config above, this listener shows the prompt
        // itself. 700001 is only logged, and 700002 shows agreeTips when the privacy checkbox is
        // unchecked.
        mPhoneNumberAuthHelper.setUIClickListener(new AuthUIControlClickListener() {
            @Override
            public void onClick(String code, Context context, String jsonObj) {
                Log.i(TAG, "获取点击code: " + code);
                if ("700001".equals(code)) {
                    Log.i(TAG, "切换到其他方式: " + code);
                    //切换为其他登录方式时回调 code
                }
                if ("700002".equals(code)) {
                    Boolean isChecked = mPhoneNumberAuthHelper.queryCheckBoxIsChecked(); /*   Return the current checkbox status, true:selected, false: unselected */
                    //点击登录按钮但未勾选协议时提示
                    if (!isChecked) {
                        // Uses the application context, so the toast does not depend on which
                        // activity is on top.
                        Toast.makeText(mContext, config.getString("agreeTips") , Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });



    }


    /**
     * 动态添加自定义控件。
     */
    private View initDynamicView() {

        // countryInfo must be non-null here, so this runs only after the login call has stored it.
        Log.i(TAG, "获取国家信息: " + countryInfo.getString("CountryName"));
        Log.i(TAG, "获取国家信息: " + countryInfo);

        // Converts the dp margins to pixels. For example, density 3 gives 26 dp = 78 px right
        // margin and 20 dp = 60 px top margin. The height of 100 in the layout params is raw
        // pixels.
        float density = mContext.getResources().getDisplayMetrics().density;



        // 转换坐标
        int x = (int) (26 * density);  // 屏幕右边距26dp
        int y = (int) (20 * density);  // 距离顶部20dp
        TextView textView = new TextView(mContext);

        // 设置文本和样式
        textView.setText(countryInfo.getString("CountryName"));
        textView.setTextColor(Color.parseColor("#489FF8"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        // 设置布局参数
        RelativeLayout.LayoutParams  layoutParams     =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 100);
         //布局到右边
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        //距离右边 26 dp
        layoutParams.rightMargin = x;
        //距离顶部
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.topMargin = y;
        // The SDK places this view on the root chosen by setRootViewId in addDynamicView.
        textView.setLayoutParams(layoutParams);
        Log.i(TAG, "获取switchTV " + textView);

        return textView;
    }



    /**
     * 切换登录方式
     *
     * @return
     */
    private View initSwitchView() {

        Log.i(TAG, "获取国家信息: " + countryInfo.getString("CountryName"));
        Log.i(TAG, "获取国家信息: " + countryInfo);

        float density = mContext.getResources().getDisplayMetrics().density;

        // 转换坐标
        int y = (int) (70 * density);  // 距离底部70dp

        TextView textView = new TextView(mContext);
        // 设置文本和样式
        String tipTitle = config.hasKey("otherLogin") ?config.getString("otherLogin") : "";
        // A missing otherLogin key gives an empty string, so the view shows no text and no span is
        // applied.
        SpannableString spannableString = new SpannableString(tipTitle);

        // 设置文本和样式
        if (tipTitle != null) {
            // Text from the first ">" to the end is drawn at 16 (true means device-independent
            // units) while the rest stays at 14 sp. For example, "Other ways >" puts ">" at index
            // 11, so the span covers 11 to 12.
            int startIndex = tipTitle.indexOf(">");
            // Without a ">" the whole text stays at the base size.
            if (startIndex != -1) {
                spannableString.setSpan(
                        new AbsoluteSizeSpan(16, true),  // 16sp
                        startIndex,
                        tipTitle.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
        }
        textView.setText(spannableString);
        textView.setTextColor(Color.parseColor("#424242"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);


        // 设置布局参数
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 100);
        // 布局到居中底部
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // For example, 70 dp on a density-2 screen is 140 px above the parent's bottom edge.
        layoutParams.bottomMargin = y;

        textView.setLayoutParams(layoutParams);
        Log.i(TAG, "获取switchTV " + textView);

        return textView;
    }




    /**
     * 动态添加自定义控件。
     */
    private void addDynamicView() {
        // Any exception thrown while building or registering the views is logged and swallowed, so
        // the login page still opens, possibly without these views.
        try {
            //添加切换国家View
            mPhoneNumberAuthHelper.addAuthRegistViewConfig("country" ,new AuthRegisterViewConfig.Builder()
                    .setView(initDynamicView())
                    .setRootViewId(1)
                    .setCustomInterface(new CustomInterface() {
                        // The boolean from gotoChooseCountry is ignored, so a tap while the
                        // chooser is on top does nothing.
                        @Override
                        public void onClick(Context context) {
                            Log.i(TAG, "获取切换国家");
                            // 跳转到国家选择界面
                            gotoChooseCountry();
                        }
                    }).build());

            //切换登录方式View
            mPhoneNumberAuthHelper.addAuthRegistViewConfig("change_login_btn" ,new AuthRegisterViewConfig.Builder()
                    .setView(initSwitchView())
                    .setRootViewId(0)
                    .setCustomInterface(new CustomInterface() {
                        @Override
                        public void onClick(Context context) {
                            Log.i(TAG, "获取切换登录");

                            //通知 RN 切换登录方式
                            WritableMap writableMap = Arguments.createMap();
                            WritableMap writableATMap = Arguments.createMap();
                            // This click does not go through the SDK. It sends its own fixed
                            // resultCode with type "4", the same type the failure path uses for
                            // 700001 after the page has shown.
                            writableATMap.putString("resultCode", "70008");
                            writableMap.putMap("data", writableATMap);
                            writableMap.putString("type", "4");
                            sendEventToRn(writableMap);
                        }
                    }).build());
        } catch (Exception e) {
            //添加自定义控件异常
            Log.e(TAG, "获取addAuthRegistViewConfig 发生异常: " , e);
        }


    }
    


    
    // 发送事件到 RN 端
    private void sendEventToRn(WritableMap params) {
        // Every event, whether token, failure or view click, uses the one event name from
        // Constants, so JS tells them apart only by "type".
        Log.i(TAG, "获取发送消息");
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(Constants.EVENT_ONE_KEY_LOGIN, params);
    }

    
    @ReactMethod
    public void dismissATAuthLoginVC() {
        // Closes the auth page the helper opened in gotoATAuthLoginWithCountry.
        if (mPhoneNumberAuthHelper != null) {
            // Does nothing if initATAuth has not created the helper yet.
            mPhoneNumberAuthHelper.quitLoginPage();
        }
    }

    /**
     * 显示一个alert 弹框
     * @param config
     */
    @ReactMethod
    public void showDialog(ReadableMap config){

        Log.i(TAG, "获取发送消息"+config);
        // The dialog is built only when an activity is running and not finishing. Otherwise the
        // request is dropped with no reply to JS.
        Activity runningActivity =   Util.getRunningActivity();
        if (runningActivity != null && !runningActivity.isFinishing()) {
            //先定义一个弹框对象
            AlertDialog.Builder builder = new AlertDialog.Builder(runningActivity);

            //创建出弹框
           builder.setTitle(config.getString("title"))
                    .setMessage(config.getString("msg"))
                    .setCancelable(true)

                    .setPositiveButton(config.getString("ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Dismisses first, then passes the dialog and button index to the
                            // analytics tracker.
                            dialogInterface.dismiss();
                            SensorsDataAutoTrackHelper.trackDialog(dialogInterface, which);
                        }
                    });
           
            
            
            
            //确保在UI线程显示
            runningActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The builder is filled on the calling thread, but show() is posted to the
                    // activity's UI thread.
                    builder.show();
                }
            });
           
        }
    }

    
    

    
    @Override
    public String getName() {
        // JS looks the module up under this string, so it must stay in step with the JS side.
        return "OPRNLogin2NativeModule";
    }
}
