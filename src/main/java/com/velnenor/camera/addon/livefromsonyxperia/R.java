package com.velnenor.camera.addon.livefromsonyxperia;

public final class R {

    public static final class animator {
        public static final int somc_dialog_popup_enter = 2131034112;
        public static final int somc_dialog_popup_exit_landscape = 2131034113;
        public static final int somc_dialog_popup_exit_portrait = 2131034114;
    }

    public static final class anim {
        public static final int fadeout = 2130968576;
    }

    public static final class attr {
    }

    public static final class bool {
        public static final int ga_anonymizeIp = 2131230721;
        public static final int ga_reportUncaughtExceptions = 2131230722;
        public static final int has_7_left_items = 2131230720;
    }

    public static final class color {
        public static final int background_black_color_transparent = 2131427328;
        public static final int default_text_col = 2131427329;
        public static final int text_tip_color = 2131427330;
        public static final int zoom_bar_color = 2131427331;
    }

    public static final class dimen {
        public static final int action_bellow_icon_height = 2131296295;
        public static final int action_bellow_icon_width = 2131296296;
        public static final int action_icon_height = 2131296256;
        public static final int action_icon_margin = 2131296257;
        public static final int action_icon_width = 2131296258;
        public static final int capture_container_width = 2131296259;
        public static final int example_icon_height = 2131296260;
        public static final int example_icon_width = 2131296261;
        public static final int frame_photo_space = 2131296262;
        public static final int left_icon_height = 2131296263;
        public static final int left_icon_margin_bt = 2131296264;
        public static final int left_icon_margin_left = 2131296265;
        public static final int left_icon_width = 2131296266;
        public static final int line_divider_height = 2131296267;
        public static final int list_item_height = 2131296268;
        public static final int live_counter_min_width = 2131296297;
        public static final int login_button_height = 2131296298;
        public static final int login_button_width = 2131296299;
        public static final int login_large_vertical_space = 2131296269;
        public static final int login_normal_vertical_space = 2131296270;
        public static final int menu_padding = 2131296271;
        public static final int menu_title_height = 2131296272;
        public static final int profile_thumbnail_padding = 2131296273;
        public static final int right_icon_height = 2131296274;
        public static final int right_icon_margin = 2131296275;
        public static final int right_icon_width = 2131296276;
        public static final int settings_tab_height = 2131296300;
        public static final int space_10dp = 2131296277;
        public static final int space_15dp = 2131296278;
        public static final int space_5dp = 2131296279;
        public static final int statistic_icon_height = 2131296280;
        public static final int statistic_icon_margin = 2131296281;
        public static final int statistic_icon_width = 2131296282;
        public static final int statistic_margin = 2131296283;
        public static final int statistic_value_width = 2131296284;
        public static final int tips_max_width = 2131296285;
        public static final int tips_min_height = 2131296286;
        public static final int transparent_nav_bar_bottom = 2131296287;
        public static final int transparent_nav_bar_right = 2131296288;
        public static final int youtube_icon_16_9_marginRight = 2131296289;
        public static final int youtube_icon_height = 2131296290;
        public static final int youtube_icon_marginBottom = 2131296291;
        public static final int youtube_icon_marginRight = 2131296292;
        public static final int youtube_icon_width = 2131296293;
        public static final int zoom_seekbar_min_width = 2131296294;
    }

