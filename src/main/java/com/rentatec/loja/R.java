package com.rentatec.loja;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int sp_dark = 0x7f030011;
    public static int sp_green = 0x7f030012;
    public static int sp_orange = 0x7f030013;

  }

  public static final class drawable {
    private drawable() {}

    public static int ic_notification_rentatec = 0x7f05001b;
    public static int rentatec_logo_clean = 0x7f050029;
    public static int rentatec_notification_large = 0x7f05002a;

  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;
    public static int ic_launcher_round = 0x7f090001;

  }

  public static final class raw {
    private raw() {}

    public static int bell_notification = 0x7f0a0000;

  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0b0001;
    public static int gcm_defaultSenderId = 0x7f0b0021;
    public static int google_api_key = 0x7f0b0022;
    public static int google_app_id = 0x7f0b0023;
    public static int google_crash_reporting_api_key = 0x7f0b0024;
    public static int google_storage_bucket = 0x7f0b0025;
    public static int project_id = 0x7f0b0063;

  }

  public static final class style {
    private style() {}

    public static int Theme_RentaTec = 0x7f0c000a;

  }
}
