package com.xt.asr.sdk;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int xt_asr_slide_up = 2130772032;

        private anim() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131034897;
        public static int purple_500 = 2131034898;
        public static int purple_700 = 2131034899;
        public static int teal_200 = 2131034912;
        public static int teal_700 = 2131034913;
        public static int white = 2131034950;

        private color() {
        }
    }

    public static final class drawable {
        public static int bt_asr_xt_clear1 = 2131165309;
        public static int bt_asr_xt_clear2 = 2131165310;
        public static int bt_asr_xt_close = 2131165311;
        public static int bt_asr_xt_select1 = 2131165312;
        public static int bt_asr_xt_select2 = 2131165313;
        public static int bt_record_icon = 2131165314;
        public static int bt_record_start_icon = 2131165315;
        public static int ic_launcher_background = 2131165457;
        public static int ic_launcher_foreground = 2131165458;

        private drawable() {
        }
    }

    public static final class id {
        public static int asr_view = 2131230806;
        public static int progress_bar = 2131231185;
        public static int result_text_view = 2131231198;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_asr_ui = 2131427356;
        public static int activity_audio_picker = 2131427357;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623945;
        public static int ic_launcher_round = 2131623946;

        private mipmap() {
        }
    }

    public static final class string {
        public static int asr_xt_cancel = 2131755038;
        public static int asr_xt_clear = 2131755039;
        public static int asr_xt_downloading_status_0 = 2131755040;
        public static int asr_xt_downloading_status_1 = 2131755041;
        public static int asr_xt_downloading_status_2 = 2131755042;
        public static int asr_xt_downloading_status_3 = 2131755043;
        public static int asr_xt_downloading_status_4 = 2131755044;
        public static int asr_xt_downloading_status_5 = 2131755045;
        public static int asr_xt_forgroundservice_title_hint = 2131755046;
        public static int asr_xt_goto_setting = 2131755047;
        public static int asr_xt_ok = 2131755048;
        public static int asr_xt_recording_hint = 2131755049;
        public static int asr_xt_result_hint = 2131755050;
        public static int asr_xt_start_record_hint = 2131755051;
        public static int asr_xt_sure = 2131755052;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ASRDemo = 2131821088;
        public static int TranslucentNoActionBarTheme = 2131821309;
        public static int TranslucentNoActionBarTheme2 = 2131821310;

        private style() {
        }
    }
}
