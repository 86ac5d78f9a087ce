package com.ixvizo.room.mapview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int assetName = 2130968632;
        public static int panEnabled = 2130969358;
        public static int quickScaleEnabled = 2130969401;
        public static int src = 2130969484;
        public static int tileBackgroundColor = 2130969700;
        public static int zoomEnabled = 2130969850;

        private attr() {
        }
    }

    public static final class drawable {
        public static int add_marker_rooms_bg = 2131230806;
        public static int agg_marker_view_bg = 2131230807;
        public static int black_card_bg = 2131230827;
        public static int blue_button_bg = 2131230829;
        public static int white_card_bg = 2131232610;

        private drawable() {
        }
    }

    public static final class id {
        public static int addMarkers = 2131296342;
        public static int closeSmallMapViewButton = 2131296433;
        public static int closedSmallMapView = 2131296434;
        public static int finishBtn = 2131296521;
        public static int footer = 2131296536;
        public static int lightIcon = 2131296668;
        public static int lightMode = 2131296669;
        public static int lightText = 2131296670;
        public static int no = 2131296755;
        public static int opendSamllMapView = 2131296772;
        public static int pointAdjustment = 2131296799;
        public static int recyclelist = 2131296831;
        public static int smallMapViewImage = 2131296927;
        public static int startLocation = 2131296954;
        public static int yes = 2131297149;
        public static int zoomIn = 2131297151;
        public static int zoomOut = 2131297152;

        private id() {
        }
    }

    public static final class layout {
        public static int adjustment_top_layout = 2131492905;
        public static int map_view_tools_layout = 2131492967;
        public static int movemarker_popup_window_layout = 2131492984;
        public static int room_popup_window_layout = 2131493042;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int agg_marker_finish_bg = 2131623936;
        public static int agg_marker_unbind_bg = 2131623937;
        public static int agg_marker_unfinish_bg = 2131623938;
        public static int ic_launcher = 2131623945;
        public static int ic_launcher_round = 2131623947;
        public static int image_marker_progress_bg = 2131623974;
        public static int map_location_icon = 2131623980;
        public static int mapview_marke_icon = 2131623981;
        public static int point_adjustment = 2131623985;
        public static int small_mapview_arrow = 2131623999;
        public static int small_mapview_closed_img = 2131624000;
        public static int switch_dark_mode = 2131624002;
        public static int switch_light_mode = 2131624003;
        public static int up_arrow = 2131624006;
        public static int zoom_in = 2131624008;
        public static int zoom_out = 2131624009;

        private mipmap() {
        }
    }

    public static final class string {
        public static int add_marker_text = 2131820578;
        public static int app_name = 2131820687;
        public static int dark = 2131820772;
        public static int finish = 2131820796;
        public static int light = 2131820840;
        public static int mapview_batch_marker = 2131820872;
        public static int mapview_location = 2131820873;
        public static int mapview_point_adjustment = 2131820874;
        public static int move_marker_text = 2131820904;
        public static int move_marker_text_tips = 2131820905;
        public static int no = 2131820991;
        public static int point_adjustment_title = 2131821023;
        public static int small_mapview_close_btn = 2131821204;
        public static int small_mapview_close_icon = 2131821205;
        public static int yes = 2131821286;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886091;

        private style() {
        }
    }

    public static final class styleable {
        public static int SubsamplingScaleImageView_assetName = 0;
        public static int SubsamplingScaleImageView_panEnabled = 1;
        public static int SubsamplingScaleImageView_quickScaleEnabled = 2;
        public static int SubsamplingScaleImageView_src = 3;
        public static int SubsamplingScaleImageView_tileBackgroundColor = 4;
        public static int SubsamplingScaleImageView_zoomEnabled = 5;
        public static int[] SubsamplingScaleImageView = {
            2130968632, 2130969358, 2130969401, 2130969484,
            2130969700, 2130969850
        };

        private styleable() {
        }
    }
}
