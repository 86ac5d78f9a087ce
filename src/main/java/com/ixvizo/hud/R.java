package com.ixvizo.hud;

public final class R {
    private R() {
    }

    public static final class animator {
        public static int oa_loading = 2130837536;
        private animator() {
        }
    }


    public static final class color {
        public static int colorAccent = 2131099713;
        public static int colorModalBg = 2131099715;
        public static int colorPrimary = 2131099716;
        public static int colorPrimaryDark = 2131099717;
        public static int tabSelectedTextColor = 2131100332;
        public static int tabTextColor = 2131100333;
        private color() {
        }
    }

    public static final class drawable {
        public static int av_loading = 2131230822;
        public static int blue_border_bg = 2131230828;
        public static int selector_bt_cancel = 2131232512;
        public static int selector_bt_confirm = 2131232514;
        public static int shape_auto_bg = 2131232517;
        public static int shape_indicate = 2131232529;
        public static int shape_loading = 2131232531;
        public static int shape_modal_bg = 2131232533;
        public static int vector_loading = 2131232608;
        public static int white_border_bg = 2131232609;
        private drawable() {
        }
    }

    public static final class id {
        public static int bt_cancel = 2131296395;
        public static int bt_confirm = 2131296396;
        public static int fl_root = 2131296532;
        public static int iv_img = 2131296631;
        public static int iv_img2 = 2131296632;
        public static int iv_loading = 2131296639;
        public static int iv_modal_content = 2131296643;
        public static int iv_name = 2131296644;
        public static int iv_name2 = 2131296645;
        public static int ll_content = 2131296678;
        public static int multiple_view = 2131296745;
        public static int single_view = 2131296924;
        public static int tv_modal_title = 2131297059;
        public static int tv_title = 2131297079;
        private id() {
        }
    }

    public static final class layout {
        public static int layout_loading_view = 2131492951;
        public static int layout_native_ap_modal = 2131492953;
        public static int layout_native_modal = 2131492954;
        private layout() {
        }
    }


    public static final class string {
        public static int app_name = 2131820687;
        public static int cancel = 2131820701;
        public static int confirm = 2131820762;
        public static int loading = 2131820853;
        private string() {
        }
    }

    public static final class style {
        public static int bt_blue_confirm_style = 2131887197;
        public static int bt_cancel_style = 2131887198;
        public static int bt_confirm_style = 2131887199;
        private style() {
        }
    }

}
