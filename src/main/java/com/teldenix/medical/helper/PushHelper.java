/*
 * Sets up Umeng push and keeps the results of push callbacks in static fields that other code can
 * read. preInit always runs UMConfigure.preInit, and it calls init at once only outside the main
 * process. In the main process, init must be called separately. init registers the device, which
 * writes adtoken on success. It also installs a click handler that copies the "type" and "content"
 * extras into pushtype and pushcontent before the app is launched.
 */
package com.teldenix.medical.helper;

import android.app.Application;
import android.content.Context;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.utils.UMUtils;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.Map;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.oppo.OppoRegister;
import org.android.agoo.vivo.VivoRegister;

public class PushHelper {
    private static final String TAG = PushHelper.class.getSimpleName();
    /**
     * These stay empty strings until the matching callback fires, and they keep their last value
     * between pushes.
     */
    public static String adtoken = "";
    public static String pushtype = "";
    public static String pushcontent = "";

    /**
     * 友盟预初始化
     */
    public static void preInit(Context context) {
        //初始化组件化基础库
        UMConfigure.preInit(context, "YOUR_UMENG_APPKEY",
                "appstore");

        // 非主进程直接完成初始化
        if (!UMUtils.isMainProgress(context)) {
            // In the main process, preInit does not reach this call, so a caller must invoke init
            // itself.
            init(context);
        }
    }

    /**
     * 友盟初始化
     */
    public static void init(Context context) {
        //初始化组件化基础库
        UMConfigure.init(context, "YOUR_UMENG_APPKEY",
                "appstore", UMConfigure.DEVICE_TYPE_PHONE,
                "YOUR_UMENG_MESSAGE_SECRET");

        // 获取消息推送代理示例
        PushAgent mPushAgent = PushAgent.getInstance(context);
        //注册推送服务，每次调用register方法都会回调该接口
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                //注册成功会返回device token
                adtoken = deviceToken;
            }
            // On failure, adtoken keeps its previous value, which may still be empty.
            @Override
            public void onFailure(String s, String s1) {

            }
        });

        // Vendor channels are registered only from the main process.
        if (UMUtils.isMainProgress(context)) {
            // 接入华为、OPPO、vivo渠道
            registerDeviceChannel(context);
        }

        //通知栏消息点击处理：记录推送的type和content
        UmengNotificationClickHandler mDefaultClickHandler =  new UmengNotificationClickHandler() {
            @Override
            public void launchApp(Context context, UMessage msg) {
                // Extras other than "type" and "content" are ignored. If a message lacks one of
                // them, the value from an earlier click stays in place.
                for (Map.Entry<String, String> entry : msg.extra.entrySet()) {
                    String k = entry.getKey();
                    String v = entry.getValue();
                    if ("type".equals(k)) {
                        pushtype = v.toString();
                    }
                    if("content".equals(k)) {
                        pushcontent = v.toString();
                    }
                }
                // The base launchApp runs after the fields are set, so the launched app can
                // already read them.
                super.launchApp(context, msg);
            }
        };
        mPushAgent.setNotificationClickHandler(mDefaultClickHandler);
    }

    /**
     * 接入华为、OPPO、vivo渠道
     */
    private static void registerDeviceChannel(Context context) {
        // The Huawei register call needs an Application, so the application context is cast to
        // Application.
        HuaWeiRegister.register((Application) context.getApplicationContext());
        OppoRegister.register(context, "YOUR_OPPO_APPKEY", "YOUR_OPPO_APPSECRET");
        VivoRegister.register(context);
    }
}
