/*
 * Hosts a Flutter view and acts as the native side of its platform channels, turning Dart method
 * calls into per-app VPN control, app listing and launching, translation, file sharing and
 * analytics calls. onCreate builds the view, keeps it hidden until the first frame draws, and
 * installs one handler on the MethodChannel plus a BasicMessageChannel that pushes strings back to
 * Dart. VPN changes first update XNetConf (auth token and package list) and then start or restart
 * XNetService. A restart is split in two: stopVPN is sent and reStartFlag set, and
 * vpnStateReceiver calls startVPN once the service broadcasts that it stopped. startVPN asks the
 * system for VPN consent, and onActivityResult starts the service only on RESULT_OK.
 */
package com.teldenix.medical

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.teldenix.medical.helper.PushHelper
import com.teldenix.medical.xengineSDK.XNetConf
import com.teldenix.medical.xengineSDK.XNetService
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.PushAgent

import io.flutter.facade.Flutter
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StringCodec
import io.flutter.view.FlutterView

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class MyFlutterActivity : AppCompatActivity() {


    /**
     * Kept so onBackPressed can pop Flutter routes and onStart and onPause can reach the Dart
     * side.
     */
    private lateinit var flView: FlutterView
    /**
     * Stays null until onCreate; carries "onPause" and pending push strings of the form
     * "type:content" to Dart.
     */
    private var messageChannel: BasicMessageChannel<String>? = null
    /**
     * Set when a VPN change arrives while the service is running; the receiver consumes it on the
     * "stopped" broadcast, restarts once and clears it so later stops do not restart again.
     */
    private var reStartFlag= false

    /**
     * One Intent reused for every command; setAction overwrites its action, so it carries
     * whichever of "cmdSTART" or "cmdSTOP" was set last.
     */
    private lateinit var serviceIntent :Intent

    companion object {
        private val TAG = MyFlutterActivity::class.java.simpleName
        /**
         * Passed to startActivityForResult for the consent screen and matched in onActivityResult;
         * startVPN also passes it directly when no consent is needed.
         */
        private var VPN_REQUEST_CODE  = 0x0F
    }

    /**
     * Set true when the service is started from onActivityResult and cleared by either state
     * broadcast.
     */
    private var waitingForVPNStart: Boolean = false

    // BroadcastReceivers
    private val vpnStateReceiver  = object  : BroadcastReceiver() {
        // Only BROADCAST_VPN_STATE intents are handled; "started" is tested first, so an intent
        // carrying both extras counts as started and never triggers a restart.
        override fun onReceive(context: Context, intent: Intent) {
            if (XNetService.BROADCAST_VPN_STATE == intent.action) {
                if (intent.getBooleanExtra("started", false)) {
                    waitingForVPNStart = false
                } else if (intent.getBooleanExtra("stopped", false)) {
                    waitingForVPNStart = false
                    if(reStartFlag) {
                        reStartFlag= false
                        // Restarting only after the old service confirms it stopped lets the new
                        // start pick up the changed XNetConf values.
                        startVPN()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_flutter)
        steepStatusBar()
        this.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Create the Flutterview from flutter with AndroidView
        val layout: FrameLayout = findViewById(R.id.flutter_container)


         // Hidden until onFirstFrame fires, so an empty Flutter surface is never shown.
         layout.visibility =  View.INVISIBLE

        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )



        val firstFrameListener = object : FlutterView.FirstFrameListener{ override fun onFirstFrame() {
            layout.visibility = View.VISIBLE
        }   }


        // "route1" is the initial route handed to the Dart side.
        val flutterView = Flutter.createView(this@MyFlutterActivity, lifecycle, "route1")
        PushAgent.getInstance(this).onAppStart()

        flView = flutterView
        flutterView.addFirstFrameListener(firstFrameListener)
        layout.addView(flutterView, layoutParams)


        // Add MethodChannel.Call Handler
        val channel = MethodChannel(flutterView, "com.xindalink.medical")

        // Channel name and the String codec must match what the Dart side uses to listen.
        messageChannel = BasicMessageChannel(flutterView,"xindalink_channel", StringCodec.INSTANCE);

        // Every branch answers through result.success, including unknown methods, which get
        // "success". Arguments are read with toString, so a missing argument arrives as the text
        // "null".
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                 "translate" -> {
                     val text = call.arguments.toString()
                     translate(text)
                     result.success("success")
                }

                "addpakg" -> {
                    val pakage = call.arguments.toString()

                    // Removing first means a package sent twice still ends up with a single entry.
                    XNetConf.appPackages.remove(pakage)
                    XNetConf.appPackages.add(pakage)

                    // A running VPN is stopped and flagged for restart; a stopped one is started,
                    // so adding a package also turns the VPN on.
                    if (XNetService.isRunning()) {
                        stopVPN()
                        reStartFlag= true
                    }else{
                        startVPN()
                    }
                    result.success("success")
                }
                "removepakg" -> {
                    val pakage = call.arguments.toString()
                    XNetConf.appPackages.remove(pakage)

                    if (XNetService.isRunning()) {
                        stopVPN()
                        reStartFlag= true
                    }else{
                        startVPN()
                    }
                    result.success("success")
                }
                "startapp" -> {
                    val pakage = call.arguments.toString()
                     launchApp(pakage)
                    result.success("success")
                }
                "getapp" -> {
                    val pakagelist = getAllApp()
                    result.success(pakagelist)
                }
                "startvpn" -> {
                    val token = call.arguments.toString()
                    // The token is stored in XNetConf.auth before startVPN runs, whichever path is
                    // taken.
                    XNetConf.auth = token
                    // Records that the Dart side asked for the VPN, so onStart starts it again
                    // whenever the activity returns and the service is not running, until "stopvpn".
                    constartvpn = true
                    if (XNetService.isRunning()) {
                        stopVPN()
                        reStartFlag= true
                    }else{
                        startVPN()
                    }
                    result.success("success")
                }
                "stopvpn" -> {
                    constartvpn = false
                    if (XNetService.isRunning()) {
                        stopVPN()
                    }
                    result.success("success")
                }
                "existapp"-> {
                    val pakage = call.arguments.toString()
                    if( existApp(pakage))  result.success("success")
                        else result.success("error")
                 }
                "getvpn"-> {
                    if (XNetService.isRunning()) {
                        result.success("yes")
                    }else{
                        result.success("no")
                    }

                }
                "share" -> {
                    val img = call.arguments.toString()
                    sharepic(img)
                    result.success("success")
                }

                "agree" -> {
                    // Analytics and push setup run only when Dart sends "agree"; manual page mode
                    // means page tracking comes only from the "pagestart" and "pageend" calls
                    // below.
                    UMConfigure.init(this,"YOUR_UMENG_APPKEY", "Android", UMConfigure.DEVICE_TYPE_PHONE, "")
                    UMConfigure.setLogEnabled(false);
                    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL)
                    PushHelper.init(applicationContext)
                    Log.e("abc","agree")
                    result.success("success")
                }
                "pagestart"-> {
                    val page = call.arguments.toString()
                    MobclickAgent.onPageStart(page)
                    result.success("success")
                }
                "pageend"-> {
                    val page = call.arguments.toString()
                    MobclickAgent.onPageEnd(page)
                    result.success("success")
                }
                "readpdf"-> {
                    val url = call.arguments.toString()
                    readpdf(url)
                    result.success("success")
                }
                "getdtoken"-> {
                    val adtoken = PushHelper.adtoken
                    Log.e("abc","adtoken:" + adtoken)
                    result.success(adtoken)
                }

                else ->result.success("success")
            }
        }

        serviceIntent = Intent(this, XNetService::class.java)

        // Init BroadcastReceivers
        LocalBroadcastManager.getInstance(this).registerReceiver(vpnStateReceiver, IntentFilter(XNetService.BROADCAST_VPN_STATE))
    }


    private fun jumpmarket(pakage: String){
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("market://details?id=" + pakage)
        startActivity(intent)
    }

    /**
     * Targets one fixed activity by ComponentName with the text as read-only process text; any
     * exception, such as that app being absent, sends the user to the store listing of the
     * translate package instead.
     */
    private fun translate_ms(text: String)
    {


        try {
            val intent = Intent(Intent.ACTION_PROCESS_TEXT)
            intent.putExtra(Intent.EXTRA_TEXT,text)
            intent.putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY,text)
            intent.component = ComponentName("com.microsoft.translator","com.microsoft.translator.activity.translate.InAppTranslationActivity")
            startActivity(intent)
        }catch (e:Exception)
        {
            jumpmarket("com.google.android.apps.translate")
        }
    }

    /**
     * Fires the generic translate action with the text in EXTRA_TEXT and in "key_text_input"; if
     * starting it throws, the user is sent to the translate package's store listing.
     */
    private fun translate(text: String)
    {


        try {

            val intent = Intent(Intent.ACTION_TRANSLATE)
            intent.putExtra(Intent.EXTRA_TEXT,text)
            intent.putExtra("key_text_input",text)
            startActivity(intent)
        }catch (e:Exception)
        {
            jumpmarket("com.google.android.apps.translate")
        }
    }

    /**
     * Returns "start" followed by every installed package name, joined by "|": two packages a and
     * b give "start|a|b", and an empty list gives just "start".
     */
    private fun getAllApp() : String {
        var pm: PackageManager = applicationContext.packageManager

        var packages:List<PackageInfo> = pm.getInstalledPackages(0)

        var list = mutableListOf<String>("start")

        if(packages.size >0)
        {
            for (pakage in packages)
            {
                list.add(pakage.packageName)
            }
        }

        return list.joinToString("|")
    }

    /**
     * True only when the package has a launch intent, so installed packages without a launcher
     * activity report as absent; adding the category does not change the result.
     */
    private fun existApp(pakageName: String): Boolean {
        var intent = applicationContext.packageManager.getLaunchIntentForPackage(pakageName)
        if (intent != null) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
        }
        return intent != null
    }

    /**
     * Starts the app's launch activity from the application context; with no launch intent, a
     * short toast centred on screen is shown instead.
     */
    private fun launchApp(pakageName: String) {
        var intent = applicationContext.packageManager.getLaunchIntentForPackage(pakageName)
        if (intent != null) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
        }

        if (intent != null) {
            applicationContext.startActivity(intent)
        } else {

            val toast= Toast.makeText(this, "APP 没有安装", Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
    }

    private var constartvpn: Boolean = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // This is the only place the service is started; a cancelled consent screen leaves the VPN
        // off even when a restart was pending.
        if (requestCode == VPN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            waitingForVPNStart = true
            // From API 26 the service is started with startForegroundService, which obliges it to
            // call startForeground soon after starting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                startForegroundService(serviceIntent.setAction("cmdSTART"))
            }
            else{
                startService(serviceIntent.setAction("cmdSTART"))
            }
        }
    }

    override fun onDestroy() {
        // The receiver is removed before teardown, then a running VPN is stopped so it does not
        // outlive this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(vpnStateReceiver)
        super.onDestroy()
        if (XNetService.isRunning()) stopVPN()
    }

    private fun startVPN() {
        // prepare returns null when consent was already granted; the result callback is then
        // called directly with RESULT_OK so both cases share one start path.
        val vpnIntent: Intent? = VpnService.prepare(this)
        if (vpnIntent != null)
            startActivityForResult(vpnIntent, VPN_REQUEST_CODE)
        else onActivityResult(VPN_REQUEST_CODE, RESULT_OK, null)
    }

    private fun stopVPN() {
        // Stopping is a command to the service; completion is reported later through the state
        // broadcast, not here.
        startService(serviceIntent.setAction("cmdSTOP"))
    }

    override fun onBackPressed() {
        // Back presses go to Flutter's popRoute rather than finishing the activity.
        if (flView != null) {
            flView.popRoute()
        } else {
            super.onBackPressed()
        }
    }

    //umeng 友盟
    override fun onResume() {
        super.onResume()

        MobclickAgent.onResume(this)
        Log.e("abc","onResume")
    }

    override fun onPause() {
        if (flView != null && messageChannel != null) {
            // Dart is told about the pause before the activity itself pauses.
            messageChannel?.send("onPause")
         }
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onStop() {
        super.onStop()

    }

    override fun onStart() {

        // Only restarts when the Dart side has asked for the VPN through "startvpn" and has not
        // stopped it since through "stopvpn".
        if (!XNetService.isRunning() && constartvpn)
        {
            startVPN()
        }

        if (flView != null) {
            // Pending push data lives in PushHelper; it is sent one second later as
            // "type:content", for example "news:42", then cleared so the same push is not resent
            // on the next onStart.
            val type = PushHelper.pushtype
            val content = PushHelper.pushcontent

            // Nothing is sent when the push type is empty or null.
            if (type != "" && type !=null  ) {
                val handler = Handler()
                handler.postDelayed({

                    messageChannel?.send(type +":" +content  )

                    PushHelper.pushtype = ""
                    PushHelper.pushcontent = ""

                }, 1000) // value in milliseconds

            }
        }
        super.onStart()
    }


    /**
     * Models containing "HUAWEI" get a translucent status bar on any version; from Lollipop the
     * content is laid out behind a transparent status bar, and on KitKat both status and
     * navigation bars become translucent.
     */
    fun  steepStatusBar() {
        if (Build.MODEL != null && Build.MODEL.contains("HUAWEI")) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.TRANSPARENT
            } else {
                val attributes = window.attributes
                attributes.flags = attributes.flags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                attributes.flags = attributes.flags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                window.attributes = attributes
            }
        }
    }

    /**
     * Clears the share folder, copies the PDF into it and offers it to any viewer through a
     * content URI whose authority is the package name plus ".sharepic_provider".
     */
    private fun readpdf(url:String){

        Log.e("abc","sharepic" + url)
        clearExternalShareFolder()

        Log.e("abc","clearExternalShareFolder")
        val shareIntent = Intent(Intent.ACTION_VIEW)

        val file :File = copyToExternalShareFolder(File(url))
        val uri: Uri = FileProvider.getUriForFile(this,packageName + ".sharepic_provider",file)

        Log.e("abc","uri" + uri.toString())

        shareIntent.setDataAndType(uri, "application/pdf");
        // setFlags replaces all flags, so it must come before addFlags, otherwise the read grant
        // below would be wiped.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(shareIntent,"打开"))

        Log.e("abc","startActivity")

    }

    private fun sharepic(url:String){

        Log.e("abc","sharepic" + url)
        clearExternalShareFolder()

        Log.e("abc","clearExternalShareFolder")
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "image/*"

        var file :File = copyToExternalShareFolder(File(url))
        var uri: Uri = FileProvider.getUriForFile(this,packageName + ".sharepic_provider",file)

        Log.e("abc","uri" + uri.toString())
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(shareIntent,"分享"))

        Log.e("abc","startActivity")

    }

   /**
    * Deletes each direct child and then the folder, so only the file from the latest share or view
    * is kept in the cache.
    */
   private fun clearExternalShareFolder() {
        val xFolder = getExternalShareFolder()
        if (xFolder.exists()) {
            val xSubList = xFolder.listFiles()
            for (xFile in xSubList) {
                xFile.delete()
            }
            xFolder.delete()
        }
    }

   private fun getExternalShareFolder(): File {
        // Lives under the external cache directory, in "medicalshare".
        return File(externalCacheDir, "medicalshare")
    }

   /**
    * Copies in 1024-byte chunks until read returns 0 or -1; a 2500-byte file takes reads of 1024,
    * 1024 and 452. Both streams are closed by use, even when a read or write throws.
    */
   private fun copy(src:File, dst:File) {
       FileInputStream(src).use { inputStream ->
           FileOutputStream(dst).use { outputStream ->
               val buf = ByteArray(1024)
               var len: Int
               while (inputStream.read(buf).also { len = it } > 0) {
                   outputStream.write(buf, 0, len)
               }
           }
       }
    }

    /**
     * Keeps the source file name, overwriting a copy of the same name, and recreates the folder
     * removed by clearExternalShareFolder.
     */
    private fun copyToExternalShareFolder(file: File): File {
        val xFolder: File = getExternalShareFolder()
        if (!xFolder.exists()) {
            xFolder.mkdirs()
        }
        val xFile = File(xFolder, file.name)
        copy(file, xFile)
        return xFile
    }

}
