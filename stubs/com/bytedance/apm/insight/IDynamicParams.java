// Stand-in for the APM/crash monitoring SDK: values the app supplies at report time.
package com.bytedance.apm.insight;

public interface IDynamicParams {
    String getAbSdkVersion();

    String getDid();

    String getSsid();

    String getUserUniqueID();

    String getUserId();
}
