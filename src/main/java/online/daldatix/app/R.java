package online.daldatix.app;

public final class R {

  public static final class drawable {

    public static final int ic_notify = 2130837504;
  }

  public static final class string {

    public static final int app_name = 2130968576;

    public static final int channel_desc = 2130968577;

    public static final int channel_name = 2130968578;
  }

  public static final class mipmap {

    public static final int ic_launcher = 2130903040;
  }

  public static final class color {

    public static final int gold = 2131099648;

    public static final int night = 2131099649;
  }

  public static final class style {

    public static final int AppTheme = 2131034112;
  }
}
