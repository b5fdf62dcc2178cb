/*
 * Calls MyFlutterActivity's method channel com.xindalink.medical the way the Dart code would, and
 * checks what the activity does in reply. That covers the messages it sends back on its own
 * channels, analytics events, package queries and app launches. It also covers VPN commands,
 * intents for translation, sharing and PDFs, and the push token. Service commands only queue up
 * and are run one at a time through Vpn.deliver, so each test decides when the VPN sees them.
 */
package com.teldenix.medical

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import com.teldenix.medical.xengineSDK.XNetConf
import com.teldenix.medical.xengineSDK.XNetService
import com.umeng.analytics.MobclickAgent
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Dart side played through the Flutter stand-in's channels. */
class MyFlutterActivityTest : AppTest() {
    /**
     * setup runs create, start and resume, so the flutter view and its channels exist before any
     * call.
     */
    private val controller = Robolectric.buildActivity(MyFlutterActivity::class.java).setup()
    private val activity = controller.get()
    private val container = activity.findViewById<FrameLayout>(R.id.flutter_container)
    private val flutter = activity.flutterView
    private val app = shadowOf(RuntimeEnvironment.getApplication())
    private val pm = shadowOf(activity.packageManager)

    /**
     * Invokes a method as Dart would and returns the activity's result.
     */
    private fun call(method: String, argument: Any? = null) = flutter.invokeMethod("com.xindalink.medical", method, argument)

    @Test
    fun screenTellsDartOfPausesPagesAndBack() {
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals("success", call("pagestart", "home"))
        call("pageend", "home")
        controller.pause().resume()
        activity.onBackPressed()

        // sent lists, per channel, what the activity sent to Dart: one onPause for the pause and
        // one popRoute for the back press.
        assertEquals(listOf("onPause"), flutter.sent("xindalink_channel"))
        assertEquals(listOf("popRoute"), flutter.sent("flutter/navigation"))
        // The page calls, the pause and the resume each become one analytics event, in the order
        // they happened.
        assertEquals(listOf("pageStart:home", "pageEnd:home", "pause:MyFlutterActivity", "resume:MyFlutterActivity"), MobclickAgent.events)
    }

    @Test
    fun getappListsTheInstalledPackages() {
        pm.installPackage(PackageInfo().apply { packageName = "com.example.other" })
        // The result is a single string joined by |, and its first entry is start.
        val apps = (call("getapp") as String).split("|")
        assertEquals("start", apps[0])
        assertTrue(apps.containsAll(listOf(activity.packageName, "com.example.other")))
    }

