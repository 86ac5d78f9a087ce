// Stand-in for the APM/crash monitoring SDK: kind of crash a report is for (this stand-in catches Java crashes).
package com.apm.insight;

public enum CrashType {
    JAVA
}
