package com.braralia.tallermaster;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131034172;
    public static int tm_blue = 2131034207;
    public static int tm_brand = 2131034208;
    public static int tm_cyan = 2131034209;
    public static int tm_ice = 2131034210;
    public static int tm_muted = 2131034211;
    public static int tm_navy = 2131034212;
    public static int tm_night = 2131034213;
    public static int tm_sky = 2131034214;

    private color() {}
  }

  public static final class drawable {
    public static int ic_dev_aio = 2131165282;
    public static int ic_dev_cpu = 2131165283;
    public static int ic_dev_hdd = 2131165284;
    public static int ic_dev_laptop = 2131165285;
    public static int ic_dev_phone = 2131165286;
    public static int ic_dev_ram = 2131165287;
    public static int ic_dev_ssd = 2131165288;
    public static int ic_dev_tablet = 2131165289;
    public static int ic_dev_watch = 2131165290;
    public static int ic_launcher_background = 2131165291;
    public static int ic_launcher_foreground = 2131165292;
    public static int splash = 2131165307;
    public static int splash_bg = 2131165308;
    public static int splash_handoff = 2131165309;
    public static int splash_progress = 2131165310;
    public static int tm_logo = 2131165312;
    public static int tm_splash_icon = 2131165313;

    private drawable() {}
  }

  public static final class id {
    public static int centerGroup = 2131230826;
    public static int gLane1 = 2131230885;
    public static int gLane2 = 2131230886;
    public static int gLane3 = 2131230887;
    public static int gLane4 = 2131230888;
    public static int lane1 = 2131230914;
    public static int lane2 = 2131230915;
    public static int lane3 = 2131230916;
    public static int lane4 = 2131230917;
    public static int loader = 2131230926;
    public static int logo = 2131230927;
    public static int percent = 2131230954;
    public static int progress = 2131230957;
    public static int status = 2131231011;
    public static int tagline = 2131231032;
    public static int wordmark = 2131231065;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;
    public static int activity_splash = 2131427357;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_background = 2131492865;
    public static int ic_launcher_foreground = 2131492866;
    public static int ic_launcher_round = 2131492867;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131558428;
    public static int custom_url_scheme = 2131558437;
    public static int package_name = 2131558442;
    public static int title_activity_main = 2131558445;
    public static int tm_brand = 2131558446;
    public static int tm_starting = 2131558447;
    public static int tm_step_modules = 2131558448;
    public static int tm_step_network = 2131558449;
    public static int tm_step_offline = 2131558450;
    public static int tm_step_open = 2131558451;
    public static int tm_step_ready = 2131558452;
    public static int tm_step_server = 2131558453;
    public static int tm_tagline = 2131558454;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131623941;
    public static int AppTheme_NoActionBar = 2131623942;
    public static int AppTheme_NoActionBarLaunch = 2131623943;
    public static int Theme_TallerMaster_Splash = 2131624215;

    private style() {}
  }

  public static final class xml {
    public static int config = 2131755008;
    public static int file_paths = 2131755009;

    private xml() {}
  }
}
