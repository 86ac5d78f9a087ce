// Stand-in for the APM/crash monitoring SDK: which exits are reported (EXCEPTION: uncaught exceptions only).
package com.apm.insight;

public enum ExitType {
    EXCEPTION
}
