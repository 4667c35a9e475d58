package com.obrotix.thrallvision.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int bg_glass_morphic_button = 0x7f070001;
        public static int bg_radar_interstitial = 0x7f070002;
        public static int camera_access_icon = 0x7f070003;
        public static int camera_icon = 0x7f070004;
        public static int hero_banner = 0x7f07001b;
        public static int host_hero = 0x7f07001c;
        public static int hourglass_icon = 0x7f07001d;
        public static int live_vantage_host_card = 0x7f07002a;
        public static int missions_hero = 0x7f07002b;
        public static int my_thrallvision_dashboard = 0x7f07002c;
        public static int operator_chat_hero = 0x7f07003a;
        public static int role_picker_hero = 0x7f07003b;
        public static int seeer_hero = 0x7f07003c;
        public static int smart_glasses_icon = 0x7f07003d;
        public static int sound_icon = 0x7f07003e;
        public static int tap_icon = 0x7f07003f;
        public static int thrallvision_icon = 0x7f070040;
        public static int timer_icon = 0x7f070041;
        public static int vantage_glasses_login = 0x7f070042;
        public static int vantage_glasses_roles = 0x7f070043;
        public static int vantage_glasses_splash = 0x7f070044;
        public static int vantage_mountain_entry = 0x7f070045;
        public static int vantage_mountain_hero = 0x7f070046;
        public static int vantage_mountain_login = 0x7f070047;
        public static int vantage_setup_hero = 0x7f070048;
        public static int vantage_setup_hero_wide = 0x7f070049;
        public static int video_icon = 0x7f07004a;
        public static int walking_icon = 0x7f07004b;
        public static int watcher_hero = 0x7f07004c;
        public static int web_hero = 0x7f07004d;
    }

    public static final class id {
        private id() {}

        public static int btnCustomVoiceBid = 0x7f080034;
        public static int btnEndVoiceCall = 0x7f080035;
        public static int btnLiveLinkDrop = 0x7f080036;
        public static int btnLiveLinkRequest = 0x7f080037;
        public static int btnLiveLinkToggleMute = 0x7f080038;
        public static int btnPlayerFullscreen = 0x7f080039;
        public static int btnVoiceOffer25 = 0x7f08003a;
        public static int btnVoiceOffer50 = 0x7f08003b;
        public static int btn_dialer_call = 0x7f08003c;
        public static int btn_dialer_clear = 0x7f08003d;
        public static int btn_dialer_close = 0x7f08003e;
        public static int btn_dialer_end = 0x7f08003f;
        public static int btn_key_0 = 0x7f080040;
        public static int btn_key_1 = 0x7f080041;
        public static int btn_key_2 = 0x7f080042;
        public static int btn_key_3 = 0x7f080043;
        public static int btn_key_4 = 0x7f080044;
        public static int btn_key_5 = 0x7f080045;
        public static int btn_key_6 = 0x7f080046;
        public static int btn_key_7 = 0x7f080047;
        public static int btn_key_8 = 0x7f080048;
        public static int btn_key_9 = 0x7f080049;
        public static int btn_key_a = 0x7f08004a;
        public static int btn_key_b = 0x7f08004b;
        public static int btn_key_c = 0x7f08004c;
        public static int btn_key_d = 0x7f08004d;
        public static int btn_key_hash = 0x7f08004e;
        public static int btn_key_star = 0x7f08004f;
        public static int dialer_display = 0x7f08005f;
        public static int liveLinkLayout = 0x7f080072;
        public static int operatorToggleWatcher = 0x7f08007a;
        public static int refreshStreamsButton = 0x7f08007c;
        public static int streamSelectorSpinner = 0x7f080088;
        public static int voiceActiveLayout = 0x7f0800a3;
        public static int voiceActiveStatusText = 0x7f0800a4;
        public static int voiceBiddingLayout = 0x7f0800a5;
        public static int watcherMapContainer = 0x7f0800a6;
        public static int watcherStatusText = 0x7f0800a7;
        public static int watcherVideoContainer = 0x7f0800a8;
        public static int watcherVideoView = 0x7f0800a9;
    }

    public static final class layout {
        private layout() {}

        public static int fragment_watcher_ui = 0x7f0a0008;
        public static int view_sip_dialer = 0x7f0a001a;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher_round = 0x7f0c0001;
        public static int thrallvision_icon = 0x7f0c0002;
    }

    public static final class raw {
        private raw() {}

        public static int joan_welcome_orient = 0x7f0d0000;
        public static int tv_accepted_chime = 0x7f0d0001;
        public static int tv_app_open_chime = 0x7f0d0002;
        public static int tv_brand_open_glissando = 0x7f0d0003;
        public static int tv_request_chime = 0x7f0d0004;
        public static int tv_session_ended_chime = 0x7f0d0005;
        public static int tv_session_ready_chime = 0x7f0d0006;
    }

    public static final class string {
        private string() {}

        public static int accessibility_service_description = 0x7f0e0000;
        public static int back_camera = 0x7f0e0006;
        public static int camera_access_icon_description = 0x7f0e000f;
        public static int camera_permission_alert_message = 0x7f0e0010;
        public static int camera_permission_alert_title = 0x7f0e0011;
        public static int camera_permission_cancel = 0x7f0e0012;
        public static int camera_permission_open_settings = 0x7f0e0013;
        public static int camera_source_active = 0x7f0e0014;
        public static int camera_source_label = 0x7f0e0015;
        public static int camera_source_none = 0x7f0e0016;
        public static int camera_source_video_file = 0x7f0e0017;
        public static int capture_photo = 0x7f0e0019;
        public static int captured_photo = 0x7f0e001a;
        public static int devices_paired_count = 0x7f0e006b;
        public static int disable_mock_device_kit = 0x7f0e006c;
        public static int doff = 0x7f0e006e;
        public static int don = 0x7f0e006f;
        public static int donned = 0x7f0e0070;
        public static int enable_mock_device_kit = 0x7f0e0071;
        public static int fold = 0x7f0e0076;
        public static int front_camera = 0x7f0e0078;
        public static int getting_started_continue = 0x7f0e0079;
        public static int getting_started_tip_led = 0x7f0e007a;
        public static int getting_started_tip_permission = 0x7f0e007b;
        public static int getting_started_tip_photo = 0x7f0e007c;
        public static int getting_started_title = 0x7f0e007d;
        public static int has_camera_feed = 0x7f0e007e;
        public static int has_captured_image = 0x7f0e007f;
        public static int home_redirect_message = 0x7f0e0080;
        public static int home_tip_audio = 0x7f0e0081;
        public static int home_tip_audio_title = 0x7f0e0082;
        public static int home_tip_hands = 0x7f0e0083;
        public static int home_tip_hands_title = 0x7f0e0084;
        public static int home_tip_video = 0x7f0e0085;
        public static int home_tip_video_title = 0x7f0e0086;
        public static int live_stream = 0x7f0e008b;
        public static int mock_device_kit_description = 0x7f0e0090;
        public static int mock_device_kit_title = 0x7f0e0091;
        public static int no_camera_feed = 0x7f0e0094;
        public static int no_camera_source = 0x7f0e0095;
        public static int no_captured_image = 0x7f0e0096;
        public static int non_stream_screen_description = 0x7f0e0098;
        public static int non_stream_screen_title = 0x7f0e0099;
        public static int pair_rayban_meta = 0x7f0e009b;
        public static int photo_captured = 0x7f0e009c;
        public static int power = 0x7f0e009d;
        public static int power_off = 0x7f0e009e;
        public static int power_on = 0x7f0e009f;
        public static int register_button_title = 0x7f0e0135;
        public static int select_image = 0x7f0e0137;
        public static int select_video = 0x7f0e0138;
        public static int share = 0x7f0e013a;
        public static int stop_stream_button_title = 0x7f0e013c;
        public static int stream_button_title = 0x7f0e013d;
        public static int unfold = 0x7f0e0141;
        public static int unfolded = 0x7f0e0142;
        public static int unpair = 0x7f0e0143;
        public static int unregister_button_title = 0x7f0e0144;
        public static int update_dat_app_button_title = 0x7f0e0145;
        public static int update_firmware_button_title = 0x7f0e0146;
        public static int update_required_both_message = 0x7f0e0147;
        public static int update_required_dat_app_message = 0x7f0e0148;
        public static int update_required_firmware_message = 0x7f0e0149;
        public static int update_required_title = 0x7f0e014a;
        public static int waiting_for_active_device = 0x7f0e014b;
    }

    public static final class style {
        private style() {}

        public static int Theme_CameraAccess = 0x7f0f000a;
    }

    public static final class xml {
        private xml() {}

        public static int accessibility_service_config = 0x7f110000;
        public static int file_paths = 0x7f110001;
        public static int video_test_network_security = 0x7f110004;
    }
}
