/*
 * Sets up app-wide services once per process when the Application is created: the VPN service, the
 * analytics SDK in pre-init mode with debug logging off and manual page tracking, then push
 * pre-initialization.
 */
package com.teldenix.medical

import android.app.Application
import com.teldenix.medical.helper.PushHelper
import com.teldenix.medical.xengineSDK.XNetService
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

class App : Application(){
    override fun onCreate() {
        super.onCreate()
        XNetService.init(this)
        UMConfigure.preInit(this,"YOUR_UMENG_APP_KEY","Android")

        // 使用onResume pagestart的模式
        UMConfigure.setLogEnabled(false)//是否打印umeng sdk debug 日志
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL)

        PushHelper.preInit(this)
    }
}