    public static final class drawable {
        public static final int app_icon_email = 2130837504;
        public static final int app_icon_messaging = 2130837505;
        public static final int button_light = 2130837506;
        public static final int button_mic = 2130837507;
        public static final int cam_capture_button_small_stop = 2130837508;
        public static final int cam_capture_button_small_video_rec_icn = 2130837509;
        public static final int cam_capture_button_small_video_rec_pausing_icn = 2130837510;
        public static final int cam_capture_button_video = 2130837511;
        public static final int cam_capture_button_video_icn = 2130837512;
        public static final int cam_capture_button_video_pause = 2130837513;
        public static final int cam_capture_button_video_pause_icn = 2130837514;
        public static final int cam_capture_button_video_pause_pressed_icn = 2130837515;
        public static final int cam_capture_button_video_pressed_icn = 2130837516;
        public static final int cam_mode_pressed = 2130837517;
        public static final int cam_photo_stack_photo_frame_icn = 2130837518;
        public static final int cam_photo_stack_photo_frame_pressed_icn = 2130837519;
        public static final int cam_photo_stack_video_icn = 2130837520;
        public static final int cam_scene_recog_spotlight_icn = 2130837521;
        public static final int cam_setting_dialog_item_switch_bg_off_icn = 2130837522;
        public static final int cam_setting_dialog_item_switch_bg_on_icn = 2130837523;
        public static final int cam_setting_dialog_item_switch_icn = 2130837524;
        public static final int cam_setting_sub_dialog_background_icn = 2130837525;
        public static final int cam_shortcut_dialog_background_icn = 2130837526;
        public static final int cam_shortcut_dialog_item_pressed_rect_bottom_rounded_icn = 2130837527;
        public static final int cam_shortcut_dialog_item_pressed_rect_icn = 2130837528;
        public static final int cam_shortcut_dialog_title_bg_icn = 2130837529;
        public static final int cam_tab_account_pressed_icon = 2130837530;
        public static final int cam_tab_common_pressed_icn = 2130837531;
        public static final int cam_tab_photo_pressed_icn = 2130837532;
        public static final int cam_tab_three_devided_bg_middle_icn = 2130837533;
        public static final int cam_tab_three_devided_bg_middle_pressed_icn = 2130837534;
        public static final int cam_tips_balloon_vertical_left_bottom = 2130837535;
        public static final int check_box = 2130837536;
        public static final int dialog_settings_selector = 2130837537;
        public static final int icon_cam_switch = 2130837538;
        public static final int icon_dislike = 2130837539;
        public static final int icon_like = 2130837540;
        public static final int icon_live_red_bg = 2130837541;
        public static final int icon_mic = 2130837542;
        public static final int icon_mic_off = 2130837543;
        public static final int icon_powered_by = 2130837544;
        public static final int icon_reminder = 2130837545;
        public static final int icon_share = 2130837546;
        public static final int icon_usage_example = 2130837547;
        public static final int icon_viewer = 2130837548;
        public static final int light_mode_off = 2130837549;
        public static final int light_mode_on = 2130837550;
        public static final int loginbutton1 = 2130837551;
        public static final int loginbutton2 = 2130837552;
        public static final int menu_tab_background = 2130837553;
        public static final int mode_frame = 2130837554;
        public static final int mode_icon = 2130837555;
        public static final int mode_shortcut_icon = 2130837556;
        public static final int photo_frame = 2130837557;
    }

    public static final class id {
        public static final int button_change_camera = 2131558455;
        public static final int button_gallery = 2131558430;
        public static final int button_light_mode = 2131558454;
        public static final int button_login = 2131558461;
        public static final int button_mic_mute_mode = 2131558453;
        public static final int button_mode = 2131558408;
        public static final int button_mode_container = 2131558406;
        public static final int button_mode_icon = 2131558407;
        public static final int button_never_use = 2131558447;
        public static final int button_not_used_1 = 2131558451;
        public static final int button_not_used_2 = 2131558452;
        public static final int button_offline = 2131558462;
        public static final int button_pause = 2131558444;
        public static final int button_profile = 2131558424;
        public static final int button_record = 2131558431;
        public static final int button_share = 2131558449;
        public static final int button_stop = 2131558432;
        public static final int button_stop_live = 2131558445;
        public static final int camera_preview2 = 2131558404;
        public static final int checkbox_container = 2131558470;
        public static final int container_login = 2131558459;
        public static final int dialogWebContainer = 2131558417;
        public static final int dialogWebView = 2131558418;
        public static final int dialog_edit_text = 2131558411;
        public static final int dialog_edit_text_element = 2131558410;
        public static final int dialog_license_content = 2131558413;
        public static final int dialog_license_element = 2131558412;
        public static final int dialog_temperature_checkbox = 2131558416;
        public static final int dialog_temperature_content = 2131558415;
        public static final int dialog_temperature_element = 2131558414;
        public static final int fixed_capture_container = 2131558443;
        public static final int fixed_container = 2131558446;
        public static final int fragment_container = 2131558405;
        public static final int item_checkbox = 2131558471;
        public static final int item_icon = 2131558469;
        public static final int item_subtitle = 2131558474;
        public static final int item_title = 2131558473;
        public static final int login_text_disclaimer = 2131558460;
        public static final int menu_list = 2131558464;
        public static final int menu_title = 2131558463;
        public static final int mode_selector_container = 2131558409;
        public static final int offline_container = 2131558422;
        public static final int online_container = 2131558433;
        public static final int pause_message = 2131558442;
        public static final int progressBar = 2131558419;
        public static final int reminder_autocomplete_contacts = 2131558400;
        public static final int reminder_contacts_picker = 2131558401;
        public static final int reminder_icon = 2131558425;
        public static final int reminder_message = 2131558402;
        public static final int reminder_save_btn = 2131558403;
        public static final int reminder_text = 2131558426;
        public static final int second_level_list = 2131558475;
        public static final int settings_list = 2131558468;
        public static final int settings_tab1 = 2131558465;
        public static final int settings_tab2 = 2131558466;
        public static final int settings_tab3 = 2131558467;
        public static final int statistics = 2131558435;
        public static final int statistics_dislikes = 2131558441;
        public static final int statistics_dislikes_image = 2131558440;
        public static final int statistics_likes = 2131558439;
        public static final int statistics_likes_image = 2131558438;
        public static final int statistics_viewers = 2131558437;
        public static final int statistics_viewers_image = 2131558436;
        public static final int surfaceContainer = 2131558420;
        public static final int switch_thumb_container = 2131558472;
        public static final int text_debug = 2131558458;
        public static final int text_timer = 2131558434;
        public static final int thumbnail_gallery = 2131558427;
        public static final int thumbnail_gallery_progress = 2131558429;
        public static final int thumbnail_gallery_video = 2131558428;
        public static final int thumbnail_profile = 2131558423;
        public static final int tips_settings = 2131558448;
        public static final int tips_share = 2131558450;
        public static final int youtube_icon = 2131558421;
        public static final int youtube_icon_16_9 = 2131558456;
        public static final int zoomBar = 2131558457;
    }

