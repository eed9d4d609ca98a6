package com.smart.harvestingapp;

/** Android resource identifiers */
public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f050021;

    public static int logo_green = 0x7f050041;

    public static int logo_orange = 0x7f050042;

    public static int purple_200 = 0x7f050059;

    public static int purple_500 = 0x7f05005a;

    public static int purple_700 = 0x7f05005b;

    public static int teal_200 = 0x7f050068;

    public static int teal_700 = 0x7f050069;

    public static int white = 0x7f05006e;

    private color() {}
  }

  public static final class drawable {
    public static int bg_login_mobile = 0x7f07004f;

    public static int bg_login_tablet = 0x7f070050;

    public static int ic_launcher_background = 0x7f070079;

    public static int ic_launcher_foreground = 0x7f07007a;

    public static int smart_harvesting_logo = 0x7f07009c;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_foreground = 0x7f0c0001;

    public static int ic_launcher_round = 0x7f0c0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0d001e;

    private string() {}
  }

  public static final class style {
    public static int Theme_HarvestingApp = 0x7f0e0116;

    public static int Theme_HarvestingApp_Starting = 0x7f0e0117;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f100000;

    public static int data_extraction_rules = 0x7f100001;

    public static int file_paths = 0x7f100002;

    private xml() {}
  }
}
