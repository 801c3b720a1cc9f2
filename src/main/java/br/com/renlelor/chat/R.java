package br.com.renlelor.chat;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_capivara_fg = 2131165298;
    public static int ic_google_logo_official = 2131165299;
    public static int ic_settings_gear = 2131165303;
    public static int ic_telegram_attach = 2131165304;
    public static int ic_telegram_camera = 2131165305;
    public static int ic_telegram_mic = 2131165306;
    public static int ic_telegram_send = 2131165307;
    public static int ic_user_quick = 2131165308;
    public static int ic_whatsapp_back = 2131165309;
    public static int ic_whatsapp_copy = 2131165310;
    public static int ic_whatsapp_delete = 2131165311;
    public static int ic_whatsapp_forward = 2131165312;
    public static int ic_whatsapp_reply = 2131165313;
    public static int ic_renlelor_launcher = 2131165314;

    private drawable() {}
  }

  public static final class id {
    public static int iv_home_icon_badge = 2131230821;
    public static int tv_home_icon_label = 2131230896;
    public static int widget_root_container = 2131230907;

    private id() {}
  }

  public static final class layout {
    public static int renlelor_home_icon_widget = 2131427369;

    private layout() {}
  }

  public static final class string {
    public static int app_name = 2131558430;
    public static int default_web_client_id = 2131558456;
    public static int gcm_defaultSenderId = 2131558458;
    public static int google_api_key = 2131558459;
    public static int google_app_id = 2131558460;
    public static int google_crash_reporting_api_key = 2131558461;
    public static int google_storage_bucket = 2131558462;
    public static int project_id = 2131558463;

    private string() {}
  }

  public static final class style {
    public static int RenlelorTheme = 2131624287;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131755008;
    public static int renlelor_home_icon_widget_info = 2131755009;

    private xml() {}
  }
}
