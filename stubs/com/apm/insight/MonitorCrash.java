// Stand-in for the APM/crash monitoring SDK's crash monitor (the vendor's servers are not reached). start() catches
// uncaught exceptions of every thread and writes each as a JSON report to files/apm/crash/<time>.json (app id,
// channel, user id from the dynamic params, the custom data for that crash type, the stack), then hands the
// exception on to the handler that was there before.
package com.apm.insight;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class MonitorCrash {
    private static final String TAG = "MonitorCrash";
    private final Context context;
    private final Config config;
    private boolean started;

    private MonitorCrash(Context context, Config config) {
        this.context = context.getApplicationContext();
        this.config = config;
    }

    public static MonitorCrash init(Context context, Config config) {
        MonitorCrash monitor = new MonitorCrash(context, config);
        if (config.autoStart) {
            monitor.start();
        }
        return monitor;
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            report(thread, e);
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }

    private void report(Thread thread, Throwable e) {
        try {
            JSONObject o = new JSONObject();
            o.put("aid", config.aid).put("token", config.token).put("channel", config.channel)
                    .put("crashType", CrashType.JAVA.name()).put("thread", thread.getName())
                    .put("stack", Log.getStackTraceString(e));
            if (config.dynamicParams != null) {
                o.put("did", config.dynamicParams.getDid()).put("userId", config.dynamicParams.getUserId());
            }
            if (config.customData != null) {
                Map<?, ?> custom = config.customData.getUserData(CrashType.JAVA);
                o.put("custom", custom == null ? null : new JSONObject(custom));
            }
            File dir = new File(context.getFilesDir(), "apm/crash");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, System.currentTimeMillis() + ".json"))) {
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ex) {
            Log.e(TAG, "crash report not written", ex);
        }
    }

    public static class Config {
        String aid, token, channel;
        IDynamicParams dynamicParams;
        ICustomData customData;
        ExitType exitType = ExitType.EXCEPTION;
        boolean apmPlusLog, autoStart = true;

        public static Builder app(String aid) {
            Builder b = new Builder();
            b.c.aid = aid;
            return b;
        }

        public interface IDynamicParams {
            String getDid();

            String getUserId();
        }

        public interface ICustomData {
            Map<? extends String, ? extends String> getUserData(CrashType type);
        }

        public static class Builder {
            private final Config c = new Config();

            public Builder token(String token) {
                c.token = token;
                return this;
            }

            public Builder channel(String channel) {
                c.channel = channel;
                return this;
            }

            public Builder dynamicParams(IDynamicParams params) {
                c.dynamicParams = params;
                return this;
            }

            public Builder customData(ICustomData data) {
                c.customData = data;
                return this;
            }

            public Builder exitType(ExitType type) {
                c.exitType = type;
                return this;
            }

            public Builder enableApmPlusLog(boolean enable) {
                c.apmPlusLog = enable;
                return this;
            }

            public Builder autoStart(boolean autoStart) {
                c.autoStart = autoStart;
                return this;
            }

            public Config build() {
                return c;
            }
        }
    }
}
