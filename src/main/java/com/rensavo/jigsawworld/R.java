package com.rensavo.jigsawworld;

public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_background = 2131558401;

    public static int ic_launcher_foreground = 2131558402;

    private mipmap() {}
  }

  public static final class string {
    public static int com_google_firebase_crashlytics_mapping_file_id = 2131689510;

    public static int com_google_firebase_crashlytics_version_control_info = 2131689511;

    public static int default_web_client_id = 2131689554;

    public static int firebase_database_url = 2131689562;

    public static int gcm_defaultSenderId = 2131689563;

    public static int google_api_key = 2131689564;

    public static int google_app_id = 2131689565;

    public static int google_crash_reporting_api_key = 2131689566;

    public static int google_storage_bucket = 2131689567;

    public static int project_id = 2131689584;

    private string() {}
  }
}
