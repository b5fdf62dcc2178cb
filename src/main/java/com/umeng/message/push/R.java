package com.umeng.message.push;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static final int notification_bar_image = 0x7f070096;

    public static final int notification_large_icon1 = 0x7f070097;

    public static final int notification_large_icon2 = 0x7f070098;

    public static final int notification_text = 0x7f07009b;

    public static final int notification_title = 0x7f07009c;

    public static final int upush_notification1 = 0x7f0700e8;

    public static final int upush_notification2 = 0x7f0700e9;
  }

  public static final class layout {
    private layout() {}

    public static final int upush_bar_image_notification = 0x7f0a003e;

    public static final int upush_notification = 0x7f0a003f;
  }

  public static final class style {
    private style() {}

    public static final int UPushNotifyActivity = 0x7f0e011b;
  }

  public static final class xml {
    private xml() {}

    public static final int network_security_config = 0x7f100001;
  }
}
