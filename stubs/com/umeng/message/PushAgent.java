/*
 * Stand-in for the Umeng push service, which lives on Umeng's servers: register gives the device a
 * token, made once for the app, and clickNotification lets a run deliver a notification click to
 * the handler the app set.
 */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

import java.util.UUID;

public final class PushAgent {
    private static PushAgent instance;

    private final Context context;
    private String deviceToken;
    private UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler();

    private PushAgent(Context context) {
        this.context = context;
    }

    public static synchronized PushAgent getInstance(Context context) {
        // One agent for the application; a new one only when the application itself is new.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PushAgent(context.getApplicationContext());
        }
        return instance;
    }

    public void onAppStart() {}

    public void register(IUmengRegisterCallback callback) {
        // onSuccess runs at once on the calling thread here; Umeng answers later, from its own
        // thread.
        if (deviceToken == null) deviceToken = UUID.randomUUID().toString().replace("-", "");
        callback.onSuccess(deviceToken);
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }

    public void clickNotification(UMessage message) {
        clickHandler.launchApp(context, message);
    }
}