    @Test
    fun existappAndStartappNeedALaunchableApp() {
        assertEquals("success", call("existapp", activity.packageName))
        assertEquals("error", call("existapp", "com.example.absent"))

        // Starting the app's own package launches its launch activity, MainActivity; an absent
        // package starts nothing and shows a toast instead.
        call("startapp", activity.packageName)
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component?.className)
        call("startapp", "com.example.absent")
        assertNull(app.nextStartedActivity)
        assertEquals("APP 没有安装", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun packageChangesRestartTheVpnOnceItHasStopped() {
        val pkg = activity.packageName
        assertEquals("success", call("addpakg", pkg))
        assertEquals("cmdSTART", Vpn.deliver())
        assertEquals("yes", call("getvpn"))

        // A second add of the same package keeps one entry and restarts the VPN: cmdSTOP is queued
        // first, and cmdSTART only once the stop has been delivered.
        call("addpakg", pkg)
        assertEquals(listOf(pkg), XNetConf.appPackages)
        val stop = app.nextStartedService
        assertNull("no start before stopped", app.peekNextStartedService())
        Vpn.deliver(stop)
        assertEquals("cmdSTART", Vpn.deliver())
        // The new interface is limited to that package.
        assertEquals(listOf(pkg), RecordingVpnBuilder.allowedApps)

        call("removepakg", pkg)
        assertEquals("cmdSTOP", Vpn.deliver())
        assertEquals("cmdSTART", Vpn.deliver())
        // With no packages left, the interface names no app and so covers every app.
        assertEquals(emptyList<String>(), RecordingVpnBuilder.allowedApps)

        call("stopvpn")
        assertEquals("cmdSTOP", Vpn.deliver())
        assertEquals("no", call("getvpn"))
    }

    @Test
    fun startvpnSetsTheTokenAndKeepsTheVpnUpOnStartUntilStopvpn() {
        assertEquals("success", call("startvpn", "user:token"))
        assertEquals("user:token", XNetConf.auth)
        Vpn.deliver()
        // A stop from the system's side, rather than through stopvpn, leaves the activity free to
        // start the VPN again on its next start.
        Vpn.stop()
        assertFalse(XNetService.isRunning())

        controller.pause().stop().start()
        assertEquals("cmdSTART", Vpn.deliver())
        assertTrue(XNetService.isRunning())

        call("stopvpn")
        assertEquals("cmdSTOP", Vpn.deliver())
        controller.pause().stop().start()
        // After stopvpn, restarting the activity queues no command.
        assertNull("the user's stop holds", app.nextStartedService)
    }

    /** Installs an app with an activity for [filter]. */
    private fun handle(filter: IntentFilter) {
        // The handling app is named after the action's last part, so ACTION_VIEW gives
        // com.example.view. CATEGORY_DEFAULT is added because implicit activity starts only match
        // filters that carry it.
        val activity = ComponentName("com.example.${filter.getAction(0).substringAfterLast('.').lowercase()}", "Main")
        pm.addActivityIfNotPresent(activity)
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        pm.addIntentFilterForActivity(activity, filter)
    }

    @Test
    fun translateOpensATranslatorElseTheMarket() {
        // With checkActivities on, starting an activity that no app handles throws, so each step
        // shows which intent could be resolved.
        app.checkActivities(true)
        handle(IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("market") })
        call("translate", "hello")
        // With no translator installed, translate falls back to a market link for a translator
        // app.
        assertEquals(Uri.parse("market://details?id=com.google.android.apps.translate"), app.nextStartedActivity.data)

        handle(IntentFilter(Intent.ACTION_TRANSLATE))
        assertEquals("success", call("translate", "hello"))
        val translate = app.nextStartedActivity
        assertEquals(Intent.ACTION_TRANSLATE, translate.action)
        assertEquals("hello", translate.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun shareAndReadpdfHandOutTheCopiedFile() {
        // share sends a chooser around a SEND intent and readpdf a chooser around a VIEW intent.
        // Both carry a content URI from the app's file provider, and its bytes must match the
        // file's.
        for ((name, action) in listOf("pic.png" to Intent.ACTION_SEND, "doc.pdf" to Intent.ACTION_VIEW)) {
            val file = File(activity.cacheDir, name).apply { writeText("bytes of $name") }
            call(if (action == Intent.ACTION_SEND) "share" else "readpdf", file.path)

            val chooser = app.nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val inner = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(action, inner.action)
            val uri = inner.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals("com.teldenix.medical.sharepic_provider", uri.authority)
            val bytes = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            assertArrayEquals(file.readBytes(), bytes)
        }
        // Only the PDF leaves a copy in the medicalshare folder of the external cache.
        assertEquals(listOf("doc.pdf"), File(activity.externalCacheDir, "medicalshare").list()!!.toList())
    }

    @Test
    fun agreeRegistersForPushAndGetdtokenGivesTheToken() {
        assertEquals("", call("getdtoken"))
        assertEquals("success", call("agree"))
        var token = ""
        // Registering again after agree reads back the token the push agent holds, and getdtoken
        // must return the same token.
        PushAgent.getInstance(activity).register(object : IUmengRegisterCallback {
            override fun onSuccess(deviceToken: String) { token = deviceToken }
            override fun onFailure(code: String, description: String) {}
        })
        assertTrue(token.isNotEmpty())
        assertEquals(token, call("getdtoken"))
    }
}
