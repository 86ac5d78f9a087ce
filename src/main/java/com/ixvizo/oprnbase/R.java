package com.ixvizo.oprnbase;

public final class R {
    private R() {}

    public static final class anim {
        public static int anim_trans_bottom_to_top = 0x7f01000c;
        public static int anim_trans_top_to_bottom = 0x7f01000d;

        private anim() {}
    }

    public static final class color {
        public static int colorAccent = 0x7f060041;
        public static int colorModalBg = 0x7f060043;
        public static int colorPrimary = 0x7f060044;
        public static int colorPrimaryDark = 0x7f060045;
        public static int tabSelectedTextColor = 0x7f0602ac;
        public static int tabTextColor = 0x7f0602ad;
        public static int tab_item_color = 0x7f0602ae;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f08038a;
        public static int ic_launcher_foreground = 0x7f08038b;

        private drawable() {}
    }

    public static final class id {
        public static int tab_layout_view = 0x7f0902c8;
        public static int viewpager_content_view = 0x7f090363;

        private id() {}
    }

    public static final class layout {
        public static int activity_gen2_tab = 0x7f0c001e;
        public static int tab_item = 0x7f0c00be;
        public static int tab_item2 = 0x7f0c00bf;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0009;
        public static int ic_launcher_round = 0x7f0e000b;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f11008f;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f12000b;
        public static int ModalDialog = 0x7f12013a;
        public static int ModalTheme = 0x7f12013b;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f150004;

        private xml() {}
    }
}
