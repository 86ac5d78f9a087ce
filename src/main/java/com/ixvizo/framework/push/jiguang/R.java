package com.ixvizo.framework.push.jiguang;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }
        public static int config_file = 2131820761;
    }

    public static final class style {
        private style() {
        }
        public static int JPushTheme = 2131886371;
        public static int MyDialogStyle = 2131886396;
    }
}
