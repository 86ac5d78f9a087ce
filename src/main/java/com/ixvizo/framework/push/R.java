package com.ixvizo.framework.push;

public final class R {
    private R() {
    }
    public static final class string {

        public static int config_file=2131820761;
        private string() {

        }
    }
}
