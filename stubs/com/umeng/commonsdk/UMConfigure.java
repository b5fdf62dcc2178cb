/*
 * Stand-in for the Umeng common SDK's set-up, which exists to talk to Umeng's servers: it accepts
 * the calls and sends nothing. No key is checked.
 */
package com.umeng.commonsdk;

import android.content.Context;

public final class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private UMConfigure() {}

    public static void preInit(Context context, String appkey, String channel) {}

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {}

    public static void setLogEnabled(boolean enabled) {}
}
