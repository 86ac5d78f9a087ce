// Stand-in for the APM/crash monitoring SDK's performance monitor (the vendor's servers are not reached): init takes
// the Application, start takes the configuration and logs which monitors run for which app and user.
package com.bytedance.apm.insight;

import android.app.Application;
import android.util.Log;

public class ApmInsight {
    private static final ApmInsight INSTANCE = new ApmInsight();
    private Application application;
    private ApmInsightInitConfig config;

    public static ApmInsight getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        this.application = application;
    }

    public void start(ApmInsightInitConfig config) {
        if (application == null) {
            throw new IllegalStateException("ApmInsight.init(Application) must come first");
        }
        this.config = config;
        String user = config.dynamicParams == null ? null : config.dynamicParams.getUserId();
        Log.i("ApmInsight", "started aid=" + config.aid + " channel=" + config.channel + " user=" + user
                + " monitors=" + config.monitors);
    }
}
