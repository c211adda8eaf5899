package by.calrimex.titan.fiscalservice;

public final class R {
  private R() {}

  public static final class color {
    public static int colorAccent=0x7f05002f;
    public static int colorPrimary=0x7f050030;
    public static int colorPrimaryDark=0x7f050031;

    private color() {}
  }

  public static final class drawable {
    public static int app_t=0x7f070077;
    public static int ic_launcher_background=0x7f070091;
    public static int ic_launcher_foreground=0x7f070092;

    private drawable() {}
  }

  public static final class mipmap {
    public static int app=0x7f0d0000;
    public static int app_round=0x7f0d0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f0f001c;

    private string() {}
  }

  public static final class style {
    public static int AppTheme=0x7f10000b;

    private style() {}
  }
}
