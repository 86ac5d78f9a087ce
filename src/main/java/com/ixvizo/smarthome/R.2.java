package com.ixvizo.smarthome;

/**
 * Resource ID constants for strings, styles, styleable attributes, transitions and XML resources.
 */
public final class R {
  public static final class string {
    public static int agc_7946AE46AB6C7F8CBDCAF61B99109C7C5309E95125FEA7458FBF603EC34F79F0 = 2131820603;
    public static int agc_7AE336DAB422A03E8E8A5A88C60ACA96939FAAC47AFC07F2870F0CAD9FB9C952 = 2131820604;
    public static int agc_82EF8D63B2BE36159522C21C4D086D73D713FEEEE73A9F1FAF569DFCE12A4EAD = 2131820605;
    public static int agc_836CE23119A6E21FA622B66B25341D1D32735FAA2839B33D60C4D59B7AD62151 = 2131820606;
    public static int agc_840FE2348B9312C51373EFB2E2F030D10C43688DDE98467C8DD63AC7DC1855AB = 2131820607;
    public static int agc_864E57EAF6D5DB70BE861700AFF6C17A93A9D202732BCB4048B0CDBB6EBF578F = 2131820608;
    public static int agc_8CBEB54DD45F5D2D07C517A93D2C07AC37E088876F07FDDF2D74CEFF5500AE68 = 2131820609;
    public static int agc_8EC943399EB9730C69A7B8E4E46D24911E8F900AC2F52A3DF251327694CD8EFA = 2131820610;
    public static int agc_943F28EFD067BBA193A2BABED8B2DCC2AB346B483A7A7FFE4EEF97B6A6E8E95B = 2131820611;
    public static int agc_A957AA80726AF0C438189B1E3703E5FF6FE072D7AEA1E90C98FC5AD863C11F19 = 2131820612;
    public static int agc_B1D468BFE76734080F76B2B7AFCD4E74561AE0CB6D3E48BC35857EFB95EA0BA0 = 2131820613;
    public static int agc_B306EDA810E24A85B9E96B29457CBA22E7AB7624F9F2D241D325EAA1B74DAB4B = 2131820614;
    public static int agc_B67855847386884DB0CC7F366F0BDBE5590016B80BB3F5DD82FCAB6DA71B308E = 2131820615;
    public static int agc_B9EAB77AB7FDFB9A9577EEAC5B15C13D00CD198883FD8D2BCF6CD048B1DB8EAC = 2131820616;
    public static int agc_BC901C8B36CDC03EBB04723478E129DF780D638FD72D54B370EA8D3B66E0F004 = 2131820617;
    public static int agc_C3DED0D7C90067F30C634C6CDEFFC61344FA2694CC52ECE824A3F70C8CDFA666 = 2131820618;
    public static int agc_C4330BAE8FC09BD4A959CF04DAEE8EFE115C9EDA57BA69F3289EE86FD4D9202E = 2131820619;
    public static int agc_C5B898FED8EB426373F5B7236223347292A472BFE8B3AF180298BA6A87272CB5 = 2131820620;
    public static int agc_C614C7C98C4CAB19398311B2C2FE838A2E7F3C715B230710A5E58E3E578F45BB = 2131820621;
    public static int agc_C84FA3884427F8CBBA6C61F1A49F27195E388EEB48D06EBE4BF55B847BA24A19 = 2131820622;
    public static int agc_D96112F0F656550C8068DE16CF313478D253DDAF4E18EEE01F6D94CA6DD5013F = 2131820623;
    public static int agc_E0F2A5F770721323CD9E494601CD2DD641D0544D4AD53BF2F693C48164005168 = 2131820624;
    public static int agc_EB3381D0A0BF05A68A3A3BB3A0A5F32CA98503EC69D0CA217FC3A1403801B633 = 2131820625;
    public static int agc_F56D9E20C47154729D3F411FD73FA2BDDF0330EB0A9873ACC352CC371FC5A767 = 2131820626;
    public static int agc_F8EBEB2E04C248348C1BA7F1864FC2965663846860E09D6B39E6EA5DE4E88862 = 2131820627;
    public static int agc_plugin_039385256A8E064A3FBA0E5DC382B8F03961789D7A12A9D0BB248FFEDD6D1470 = 2131820628;
    public static int agc_plugin_0692DAD5D21427E7CCE627E8DC1ED71FDB307EBDC4DFB3A554BC60FCCE38E034 = 2131820629;
    public static int agc_plugin_0DC3A56C1AC03D404A409264B0AED075A38F9EB082F5057704EA33D4B5B9B9C9 = 2131820630;
    public static int agc_plugin_109B7B0344C0EDE50A1F3332C0015C78281E801719F522B4F20FDF815A5BCC3F = 2131820631;
    public static int agc_plugin_1DAF2070F644F3B6CEA88178D5DA98CE4A7A380B545F415B1A228519B1E134C8 = 2131820632;
    public static int agc_plugin_20C39C427C0DC45EDDE623F1961B39EF8692D82E13D5C53E83B87FE9C2545BE3 = 2131820633;
    public static int agc_plugin_2CF9BE2236D08368B0649449A8546AA52B2038D467F630312C146F9EA821AC2E = 2131820634;
    public static int agc_plugin_3C5E7223FA10AEB1FFA081C86F85F3C23A0526877FBC6A3A77C4D36A7BA9AAB3 = 2131820635;
    public static int agc_plugin_3D7A0A63AA0374539D58FF4B3034CF00D2353E3A780A0F85C35566E329358934 = 2131820636;
    public static int agc_plugin_42CFA4FE0F87541B3B3F9793F5D829BE381703BB99853CCC25D018996F251536 = 2131820637;
    public static int agc_plugin_432BA784B7D2E3A6C73AB69659D3300DC6258E318543A10B50EA4B770C67DAB3 = 2131820638;
    public static int agc_plugin_4A1001369614B0D938752C6AB4967DE352A3ADD13CAE741A7DF78EE728F74136 = 2131820639;
    public static int agc_plugin_4D79CE1E9E81D44FFC3CBFEC80D073F18409AAC96E2DAFB11951005E99B02EDB = 2131820640;
    public static int agc_plugin_4E59F3D37D339A997CACA4A0C457DAA94A1F044555D950F1F9835B0B6F600D38 = 2131820641;
    public static int agc_plugin_52C6C717F2BEA9936D7DEDC27E412B9E7AC9A6642A6D0AEE353B2B14737100F5 = 2131820642;
    public static int agc_plugin_55A14C88686718883C90D427958F540EC05210E430ED915D772D8F34C350D08B = 2131820643;
    public static int agc_plugin_56BB9FCDF7DAFDC12F18BE8BF765769B14E090D615353A1FF24238CC17EF2F2F = 2131820644;
    public static int agc_plugin_5B1EF301F6E8D26793B9699E972C1FE3B4563543360C2A380F9C42CED9967B7B = 2131820645;
    public static int agc_plugin_5B5AF298A58B98DB86A04DB0E3B1924F7EAC7A14CA781F042E5F999BD413CC9E = 2131820646;
    public static int agc_plugin_63F3255D837430EC4C799B2B5A8091A554A101C6FAC114907463E723AF33B544 = 2131820647;
    public static int agc_plugin_66412D70318648FA3BDD00A3CB2E73EE439F788EBA8010232B3B145A1ADE18F4 = 2131820648;
    public static int agc_plugin_69589FA8E5257AA8E3C477503B5586F4B4981C77F69B612318E3FC7AF1B00890 = 2131820649;
    public static int agc_plugin_6D239E4C2FF1354F6DBB62ED715B0B2A4058A2C1B368EB9F5FAF8B457ED28FA6 = 2131820650;
    public static int agc_plugin_6DC2F1E7B3508CE97B8A34B184EAD19FADAAC83160422DE0BA2F78B0438C6A98 = 2131820651;
    public static int agc_plugin_7946AE46AB6C7F8CBDCAF61B99109C7C5309E95125FEA7458FBF603EC34F79F0 = 2131820652;
    public static int agc_plugin_7AE336DAB422A03E8E8A5A88C60ACA96939FAAC47AFC07F2870F0CAD9FB9C952 = 2131820653;
    public static int agc_plugin_82EF8D63B2BE36159522C21C4D086D73D713FEEEE73A9F1FAF569DFCE12A4EAD = 2131820654;
    public static int agc_plugin_836CE23119A6E21FA622B66B25341D1D32735FAA2839B33D60C4D59B7AD62151 = 2131820655;
    public static int agc_plugin_840FE2348B9312C51373EFB2E2F030D10C43688DDE98467C8DD63AC7DC1855AB = 2131820656;
    public static int agc_plugin_864E57EAF6D5DB70BE861700AFF6C17A93A9D202732BCB4048B0CDBB6EBF578F = 2131820657;
    public static int agc_plugin_8CBEB54DD45F5D2D07C517A93D2C07AC37E088876F07FDDF2D74CEFF5500AE68 = 2131820658;
    public static int agc_plugin_8EC943399EB9730C69A7B8E4E46D24911E8F900AC2F52A3DF251327694CD8EFA = 2131820659;
    public static int agc_plugin_943F28EFD067BBA193A2BABED8B2DCC2AB346B483A7A7FFE4EEF97B6A6E8E95B = 2131820660;
    public static int agc_plugin_A957AA80726AF0C438189B1E3703E5FF6FE072D7AEA1E90C98FC5AD863C11F19 = 2131820661;
    public static int agc_plugin_B1D468BFE76734080F76B2B7AFCD4E74561AE0CB6D3E48BC35857EFB95EA0BA0 = 2131820662;
    public static int agc_plugin_B306EDA810E24A85B9E96B29457CBA22E7AB7624F9F2D241D325EAA1B74DAB4B = 2131820663;
    public static int agc_plugin_B67855847386884DB0CC7F366F0BDBE5590016B80BB3F5DD82FCAB6DA71B308E = 2131820664;
    public static int agc_plugin_BC901C8B36CDC03EBB04723478E129DF780D638FD72D54B370EA8D3B66E0F004 = 2131820665;
    public static int agc_plugin_C3DED0D7C90067F30C634C6CDEFFC61344FA2694CC52ECE824A3F70C8CDFA666 = 2131820666;
    public static int agc_plugin_C4330BAE8FC09BD4A959CF04DAEE8EFE115C9EDA57BA69F3289EE86FD4D9202E = 2131820667;
    public static int agc_plugin_C5B898FED8EB426373F5B7236223347292A472BFE8B3AF180298BA6A87272CB5 = 2131820668;
    public static int agc_plugin_C614C7C98C4CAB19398311B2C2FE838A2E7F3C715B230710A5E58E3E578F45BB = 2131820669;
    public static int agc_plugin_C84FA3884427F8CBBA6C61F1A49F27195E388EEB48D06EBE4BF55B847BA24A19 = 2131820670;
    public static int agc_plugin_DA2F073E06F78938166F247273729DFE465BF7E46105C13CE7CC651047BF0CA4 = 2131820671;
    public static int agc_plugin_E0F2A5F770721323CD9E494601CD2DD641D0544D4AD53BF2F693C48164005168 = 2131820672;
    public static int agc_plugin_EB3381D0A0BF05A68A3A3BB3A0A5F32CA98503EC69D0CA217FC3A1403801B633 = 2131820673;
    public static int agc_plugin_F8EBEB2E04C248348C1BA7F1864FC2965663846860E09D6B39E6EA5DE4E88862 = 2131820674;
    public static int alarm_device = 2131820675;
    public static int alarm_hint = 2131820676;
    public static int alarm_info = 2131820677;
    public static int album = 2131820678;
    public static int already_saved_to_volume = 2131820683;
    public static int am = 2131820684;
    public static int app_name = 2131820687;
    public static int apply_permission_prompt = 2131820689;
    public static int calling = 2131820697;
    public static int camera = 2131820698;
    public static int camera_lens_closed = 2131820699;
    public static int camera_lens_too_busy = 2131820700;
    public static int cancel = 2131820701;
    public static int capture = 2131820702;
    public static int capture_video = 2131820703;
    public static int certain = 2131820731;
    public static int check_now = 2131820737;
    public static int click_start = 2131820740;
    public static int config_file = 2131820761;
    public static int copyright = 2131820764;
    public static int customer_service = 2131820771;
    public static int day = 2131820774;
    public static int definition = 2131820778;
    public static int definition_high = 2131820779;
    public static int definition_low = 2131820780;
    public static int definition_option = 2131820781;
    public static int exit_family = 2131820786;
    public static int family = 2131820790;
    public static int family_invite_info = 2131820791;
    public static int family_location = 2131820792;
    public static int family_transfer_agree1 = 2131820793;
    public static int family_transfer_agree2 = 2131820794;
    public static int fimaly_name = 2131820795;
    public static int go_to_hand = 2131820799;
    public static int go_to_look = 2131820800;
    public static int home_automation = 2131820810;
    public static int home_family = 2131820811;
    public static int home_mine = 2131820812;
    public static int home_room = 2131820813;
    public static int i_know = 2131820816;
    public static int input_device_verify_code = 2131820824;
    public static int invite_you = 2131820831;
    public static int live_txt = 2131820848;
    public static int live_video = 2131820849;
    public static int load_more = 2131820851;
    public static int loading_text_default = 2131820854;
    public static int local_play_hour = 2131820855;
    public static int local_video_not_delete = 2131820856;
    public static int mirroring = 2131820900;
    public static int month = 2131820901;
    public static int more_local_image = 2131820903;
    public static int msg_h_device_bodysensing_content = 2131820906;
    public static int msg_h_device_bodysensing_title = 2131820907;
    public static int msg_h_device_fumes_content = 2131820908;
    public static int msg_h_device_fumes_title = 2131820909;
    public static int msg_h_device_gasleaks_content = 2131820910;
    public static int msg_h_device_gasleaks_title = 2131820911;
    public static int msg_h_device_lowbattery_content = 2131820912;
    public static int msg_h_device_lowbattery_title = 2131820913;
    public static int msg_h_device_motiondetection_content = 2131820914;
    public static int msg_h_device_motiondetection_title = 2131820915;
    public static int msg_h_device_opendoorcard_content = 2131820916;
    public static int msg_h_device_opendoorcard_title = 2131820917;
    public static int msg_h_device_opendoorfingerprint_content = 2131820918;
    public static int msg_h_device_opendoorfingerprint_title = 2131820919;
    public static int msg_h_device_opendoorpassword_content = 2131820920;
    public static int msg_h_device_opendoorpassword_title = 2131820921;
    public static int msg_h_device_pickthelock_content = 2131820922;
    public static int msg_h_device_pickthelock_title = 2131820923;
    public static int msg_h_device_ringthedoorbell_content = 2131820924;
    public static int msg_h_device_ringthedoorbell_title = 2131820925;
    public static int msg_h_device_soaking_content = 2131820926;
    public static int msg_h_device_soaking_title = 2131820927;
    public static int msg_h_device_tamperproof_content = 2131820928;
    public static int msg_h_device_tamperproof_title = 2131820929;
    public static int msg_h_device_triggertamperproof_content = 2131820930;
    public static int msg_h_device_triggertamperproof_title = 2131820931;
    public static int msg_h_device_validationfailed_content = 2131820932;
    public static int msg_h_device_validationfailed_title = 2131820933;
    public static int msg_h_operation_accepthandover_content = 2131820934;
    public static int msg_h_operation_accepthandover_title = 2131820935;
    public static int msg_h_operation_acceptinvitation_content = 2131820936;
    public static int msg_h_operation_acceptinvitation_title = 2131820937;
    public static int msg_h_operation_declinehandover_content = 2131820938;
    public static int msg_h_operation_declinehandover_title = 2131820939;
    public static int msg_h_operation_declineinvitation_content = 2131820940;
    public static int msg_h_operation_declineinvitation_title = 2131820941;
    public static int msg_h_operation_handoverinvitation_content = 2131820942;
    public static int msg_h_operation_handoverinvitation_title = 2131820943;
    public static int msg_h_operation_invitation_content = 2131820944;
    public static int msg_h_operation_invitation_title = 2131820945;
    public static int msg_h_operation_quashhandover_content = 2131820946;
    public static int msg_h_operation_quashhandover_title = 2131820947;
    public static int msg_h_operation_quashinvitation_content = 2131820948;
    public static int msg_h_operation_quashinvitation_title = 2131820949;
    public static int msg_h_operation_quitfamily_content = 2131820950;
    public static int msg_h_operation_quitfamily_title = 2131820951;
    public static int msg_m_device_ota_content = 2131820952;
    public static int msg_m_device_ota_title = 2131820953;
    public static int no_sdcard = 2131820992;
    public static int no_video_data = 2131820993;
    public static int normal_hint = 2131820994;
    public static int now_not_hand = 2131820995;
    public static int ixvizo_lighting_co_ltd = 2131821001;
    public static int original_sound = 2131821002;
    public static int params_alarm_info = 2131821005;
    public static int params_family_name = 2131821006;
    public static int play_back = 2131821014;
    public static int play_hour = 2131821015;
    public static int please_capture_select_again = 2131821016;
    public static int please_grant_camera_permission = 2131821017;
    public static int please_look_and_hand = 2131821019;
    public static int please_remote_operation = 2131821020;
    public static int pm = 2131821022;
    public static int ptz_control_timeout_cruise_track_failed = 2131821035;
    public static int ptz_control_timeout_sound_lacalization_failed = 2131821036;
    public static int ptz_error = 2131821037;
    public static int ptz_error1 = 2131821038;
    public static int ptz_error2 = 2131821039;
    public static int ptz_error3 = 2131821040;
    public static int ptz_error4 = 2131821041;
    public static int ptz_error5 = 2131821042;
    public static int ptz_error6 = 2131821043;
    public static int ptz_error7 = 2131821044;
    public static int ptz_is_preseting = 2131821045;
    public static int ptz_mirroring_failed = 2131821046;
    public static int ptz_operation_failed = 2131821047;
    public static int ptz_operation_too_frequently = 2131821048;
    public static int ptz_preset_current_position_failed = 2131821049;
    public static int ptz_preset_exceed_maxnum_failed = 2131821050;
    public static int ptz_preset_invalid_position_failed = 2131821051;
    public static int ptz_preset_sound_localization_failed = 2131821052;
    public static int ptz_privacying_failed = 2131821053;
    public static int push_permission_prompt = 2131821057;
    public static int qrCodeError = 2131821059;
    public static int query_video_fail = 2131821060;
    public static int realplay_encrypt_password_error_message = 2131821064;
    public static int realplay_fail_connect_device = 2131821065;
    public static int realplay_fail_device_not_exist = 2131821066;
    public static int realplay_play_fail = 2131821067;
    public static int realplay_play_fail_becauseof_network = 2131821068;
    public static int realplay_set_fail_network = 2131821069;
    public static int realplay_set_vediomode_fail = 2131821070;
    public static int receive = 2131821071;
    public static int receive_invite = 2131821072;
    public static int reject = 2131821074;
    public static int reject_invite = 2131821075;
    public static int remoteplayback_SDCard_disable_use = 2131821078;
    public static int remoteplayback_capture_fail = 2131821079;
    public static int remoteplayback_capture_fail_for_memory = 2131821080;
    public static int remoteplayback_over_link = 2131821081;
    public static int remoteplayback_record_fail = 2131821082;
    public static int remoteplayback_record_fail_for_memory = 2131821083;
    public static int revoke_invite = 2131821084;
    public static int room = 2131821086;
    public static int save = 2131821087;
    public static int save_to_photo = 2131821088;
    public static int sdcard_status1 = 2131821093;
    public static int sdcard_status2 = 2131821094;
    public static int sdcard_status3 = 2131821095;
    public static int select_date = 2131821097;
    public static int share_join = 2131821202;
    public static int smoke_sensor_alarm = 2131821210;
    public static int start_speak = 2131821229;
    public static int storage_video_num = 2131821239;
    public static int stream_trans_ing = 2131821241;
    public static int switch_to_handset = 2131821244;
    public static int switch_to_speaker = 2131821245;
    public static int text_transfer = 2131821248;
    public static int text_transfer_accept = 2131821249;
    public static int text_transfer_hint = 2131821250;
    public static int text_transfer_refuse = 2131821251;
    public static int text_transfer_revoke = 2131821252;
    public static int tips_select_correct_location = 2131821256;
    public static int unknown_err = 2131821275;
    public static int video_is_recording = 2131821280;
    public static int video_permission_denied = 2131821281;
    public static int will_cause_a_fire = 2131821282;
    public static int writePermissionTip2 = 2131821283;
    public static int write_permission_denied = 2131821284;

