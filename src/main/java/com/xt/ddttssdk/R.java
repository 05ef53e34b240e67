package com.xt.ddttssdk;

public final class R {
  private R() {}

  public static final class string {
    public static int tts_xt_cancel = 0x7f1001ef;
    public static int tts_xt_clear = 0x7f1001f0;
    public static int tts_xt_downloading_status_0 = 0x7f1001f1;
    public static int tts_xt_downloading_status_1 = 0x7f1001f2;
    public static int tts_xt_downloading_status_2 = 0x7f1001f3;
    public static int tts_xt_downloading_status_3 = 0x7f1001f4;
    public static int tts_xt_downloading_status_4 = 0x7f1001f5;
    public static int tts_xt_downloading_status_5 = 0x7f1001f6;
    public static int tts_xt_forgroundservice_title_hint = 0x7f1001f7;
    public static int tts_xt_goto_setting = 0x7f1001f8;
    public static int tts_xt_ok = 0x7f1001f9;
    public static int tts_xt_recording_hint = 0x7f1001fa;
    public static int tts_xt_result_hint = 0x7f1001fb;
    public static int tts_xt_start_record_hint = 0x7f1001fc;
    public static int tts_xt_sure = 0x7f1001fd;

    private string() {}
  }
}
