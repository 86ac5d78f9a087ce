package com.ixvizo.sdk;

public final class R {
    private R() {}

    public static final class drawable {
        public static int device_bluesky=2131230869;
        public static int device_bluesky_off=2131230870;
        public static int device_bluesky_offline=2131230871;
        public static int device_ctdown=2131230872;
        public static int device_ctdown_off=2131230873;
        public static int device_ctdown_offline=2131230874;
        public static int device_ctpanel=2131230875;
        public static int device_ctpanel_off=2131230876;
        public static int device_ctpanel_offline=2131230877;
        public static int device_decorative=2131230878;
        public static int device_decorative_off=2131230879;
        public static int device_decorative_offline=2131230880;
        public static int device_light_off=2131230884;
        public static int device_light_offline=2131230885;
        public static int device_light_on=2131230886;
        public static int device_light_bluesmart=2131230881;
        public static int device_light_bluesmart_off=2131230882;
        public static int device_light_bluesmart_offline=2131230883;
        public static int device_mbd=2131230887;
        public static int device_mbd_off=2131230888;
        public static int device_mbd_offline=2131230889;
        public static int device_track=2131230890;
        public static int device_track_off=2131230891;

        public static int device_track_offline=2131230892;
        public static int icon_magnetic_off=2131231639;
        public static int icon_magnetic_offline=2131231640;
        public static int icon_magnetic_on=2131231641;
        public static int icon_sensor_offline=2131231642;
        public static int icon_sensor_on=2131231643;
        public static int icon_sensorsomato_off=2131231644;
        public static int icon_sensorsomato_offline=2131231645;
        public static int icon_sensorsomato_on=2131231646;
        private drawable() {}
    }
    public static final class string {
        public static int Description=2131820545;

        public static int auto=2131820691;

        public static int ble_smart_light=2131820693;

        public static int button=2131820696;

        public static int celling_light=2131820730;

        public static int changes_of_1_10= 2131820732;
        public static int changes_of_1_11= 2131820733;


        public static int ct_box=2131820765;

        public static int ct_down_light=2131820766;

        public static int ct_panel_light=2131820767;

        public static int curtain_open_close=2131820768;

        public static int curtain_roller=2131820769;

        public static int curtain_shutter=2131820770;

        public static int daylight=2131820776;

        public static int decorative_light=2131820777;

        public static int down_light=2131820783;

        public static int fw=2131820797;

        public static int glamour_light=2131820798;

        public static int key_words=2131820837;

        public static int lamp=2131820839;

        public static int light_blereply1000w=2131820841;

        public static int light_digital_blue_sky=2131820842;

        public static int light_highbay=2131820843;

        public static int light_spot=2131820844;

        public static int light_waterproof=2131820845;

        public static int lima=2131820846;

        public static int off=2131820996;

        public static int off_upper=2131820997;

        public static int on=2131820999;

        public static int on_upper=2131821000;

        public static int panel_light=2131821004;

        public static int relay=2131821076;

        public static int sensor=2131821100;

        public static int sensor_co2=2131821101;

        public static int sensor_gate=2131821102;

        public static int sensor_microwave=2131821103;

        public static int sensor_pm25=2131821104;

        public static int sensor_somatosensor=2131821105;

        public static int sensor_tof=2131821106;

        public static int smart_switch=2131821206;

        public static int smart_switch_2key=2131821207;

        public static int smart_switch_4key=2131821208;

        public static int smart_switch_6key=2131821209;

        public static int step=2131821238;

        public static int strap_light=2131821240;

        public static int street_light_g2=2131821242;

        public static int track_light_control_box=2131821260;

        public static int zenith=2131821287;

        private string() {}
    }
}
