package com.ixririo.imaquickrecord;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int idle_gray = 0x7f050060;
        public static int panel_bg = 0x7f0502f1;
        public static int panel_mic_idle = 0x7f0502f2;
        public static int panel_mic_paused = 0x7f0502f3;
        public static int panel_mic_rec = 0x7f0502f4;
        public static int purple_500 = 0x7f0502fd;
        public static int purple_700 = 0x7f0502fe;
        public static int recording_red = 0x7f0502ff;
        public static int teal_200 = 0x7f05030c;
        public static int white = 0x7f05030f;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_mic_circle = 0x7f070079;
        public static int bg_mic_ring = 0x7f07007a;
        public static int ic_launcher_foreground = 0x7f070092;
        public static int ic_mic = 0x7f070096;
        public static int ic_pause = 0x7f07009b;
        public static int ic_play = 0x7f07009c;
        public static int ic_tile_pause = 0x7f07009e;
        public static int ic_tile_play = 0x7f07009f;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_about = 0x7f080033;
        public static int action_lock_setup = 0x7f08003f;
        public static int action_settings = 0x7f080045;
        public static int batchBar = 0x7f08005c;
        public static int btnBatchDelete = 0x7f080066;
        public static int btnClipboardFallback = 0x7f080067;
        public static int btnClipboardInWeb = 0x7f080068;
        public static int btnClose = 0x7f080069;
        public static int btnGoAutostart = 0x7f08006a;
        public static int btnGoBattery = 0x7f08006b;
        public static int btnGoMic = 0x7f08006c;
        public static int btnGoNotif = 0x7f08006d;
        public static int btnGoTile = 0x7f08006e;
        public static int btnHideWeb = 0x7f08006f;
        public static int btnOpenInWechat = 0x7f080070;
        public static int btnOpenInWechatFromWeb = 0x7f080071;
        public static int btnOpenLocalIma = 0x7f080072;
        public static int btnPickKb = 0x7f080073;
        public static int btnPlay = 0x7f080074;
        public static int btnPlayPause = 0x7f080075;
        public static int btnRecord = 0x7f080076;
        public static int btnRelogin = 0x7f080077;
        public static int btnRunSetup = 0x7f080078;
        public static int btnSave = 0x7f080079;
        public static int btnSelectAll = 0x7f08007a;
        public static int btnSelectMode = 0x7f08007b;
        public static int btnSkipBack = 0x7f08007c;
        public static int btnSkipFwd = 0x7f08007d;
        public static int btnStealth = 0x7f08007e;
        public static int btnWebLoginSecondary = 0x7f08007f;
        public static int btnWechatLogin = 0x7f080080;
        public static int cbSelect = 0x7f080086;
        public static int contentArea = 0x7f08009e;
        public static int etApiKey = 0x7f0800d5;
        public static int etClientId = 0x7f0800d6;
        public static int etKnowledgeBaseId = 0x7f0800d7;
        public static int etRename = 0x7f0800d8;
        public static int ivMic = 0x7f08010b;
        public static int ivRecordIcon = 0x7f08010c;
        public static int layoutAdvanced = 0x7f080111;
        public static int micCircle = 0x7f080135;
        public static int micHitArea = 0x7f080136;
        public static int panelGuide = 0x7f08017f;
        public static int panelWeb = 0x7f080180;
        public static int progressBar = 0x7f080190;
        public static int progressBarGuide = 0x7f080191;
        public static int radioGraphic = 0x7f080195;
        public static int radioPanelMode = 0x7f080196;
        public static int radioStealth = 0x7f080197;
        public static int radioUltra = 0x7f080198;
        public static int rvFiles = 0x7f0801a3;
        public static int seekBar = 0x7f0801b8;
        public static int spinnerSpeed = 0x7f0801cd;
        public static int switchAutoUpload = 0x7f0801e3;
        public static int tabList = 0x7f0801e4;
        public static int toolbar = 0x7f080208;
        public static int tvAdvancedToggle = 0x7f080217;
        public static int tvAfterWechatHint = 0x7f080218;
        public static int tvConnectionStatus = 0x7f080219;
        public static int tvDur = 0x7f08021a;
        public static int tvElapsed = 0x7f08021b;
        public static int tvEmpty = 0x7f08021c;
        public static int tvGestureHint = 0x7f08021d;
        public static int tvGuideBody = 0x7f08021e;
        public static int tvGuideTitle = 0x7f08021f;
        public static int tvHint = 0x7f080220;
        public static int tvListTitle = 0x7f080221;
        public static int tvLoginHint = 0x7f080222;
        public static int tvLoginHintGuide = 0x7f080223;
        public static int tvMeta = 0x7f080224;
        public static int tvName = 0x7f080225;
        public static int tvPanelStatus = 0x7f080226;
        public static int tvPlayerTitle = 0x7f080227;
        public static int tvPos = 0x7f080228;
        public static int tvStatus = 0x7f080229;
        public static int tvStealthElapsed = 0x7f08022a;
        public static int tvStealthHint = 0x7f08022b;
        public static int tvStepAutostart = 0x7f08022c;
        public static int tvStepBattery = 0x7f08022d;
        public static int tvStepMic = 0x7f08022e;
        public static int tvStepNotif = 0x7f08022f;
        public static int tvStepTile = 0x7f080230;
        public static int viewPulseRing = 0x7f080237;
        public static int webView = 0x7f080240;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_ima_login = 0x7f0b001c;
        public static int activity_lock_setup = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;
        public static int activity_recording_panel = 0x7f0b001f;
        public static int activity_recording_stealth = 0x7f0b0020;
        public static int activity_recordings = 0x7f0b0021;
        public static int activity_settings = 0x7f0b0022;
        public static int dialog_player = 0x7f0b0033;
        public static int item_recording = 0x7f0b0036;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_main = 0x7f0d0000;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int about_guide = 0x7f10001b;
        public static int about_title = 0x7f10001c;
        public static int about_version = 0x7f10001d;
        public static int advanced_manual = 0x7f10001e;
        public static int advanced_manual_collapse = 0x7f10001f;
        public static int advanced_manual_hint = 0x7f100020;
        public static int app_name = 0x7f100022;
        public static int archive_files = 0x7f100024;
        public static int archive_ok = 0x7f100025;
        public static int auto_upload = 0x7f100026;
        public static int batch_delete_confirm_message = 0x7f100027;
        public static int batch_delete_confirm_title = 0x7f100028;
        public static int batch_delete_done = 0x7f100029;
        public static int batch_skip_locked = 0x7f10002a;
        public static int btn_archive = 0x7f100031;
        public static int btn_batch_delete = 0x7f100032;
        public static int btn_cancel_select = 0x7f100033;
        public static int btn_clipboard_key = 0x7f100034;
        public static int btn_delete = 0x7f100035;
        public static int btn_hide_web = 0x7f100036;
        public static int btn_lock_setup = 0x7f100037;
        public static int btn_manual_upload = 0x7f100038;
        public static int btn_open_in_wechat = 0x7f100039;
        public static int btn_open_local_ima = 0x7f10003a;
        public static int btn_pause = 0x7f10003b;
        public static int btn_pick_kb = 0x7f10003c;
        public static int btn_play = 0x7f10003d;
        public static int btn_relock = 0x7f10003e;
        public static int btn_relogin = 0x7f10003f;
        public static int btn_rename = 0x7f100040;
        public static int btn_resume = 0x7f100041;
        public static int btn_run_lock_setup = 0x7f100042;
        public static int btn_save = 0x7f100043;
        public static int btn_select = 0x7f100044;
        public static int btn_select_all = 0x7f100045;
        public static int btn_settings = 0x7f100046;
        public static int btn_start = 0x7f100047;
        public static int btn_stop = 0x7f100048;
        public static int btn_unarchive = 0x7f100049;
        public static int btn_unlock = 0x7f10004a;
        public static int btn_upload_ima = 0x7f10004b;
        public static int btn_uploaded = 0x7f10004c;
        public static int btn_uploading = 0x7f10004d;
        public static int btn_web_login_secondary = 0x7f10004e;
        public static int btn_wechat_login = 0x7f10004f;
        public static int btn_wechat_login_done = 0x7f100050;
        public static int cancel = 0x7f100058;
        public static int clipboard_empty = 0x7f10005d;
        public static int clipboard_need_both = 0x7f10005e;
        public static int clipboard_parsed = 0x7f10005f;
        public static int clipboard_parsed_detail = 0x7f100060;
        public static int confirm_stop_message = 0x7f100061;
        public static int confirm_stop_ok = 0x7f100062;
        public static int confirm_stop_title = 0x7f100063;
        public static int contact_author = 0x7f100064;
        public static int delete_confirm_message = 0x7f100065;
        public static int delete_confirm_title = 0x7f100066;
        public static int delete_fail = 0x7f100067;
        public static int delete_local_remote_fail = 0x7f100068;
        public static int delete_locked_hint = 0x7f100069;
        public static int delete_ok = 0x7f10006a;
        public static int delete_ok_remote = 0x7f10006b;
        public static int empty_archive = 0x7f10006c;
        public static int empty_files = 0x7f10006d;
        public static int hint_api_key = 0x7f100074;
        public static int hint_client_id = 0x7f100075;
        public static int hint_kb_id = 0x7f100076;
        public static int home_gesture_idle = 0x7f100077;
        public static int home_gesture_paused = 0x7f100078;
        public static int home_gesture_recording = 0x7f100079;
        public static int ima_connected = 0x7f10007b;
        public static int install_qq = 0x7f10007c;
        public static int install_wechat = 0x7f10007d;
        public static int kb_auth_failed_hint = 0x7f10007f;
        public static int kb_empty = 0x7f100080;
        public static int kb_error_title = 0x7f100081;
        public static int kb_fetch_fail = 0x7f100082;
        public static int kb_pick_later = 0x7f100083;
        public static int kb_picker_title = 0x7f100084;
        public static int local_ima_help = 0x7f100085;
        public static int local_ima_not_found = 0x7f100086;
        public static int lock_setup_autostart_hint = 0x7f100087;
        public static int lock_setup_battery_hint = 0x7f100088;
        public static int lock_setup_done_toast = 0x7f100089;
        public static int lock_setup_go = 0x7f10008a;
        public static int lock_setup_intro = 0x7f10008b;
        public static int lock_setup_ok = 0x7f10008c;
        public static int lock_setup_pending = 0x7f10008d;
        public static int lock_setup_step_autostart = 0x7f10008e;
        public static int lock_setup_step_battery = 0x7f10008f;
        public static int lock_setup_step_mic = 0x7f100090;
        public static int lock_setup_step_notif = 0x7f100091;
        public static int lock_setup_step_tile = 0x7f100092;
        public static int lock_setup_tile_added = 0x7f100093;
        public static int lock_setup_tile_fallback_toast = 0x7f100094;
        public static int lock_setup_tile_prompt = 0x7f100095;
        public static int lock_setup_tile_unsupported = 0x7f100096;
        public static int lock_setup_title = 0x7f100097;
        public static int login_after_wechat_hint = 0x7f100098;
        public static int login_confirm_continue = 0x7f100099;
        public static int login_confirm_message = 0x7f10009a;
        public static int login_confirm_title = 0x7f10009b;
        public static int login_fetching_kb = 0x7f10009c;
        public static int login_guide_body = 0x7f10009d;
        public static int login_guide_title = 0x7f10009e;
        public static int login_hint = 0x7f10009f;
        public static int login_logged_in = 0x7f1000a0;
        public static int login_qq_tip = 0x7f1000a1;
        public static int login_returning = 0x7f1000a2;
        public static int login_scanning = 0x7f1000a3;
        public static int login_timeout = 0x7f1000a4;
        public static int login_title = 0x7f1000a5;
        public static int login_waiting_wechat = 0x7f1000a6;
        public static int menu_about = 0x7f1000cd;
        public static int menu_recordings = 0x7f1000ce;
        public static int need_connect_ima = 0x7f10010d;
        public static int need_kb_for_upload = 0x7f10010e;
        public static int need_login_first = 0x7f10010f;
        public static int need_mic = 0x7f100110;
        public static int need_notif = 0x7f100111;
        public static int notification_pause = 0x7f100112;
        public static int notification_paused = 0x7f100113;
        public static int notification_resume = 0x7f100114;
        public static int notification_stop = 0x7f100115;
        public static int notification_text = 0x7f100116;
        public static int notification_title = 0x7f100117;
        public static int overview_fail = 0x7f100118;
        public static int overview_loading = 0x7f100119;
        public static int overview_need_login = 0x7f10011a;
        public static int overview_no_transcript = 0x7f10011b;
        public static int overview_not_uploaded = 0x7f10011c;
        public static int overview_title = 0x7f10011d;
        public static int panel_close = 0x7f10011e;
        public static int panel_gesture_idle = 0x7f10011f;
        public static int panel_gesture_paused = 0x7f100120;
        public static int panel_gesture_recording = 0x7f100121;
        public static int panel_hint_idle = 0x7f100122;
        public static int panel_hint_paused = 0x7f100123;
        public static int panel_hint_recording = 0x7f100124;
        public static int panel_mode_graphic = 0x7f100125;
        public static int panel_mode_hint = 0x7f100126;
        public static int panel_mode_stealth = 0x7f100127;
        public static int panel_mode_title = 0x7f100128;
        public static int panel_mode_ultra = 0x7f100129;
        public static int panel_title = 0x7f10012a;
        public static int pending_upload_meta = 0x7f100130;
        public static int pending_upload_soon = 0x7f100131;
        public static int player_speed = 0x7f100132;
        public static int player_title = 0x7f100133;
        public static int re_paste_keys = 0x7f100134;
        public static int re_paste_keys_hint = 0x7f100135;
        public static int recent_files = 0x7f100136;
        public static int recordings_title = 0x7f100137;
        public static int relock_ok = 0x7f100138;
        public static int rename_empty = 0x7f100139;
        public static int rename_exists = 0x7f10013a;
        public static int rename_fail = 0x7f10013b;
        public static int rename_hint = 0x7f10013c;
        public static int rename_local_remote_fail = 0x7f10013d;
        public static int rename_ok = 0x7f10013e;
        public static int rename_ok_remote = 0x7f10013f;
        public static int rename_title = 0x7f100140;
        public static int retry = 0x7f100141;
        public static int saved = 0x7f100142;
        public static int settings_hint_login = 0x7f100147;
        public static int settings_title = 0x7f100148;
        public static int status_connected_detail = 0x7f10014c;
        public static int status_disconnected = 0x7f10014d;
        public static int status_idle = 0x7f10014e;
        public static int status_locked = 0x7f10014f;
        public static int status_need_kb = 0x7f100150;
        public static int status_paused = 0x7f100151;
        public static int status_recording = 0x7f100152;
        public static int stealth_hint_idle = 0x7f100153;
        public static int stealth_hint_paused = 0x7f100154;
        public static int stealth_hint_recording = 0x7f100155;
        public static int stealth_idle = 0x7f100156;
        public static int stealth_paused = 0x7f100157;
        public static int stealth_recording = 0x7f100158;
        public static int tab_archive = 0x7f100159;
        public static int tab_local = 0x7f10015a;
        public static int tile_label = 0x7f10015b;
        public static int tile_label_paused = 0x7f10015c;
        public static int tile_label_recording = 0x7f10015d;
        public static int tile_need_open_app = 0x7f10015e;
        public static int tile_start_retry = 0x7f10015f;
        public static int tile_sub_panel_paused = 0x7f100160;
        public static int tile_sub_panel_recording = 0x7f100161;
        public static int tile_sub_ultra_idle = 0x7f100162;
        public static int tile_sub_ultra_paused = 0x7f100163;
        public static int tile_sub_ultra_recording = 0x7f100164;
        public static int tile_subtitle_panel = 0x7f100165;
        public static int unarchive_ok = 0x7f100166;
        public static int unlock_ok = 0x7f100167;
        public static int upload_fail = 0x7f100168;
        public static int upload_ok = 0x7f100169;
        public static int upload_ok_auto = 0x7f10016a;
        public static int upload_scheduled_10m = 0x7f10016b;
        public static int wechat_link_copied = 0x7f10016c;
        public static int wechat_not_installed = 0x7f10016d;
        public static int wechat_share_opened = 0x7f10016e;
        public static int wechat_share_text = 0x7f10016f;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_ImaQuickRecord_MenuItem = 0x7f1101d3;
        public static int ThemeOverlay_ImaQuickRecord_ToolbarPopup = 0x7f110283;
        public static int Theme_ImaQuickRecord = 0x7f110228;
        public static int Theme_ImaQuickRecord_ConfirmDialog = 0x7f110229;
        public static int Theme_ImaQuickRecord_Panel = 0x7f11022a;
        public static int Theme_ImaQuickRecord_Transparent = 0x7f11022b;
        public static int Widget_ImaQuickRecord_OverflowMenu = 0x7f110342;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f130000;

        private xml() {
        }
    }
}
