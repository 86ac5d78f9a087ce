/*
 * React Native module that starts the APM performance monitor and the crash monitor, and tags
 * their reports with a user ID and project ID set from JavaScript. init posts initByteDanceSdk to
 * the UI thread. That method configures and starts the performance SDK, then builds the crash
 * config and starts MonitorCrash. The userId and projectId fields are shared with callbacks
 * registered there, and those callbacks read them each time the SDKs call them, so setUserID and
 * setProjectID work before or after init.
 */
package com.ixvizo.smarthome.rn2native;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.apm.applog.AppLog;
import com.apm.insight.CrashType;
import com.apm.insight.ExitType;
import com.apm.insight.MonitorCrash;
import com.apm.insight.log.VLog;
import com.bytedance.apm.insight.ApmInsight;
import com.bytedance.apm.insight.ApmInsightInitConfig;
import com.bytedance.apm.insight.IDynamicParams;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

import java.util.HashMap;

public class OPAPMRN2NativeModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext mContext;
    /**
     * Set by initByteDanceSdk; stays null until init has run and MonitorCrash.init has returned an
     * instance.
     */
    public MonitorCrash monitorCrash;
    /**
     * Empty means no user is known, and the dynamic params then report the placeholder strings
     * "userId" and "userUniqueID" instead.
     */
    private String  userId     = "";
    private String  projectId = "";


    public OPAPMRN2NativeModule(ReactApplicationContext context) {
        super(context);
        mContext = context;
    }
    @Override
    public String getName() {
        // JavaScript reaches this module through NativeModules under this name.
        return "OPAPMRN2NativeModule";
    }

    /**
     * Returns without starting anything when the application context is not an Application,
     * because ApmInsight.init takes the Application itself.
     */
    public void initByteDanceSdk( String aid,String token,String channel) {
        Application application = null;
        Context context = mContext.getApplicationContext();
        if (context instanceof Application) {
            application = (Application) context;
        }
        if (application == null) {
            return;
        }
        ApmInsight instance = ApmInsight.getInstance();
        instance.init(application);
        VLog.init(mContext , 20);

        // 注意检查 Builder 的所有参数设置项是否可能引起 NPE（比如 application 初始化为空）

        ApmInsightInitConfig.Builder builder = ApmInsightInitConfig.builder();

        // 控制台获取的 App ID
        builder.aid(aid);

        // token
        builder.token(token);

        // 是否开启卡顿监控
        builder.blockDetect(true);

        // 是否开启严重卡顿监控(耗电稍微严重，建议开发者监听即开启代码的 block 回调上报)
        builder.seriousBlockDetect(true);

        // 是否开启 fps 监控
        builder.fpsMonitor(true);

        // 是否开启 Hybrid 监控
        builder.enableHybridMonitor(true);

        // 是否开启内存监控
        builder.memoryMonitor(true);

        // 是否开启耗电监控
        builder.batteryMonitor(true);

        // 是否开启CPU监控
        builder.cpuMonitor(true);

        // 是否开启磁盘监控
        builder.diskMonitor(true);

        // 是否开启流量监控
        builder.trafficMonitor(true);

        // 是否开启页面操作监听
        builder.operateMonitor(true);

        // TTAppLaunch 和 TTAppTerminate 事件是否开启, 不支持免申请模式
        builder.startMonitor(true);

        // 是否开启页面加载监控
        builder.pageMonitor(true);

        // 是否开启网络请求监控
        builder.netMonitor(true);

        // 是否开启测试模式
        builder.debugMode(false);

        // 多渠道打包请务必按照channel名称标记分包,否则SDK无法区分，请使用纯英文，下划线，数字,souyun_appstore
        builder.channel(channel);

        // 是否开启启动崩溃恢复机制，当程序连续三次启动崩溃时，线程会阻塞在Application Onatach方法，以此来App保留机会进行降级策略。尽量确保用户获取到您的指定内容
        builder.enableLogRecovery(true);

        // 是否开启ApmPlus日志 true 会回传Apmplus日志 false也会产生logcat日志，但是logcat日志不会上报，为了确保发版正常不会产生调用logcate耗时review到本地日志
        builder.enableAPMPlusLocalLog(true);

        // The SDK calls these methods to get identifiers, so a user ID set after init still
        // reaches later reports.
        builder.setDynamicParams(new IDynamicParams() {
            @Override
            public String getAbSdkVersion() {
                return null;
            }

            @Override
            public String getDid() {
                return null;
            }

            @Override
            public String getSsid() {
                return null;
            }

            @Override
            public String getUserUniqueID() {
                return TextUtils.isEmpty(userId) ? "userUniqueID" : userId;
            }

            @Override
            public String getUserId() {
                return TextUtils.isEmpty(userId) ? "userId" : userId;
            }
        });



        // 此句话必须调用，否则 APM SDK 不会被启动
        instance.start(builder.build());

        // Disables AppLog's OAID and GAID collection before the crash monitor is configured.
        AppLog.setOAIdEnabled(false);
        AppLog.setGAIdEnabled(false);
        MonitorCrash.Config config = MonitorCrash.Config.app(aid)
                .token(token) // 设置分配给应用的 Token
                .channel(channel) // 多渠道打包请务必按照channel名称标记分包，以便于后期区分渠道名总,请使用纯英文，下划线，数字,souyun_appstore
                .dynamicParams(new MonitorCrash.Config.IDynamicParams() {
                    @Override
                    public String getDid() {
                        return null;
                    }

                    @Override
                    public String getUserId() {
                        return TextUtils.isEmpty(userId) ? "userId" : userId;
                    }
                })
                .customData((CrashType crashType) -> {
                    HashMap stringHashMap = new HashMap<>();
                    stringHashMap.put("projectID",projectId);
                    stringHashMap.put("userId",userId);
                    return stringHashMap;
                })
                .exitType(ExitType.EXCEPTION)//注意此设置，表示在ANR发生时不会收集ANR信息。如需监控ANR或CPU使用率，请删除此句代码。
                .enableApmPlusLog(true) // 设置是否回传ApmPlus日志，false会产生logcat日志，但是logcat日志不会回传
                .autoStart(false)
                .build(); // 生成 Config, 注意 config 仅初始化一次

        monitorCrash = MonitorCrash.init(mContext.getApplicationContext(), config); // 初始化 SDK
        // If init returns null, start is skipped and monitorCrash stays null.
        if(monitorCrash != null){
            monitorCrash.start();
        }

    }
    //供RN调用，在主线程初始化APM SDK
    @ReactMethod
    public void init(final String appid,final String token,final String channel) {
        // Because the work is posted, the call from JavaScript does not wait for the SDKs to
        // start, and each init call schedules another full initialization.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initByteDanceSdk(appid,token,channel);
            }
        });
    }

    /**
     * Can be called before or after init. The crash customData reads projectId each time it builds
     * a report.
     */
    @ReactMethod
    public void setProjectID(String projectId) {
        this.projectId = projectId;
    }

    @ReactMethod
    public void setUserID(String userId) {
        // Read by the dynamic params of both SDKs and by the crash custom data when they are
        // called, so it may be set before or after init.
        this.userId = userId;
    }


}