    private string() {}
  }

  public static final class style {
    public static int AppBaseTheme = 2131886090;
    public static int AppTheme = 2131886091;
    public static int AppThemeNoActionBar = 2131886092;
    public static int LoadingDialog = 2131886372;
    public static int LoadingTextView = 2131886373;
    public static int LoadingTextView_Percent = 2131886374;
    public static int Text = 2131886492;
    public static int Transparent = 2131886835;

    private style() {}
  }

  public static final class styleable {
    public static int RippleLayout_bootomMargin = 0;
    public static int RippleLayout_duration = 1;
    public static int RippleLayout_mscolor = 2;
    public static int RippleLayout_msmarginbom = 3;
    public static int RippleLayout_msradius = 4;
    public static int RippleLayout_msstrokeWidth = 5;
    public static int RippleLayout_rippleNums = 6;
    public static int RippleLayout_scale = 7;
    public static int RockerView_areaBackground = 0;
    public static int RockerView_rockerBackground = 1;
    public static int RockerView_rockerRadius = 2;
    public static int WaveView_lineColor = 0;
    public static int WaveView_lineSpace = 1;
    public static int WaveView_lineWidth = 2;
    public static int[] RippleLayout = {
      2130968683, 2130968935, 2130969323, 2130969324, 2130969325, 2130969326, 2130969416, 2130969436
    };
    public static int[] RockerView = {
      2130968629, 2130969417, 2130969418
    };
    public static int[] WaveView = {
      2130969207, 2130969209, 2130969211
    };

    private styleable() {}
  }

  public static final class transition {
    public static int exitslide = 2132017152;
    public static int explode = 2132017153;
    public static int slide = 2132017154;

    private transition() {}
  }

  public static final class xml {
    public static int network_security_config = 2132082692;
    public static int provider_paths = 2132082693;

    private xml() {}
  }
}
