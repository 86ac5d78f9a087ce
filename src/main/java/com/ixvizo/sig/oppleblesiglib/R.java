package com.ixvizo.sig.oppleblesiglib;

public final class R {
    private R() {
    }
}
