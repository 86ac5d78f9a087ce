// Stand-in for the APM/crash monitoring SDK: its start configuration (app id, token, channel, monitor switches).
package com.bytedance.apm.insight;

import java.util.Set;
import java.util.TreeSet;

/**
 * Holds the start settings, and each monitor switch only adds or removes its name in a sorted set
 * that ApmInsight.start logs; unlike the real SDK, switching one on starts no monitoring, and
 * start does not read the token or debug mode.
 */
public class ApmInsightInitConfig {
    String aid, token, channel;
    boolean debugMode;
    IDynamicParams dynamicParams;
    final Set<String> monitors = new TreeSet<>();

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final ApmInsightInitConfig c = new ApmInsightInitConfig();

        public Builder aid(String aid) {
            c.aid = aid;
            return this;
        }

        public Builder token(String token) {
            c.token = token;
            return this;
        }

        public Builder channel(String channel) {
            c.channel = channel;
            return this;
        }

        public Builder debugMode(boolean debugMode) {
            c.debugMode = debugMode;
            return this;
        }

        public Builder blockDetect(boolean on) {
            return set("blockDetect", on);
        }

        public Builder seriousBlockDetect(boolean on) {
            return set("seriousBlockDetect", on);
        }

        public Builder fpsMonitor(boolean on) {
            return set("fpsMonitor", on);
        }

        public Builder enableHybridMonitor(boolean on) {
            return set("enableHybridMonitor", on);
        }

        public Builder memoryMonitor(boolean on) {
            return set("memoryMonitor", on);
        }

        public Builder batteryMonitor(boolean on) {
            return set("batteryMonitor", on);
        }

        public Builder cpuMonitor(boolean on) {
            return set("cpuMonitor", on);
        }

        public Builder diskMonitor(boolean on) {
            return set("diskMonitor", on);
        }

        public Builder trafficMonitor(boolean on) {
            return set("trafficMonitor", on);
        }

        public Builder operateMonitor(boolean on) {
            return set("operateMonitor", on);
        }

        public Builder startMonitor(boolean on) {
            return set("startMonitor", on);
        }

        public Builder pageMonitor(boolean on) {
            return set("pageMonitor", on);
        }

        public Builder netMonitor(boolean on) {
            return set("netMonitor", on);
        }

        public Builder enableLogRecovery(boolean on) {
            return set("enableLogRecovery", on);
        }

        public Builder enableAPMPlusLocalLog(boolean on) {
            return set("enableAPMPlusLocalLog", on);
        }

        public Builder setDynamicParams(IDynamicParams params) {
            c.dynamicParams = params;
            return this;
        }

        private Builder set(String name, boolean on) {
            if (on) {
                c.monitors.add(name);
            } else {
                c.monitors.remove(name);
            }
            return this;
        }

        public ApmInsightInitConfig build() {
            return c;
        }
    }
}
