package com.ixvizo.framework.push.base;

public final class R {
    private R() {}
}