    public static final class integer {
        public static final int ga_dispatchPeriod = 2131492864;
        public static final int google_play_services_version = 2131492865;
        public static final int title_max_len = 2131492866;
    }

    public static final class layout {
        public static final int activity_create_reminder = 2130903040;
        public static final int activity_main = 2130903041;
        public static final int dialog_edit_text = 2130903042;
        public static final int dialog_license = 2130903043;
        public static final int dialog_temperature = 2130903044;
        public static final int dialog_web = 2130903045;
        public static final int fragment_closedown = 2130903046;
        public static final int fragment_home = 2130903047;
        public static final int fragment_login = 2130903048;
        public static final int menu = 2130903049;
        public static final int settings = 2130903050;
        public static final int settings_list_item = 2130903051;
        public static final int settings_second_level = 2130903052;
    }

    public static final class string {
        public static final int APPLICATION_NAME_TXT = 2131165321;
        public static final int BROADCAST_ACTION_CONTENT_DESCRIPTION = 2131165184;
        public static final int BROADCAST_TITLE = 2131165185;
        public static final int BROADCAST_TITLE_BLANK_ERROR = 2131165186;
        public static final int BROADCAST_TITLE_CONTENT_DESCRIPTION = 2131165187;
        public static final int BROADCAST_TITLE_SUFFIX = 2131165188;
        public static final int BUBBLE_MESSAGE_SETTINGS = 2131165189;
        public static final int BUBBLE_MESSAGE_SHARE = 2131165190;
        public static final int CAMERA_MODE_CONTENT_DESCRIPTION = 2131165191;
        public static final int CATEGORY = 2131165192;
        public static final int CHANGE_CAMERA_CONTENT_DESCRIPTION = 2131165193;
        public static final int CONTACT_WITHOUT_EMAIL_MESSAGE_TXT = 2131165194;
        public static final int CONTACT_WITHOUT_PHONE_MESSAGE_TXT = 2131165195;
        public static final int DIALOG_APP_PERMISSION_TITLE_TXT = 2131165196;
        public static final int DIALOG_APP_RATE_BUTTON_NEVER = 2131165197;
        public static final int DIALOG_APP_RATE_BUTTON_NOTNOW = 2131165198;
        public static final int DIALOG_APP_RATE_BUTTON_RATE = 2131165199;
        public static final int DIALOG_APP_RATE_MESSAGE = 2131165200;
        public static final int DIALOG_BUTTON_CANCEL_TXT = 2131165201;
        public static final int DIALOG_BUTTON_CONTINUE_TXT = 2131165202;
        public static final int DIALOG_BUTTON_LOGIN_TXT = 2131165203;
        public static final int DIALOG_BUTTON_NO_TXT = 2131165204;
        public static final int DIALOG_BUTTON_OK_TXT = 2131165205;
        public static final int DIALOG_BUTTON_QUIT_TXT = 2131165206;
        public static final int DIALOG_BUTTON_SETTINGS_TXT = 2131165207;
        public static final int DIALOG_BUTTON_VIEW_LICENSE_TXT = 2131165208;
        public static final int DIALOG_BUTTON_YES_TXT = 2131165209;
        public static final int DIALOG_CHECKBOX_DO_NOT_SHOW_TXT = 2131165210;
        public static final int DIALOG_COMMENTS_TIME = 2131165211;
        public static final int DIALOG_COMMENTS_TIME_NOW = 2131165212;
        public static final int DIALOG_COMMENTS_TITLE = 2131165213;
        public static final int DIALOG_FEATURE_PERMISSION_TITLE_TXT = 2131165214;
        public static final int DIALOG_MSG_APP_CLOSING_DOWN = 2131165215;
        public static final int DIALOG_MSG_APP_CLOSING_DOWN_FOOTER = 2131165216;
        public static final int DIALOG_MSG_APP_CONTINUE_MISSING_PERMISSION_CREATE_BROADCAST_TXT = 2131165217;
        public static final int DIALOG_MSG_APP_FIRST_MISSING_PERMISSION_CAMERA_TXT = 2131165218;
        public static final int DIALOG_MSG_APP_FIRST_MISSING_PERMISSION_CREATE_BROADCAST_TXT = 2131165219;
        public static final int DIALOG_MSG_APP_FIRST_MISSING_PERMISSION_MICROPHONE_TXT = 2131165220;
        public static final int DIALOG_MSG_APP_FIRST_MISSING_PERMISSION_STORAGE_TXT = 2131165221;
        public static final int DIALOG_MSG_APP_REMINDER_MISSING_PERMISSION_CONTACT_TXT = 2131165222;
        public static final int DIALOG_MSG_APP_REMINDER_MISSING_PERMISSION_SMS_TXT = 2131165223;
        public static final int DIALOG_MSG_APP_YOUTUBE_SUPPORT = 2131165224;
        public static final int DIALOG_MSG_CAMERA_NOT_AVAILABLE_TXT = 2131165225;
        public static final int DIALOG_MSG_CONTINUE_LIVE_EVENT_TXT = 2131165226;
        public static final int DIALOG_MSG_COULD_NOT_CREATE_LIVE_EVENT_TXT = 2131165227;
        public static final int DIALOG_MSG_DEMO_LOGIN_TXT = 2131165228;
        public static final int DIALOG_MSG_INSUFFICIENT_NETWORK_SPEED_TXT = 2131165229;
        public static final int DIALOG_MSG_MISSING_PERMISSION_CREATE_BROADCAST_TXT = 2131165230;
        public static final int DIALOG_MSG_MISSING_PERMISSION_REMINDER_TXT = 2131165231;
        public static final int DIALOG_MSG_NO_CONNECTION = 2131165232;
        public static final int DIALOG_MSG_PERMISSION_CAMERA_DESCRIPTION_TXT = 2131165233;
        public static final int DIALOG_MSG_PERMISSION_CONTACT_DESCRIPTION_TXT = 2131165234;
        public static final int DIALOG_MSG_PERMISSION_MICROPHONE_DESCRIPTION_TXT = 2131165235;
        public static final int DIALOG_MSG_PERMISSION_SMS_DESCRIPTION_TXT = 2131165236;
        public static final int DIALOG_MSG_PERMISSION_STORAGE_DESCRIPTION_TXT = 2131165237;
        public static final int DIALOG_MSG_RTMP_CONNECTION_FAILED_TXT = 2131165238;
        public static final int DIALOG_MSG_TEMPERATURE_NOTE_TXT = 2131165239;
        public static final int DIALOG_MSG_YOUTUBE_SERVER_ERROR_TXT = 2131165240;
        public static final int DIALOG_NETWORK_SETTINGS_MESSAGE = 2131165241;
        public static final int DIALOG_PUBLIC_PRIVACY_TXT = 2131165242;
        public static final int DIALOG_TITLE_APP_FIRST_PERMISSION_TXT = 2131165243;
        public static final int DIALOG_TITLE_BROADCAST_TXT = 2131165244;
        public static final int DIALOG_TITLE_DISCLAIMER_TXT = 2131165245;
        public static final int DIALOG_TITLE_INFORMATION = 2131165246;
        public static final int DIALOG_TITLE_NO_CONNECTION = 2131165247;
        public static final int DIALOG_UPDATE_GOOGLE_PLAY_SERVICES_BUTTON = 2131165248;
        public static final int DIALOG_UPDATE_GOOGLE_PLAY_SERVICES_TXT = 2131165249;
        public static final int DIALOG_YOUTUBE_PERMISSION_TITLE = 2131165250;
        public static final int EDIT_REMINDER = 2131165251;
        public static final int FACEBOOK_BUTTON_TITLE = 2131165252;
        public static final int FACEBOOK_SHARE_DESCRIPTION = 2131165253;
        public static final int FACEBOOK_SHARE_TITLE = 2131165254;
        public static final int FACEBOOK_SIGN_IN = 2131165255;
        public static final int FACEBOOK_SIGN_OUT = 2131165256;
        public static final int HISTORY = 2131165257;
        public static final int HISTORY_SHARE = 2131165258;
        public static final int HISTORY_SUBTITLE = 2131165259;
        public static final int HISTORY_VIEW = 2131165260;
        public static final int ICON_DISLIKES_DESCRIPTION = 2131165261;
        public static final int ICON_LIKES_DESCRIPTION = 2131165262;
        public static final int ICON_VIEWERS_DESCRIPTION = 2131165263;
        public static final int INTERNAL_STORAGE_SETTINGS_TITLE = 2131165264;
        public static final int ITEM_LIST_DELETE = 2131165265;
        public static final int ITEM_LIST_EDIT = 2131165266;
        public static final int LIGHT_MODE_CONTENT_DESCRIPTION = 2131165267;
        public static final int LOGIN_BUTTON_TXT = 2131165268;
        public static final int LOGIN_DEMONSTRATION_MESSAGE_TXT = 2131165269;
        public static final int LOGIN_IMAGE_CONTENT_DESCRIPTION = 2131165270;
        public static final int LOGIN_SUBTITLE_TXT = 2131165271;
        public static final int LOGIN_TERMS_MESSAGE_TXT = 2131165272;
        public static final int LOGIN_TITLE_TXT = 2131165273;
        public static final int MAIN_BROADCAST_STATUS_LIVE_TXT = 2131165274;
        public static final int MENU_FACEBOOK_ACCOUNT = 2131165275;
        public static final int MENU_FACEBOOK_NO_ACCOUNT = 2131165276;
        public static final int MENU_FACEBOOK_SHARE = 2131165277;
        public static final int MENU_ITEM_CONTENT_DESCRIPTION = 2131165322;
        public static final int MODE_DESCRIPTION_TXT = 2131165278;
        public static final int MODE_SELECTOR_TXT = 2131165323;
        public static final int MODE_SHORTCUT_SELECTOR_TXT = 2131165324;
        public static final int PAUSE_MESSAGE = 2131165279;
        public static final int PROGRESS_DIALOG_CHANGE_CHANNEL_TXT = 2131165280;
        public static final int PROGRESS_DIALOG_CREATE_BROADCAST_TXT = 2131165281;
        public static final int PROGRESS_DIALOG_CREATING_BROADCAST_TXT = 2131165282;
        public static final int PROGRESS_DIALOG_LOADING_TXT = 2131165283;
        public static final int PROGRESS_DIALOG_RESUME_BROADCAST_TXT = 2131165284;
        public static final int PROGRESS_DIALOG_STOP_BROADCAST_TXT = 2131165285;
        public static final int PROMOTE_BROADCAST_SETTINGS_TITLE = 2131165286;
        public static final int PROMOTE_BROADCAST_SUBTITLE = 2131165287;
        public static final int PROMOTE_BROADCAST_TEXT_CONTENT_DESCRIPTION = 2131165288;
        public static final int PROMOTE_BROADCAST_TITLE = 2131165289;
        public static final int PUBLIC_BROADCAST_SETTINGS_TITLE = 2131165290;
        public static final int READY_TO_BROADCAST_LIVE_TXT = 2131165291;
        public static final int REMINDER_ADD = 2131165292;
        public static final int REMINDER_CREATE_BACK = 2131165293;
        public static final int REMINDER_EMAIL = 2131165294;
        public static final int REMINDER_FEEDBACK = 2131165295;
        public static final int REMINDER_ITEM_CONTENT_DESCRIPTION = 2131165325;
        public static final int REMINDER_MESSAGE = 2131165296;
        public static final int REMINDER_MESSAGE_CONTENT_DESCRIPTION = 2131165297;
        public static final int RESOLUTION = 2131165298;
        public static final int RESOLUTION_OPTION_SUBTITLE = 2131165299;
        public static final int SETTINGS_CONTENT_DESCRIPTION = 2131165300;
        public static final int SET_REMINDER = 2131165301;
        public static final int SET_REMINDER_CREATE_SAVE = 2131165302;
        public static final int SET_REMINDER_CREATE_TITLE = 2131165303;
        public static final int SET_REMINDER_DESC = 2131165304;
        public static final int SHARE_BROADCAST_OPTION_ALL = 2131165305;
        public static final int SHARE_BROADCAST_OPTION_TITLE = 2131165306;
        public static final int SHARE_CONTENT_DESCRIPTION = 2131165307;
        public static final int SHARE_MESSAGE_BODY_PLAIN_TEXT = 2131165308;
        public static final int SHARE_MESSAGE_BODY_TEXT = 2131165309;
        public static final int SHARE_MESSAGE_SUBJECT_TXT = 2131165310;
        public static final int SIGN_OUT = 2131165311;
        public static final int SIM_CARD_ABSENT_MESSAGE = 2131165312;
        public static final int SWITCH_CHANNEL = 2131165313;
        public static final int SWITCH_CHANNEL_DESC = 2131165314;
        public static final int TAG = 2131165315;
        public static final int THERMAL_MITIGATION_ON_START = 2131165316;
        public static final int THERMAL_MITIGATION_SHUTTING_DOWN = 2131165317;
        public static final int TOAST_VIDEO_SAVED_TXT = 2131165318;
        public static final int YOUTUBE_CONTENT_DESCRIPTION = 2131165319;
        public static final int YOUTUBE_INSUFFICIENT_LIVE_PERMISSION_MESSAGE = 2131165320;
        public static final int ga_logLevel = 2131165326;
        public static final int ga_sampleFrequency = 2131165327;
        public static final int ga_trackingId = 2131165328;
        public static final int license_text = 2131165329;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131361793;
        public static final int AppTheme = 2131361794;
        public static final int BallonTipsStyle = 2131361795;
        public static final int ImageBase = 2131361796;
        public static final int ImageIcon = 2131361797;
        public static final int ImageLeftIcon = 2131361798;
        public static final int ImageMainActionIcon = 2131361799;
        public static final int ImageRightIcon = 2131361800;
        public static final int ImageSecondaryActionIcon = 2131361801;
        public static final int ImageStatisticIcon = 2131361802;
        public static final int OnScreenTextDropShadow = 2131361803;
        public static final int SstTextViewStyle = 2131361804;
        public static final int TextAppearance_SomcCamera_BallonTipsStyleLarge = 2131361805;
        public static final int TextAppearance_SomcCamera_BallonTipsStyleMedium = 2131361806;
        public static final int TextAppearance_SomcCamera_BallonTipsStyleSmall = 2131361807;
        public static final int TextAppearance_SomcCamera_Dialog_Medium = 2131361808;
        public static final int TextAppearance_SomcCamera_Dialog_Small = 2131361809;
        public static final int TextAppearance_SomcCamera_Dialog_Title = 2131361810;
        public static final int TextAppearance_SomcCamera_Large = 2131361811;
        public static final int TextAppearance_SomcCamera_Large_Strong = 2131361812;
        public static final int TextAppearance_SomcCamera_Medium = 2131361813;
        public static final int TextAppearance_SomcCamera_Medium_Strong = 2131361814;
        public static final int TextAppearance_SomcCamera_Small = 2131361815;
        public static final int Theme_SomcCamera_AlertDialog = 2131361792;
        public static final int WindowAnimationDeviceDefaultDialogLandscape = 2131361816;
        public static final int WindowAnimationDeviceDefaultDialogPortrait = 2131361817;
    }

    public static final class xml {
        public static final int youtubelive_mode_attributes = 2131099648;
    }
}
