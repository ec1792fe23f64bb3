package app.altalio.warehouse;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int background = 0x7f05001d;

    public static int button_background = 0x7f050028;

    public static int button_text = 0x7f05002b;

    public static int ic_launcher_background = 0x7f050043;

    public static int primary = 0x7f050052;

    public static int primary_dark = 0x7f050053;
  }

  public static final class drawable {
    private drawable() {}

    public static int book = 0x7f070050;

    public static int clipboard = 0x7f070059;

    public static int eye_slash_svgrepo_com = 0x7f07006d;

    public static int eye_svgrepo_com = 0x7f07006e;

    public static int flash = 0x7f07006f;

    public static int ic_launcher_background = 0x7f070078;

    public static int ic_launcher_foreground = 0x7f070079;

    public static int icon = 0x7f07007a;

    public static int icon_big = 0x7f07007b;

    public static int license = 0x7f07007c;

    public static int logout_svgrepo_com = 0x7f07007d;

    public static int profile = 0x7f07008b;

    public static int reversh = 0x7f07008c;

    public static int setting = 0x7f07008d;

    public static int splash_icon = 0x7f07008e;

    public static int splash_screen = 0x7f07008f;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_foreground = 0x7f0c0001;

    public static int ic_launcher_round = 0x7f0c0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001e;

    public static int auth_account_label = 0x7f0e001f;

    public static int auth_error_confirm = 0x7f0e0020;

    public static int auth_error_title = 0x7f0e0021;

    public static int auth_loading = 0x7f0e0022;

    public static int auth_method_bin = 0x7f0e0023;

    public static int auth_method_inn = 0x7f0e0024;

    public static int auth_method_label = 0x7f0e0025;

    public static int auth_method_user = 0x7f0e0026;

    public static int auth_password_label = 0x7f0e0027;

    public static int auth_required_title = 0x7f0e0028;

    public static int bin = 0x7f0e0029;

    public static int gcm_defaultSenderId = 0x7f0e0049;

    public static int google_api_key = 0x7f0e004a;

    public static int google_app_id = 0x7f0e004b;

    public static int google_crash_reporting_api_key = 0x7f0e004c;

    public static int google_storage_bucket = 0x7f0e004d;

    public static int header_sync_prefix = 0x7f0e004e;

    public static int header_title = 0x7f0e004f;

    public static int inn = 0x7f0e0052;

    public static int login_button = 0x7f0e0053;

    public static int profile_menu_check_updates = 0x7f0e008f;

    public static int profile_menu_logout = 0x7f0e0090;

    public static int profile_menu_refresh_license = 0x7f0e0091;

    public static int profile_menu_settings = 0x7f0e0092;

    public static int project_id = 0x7f0e0093;

    public static int push_notification_channel_id = 0x7f0e0094;

    public static int register_link = 0x7f0e0097;

    public static int tab_active = 0x7f0e00a1;

    public static int tab_available = 0x7f0e00a2;

    public static int tab_catalog = 0x7f0e00a3;

    public static int tab_completed = 0x7f0e00a4;

    public static int tab_profile = 0x7f0e00a5;

    public static int tab_tasks = 0x7f0e00a6;
  }

  public static final class style {
    private style() {}

    public static int Theme_AltalioWarehouse = 0x7f0f010e;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f110000;

    public static int data_extraction_rules = 0x7f110001;
  }
}
