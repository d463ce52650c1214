package com.braleria.chat;

/** Resource ids for the icons, theme and app name. */
public final class R {
  public static final class drawable { public static final int ic_notify = 0x7f010000; }
  public static final class mipmap { public static final int ic_launcher = 0x7f020000; public static final int ic_launcher_round = 0x7f020001; }
  public static final class style { public static final int WaslTheme = 0x7f040000; }
  public static final class string { public static final int app_name = 0x7f030000; }
}
