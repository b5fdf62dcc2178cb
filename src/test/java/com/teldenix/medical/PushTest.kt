/*
 * Checks how push notification clicks reach the app. A click opens MainActivity, and its type and
 * content wait for MyFlutterActivity, which sends them to Dart once, after a delay, on
 * xindalink_channel. The vendor entry activity opens MyFlutterActivity only when no running task
 * has that activity as its base.
 */
package com.teldenix.medical

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.teldenix.medical.helper.MipushTestActivity
import com.teldenix.medical.helper.PushHelper
import com.umeng.message.PushAgent
import com.umeng.message.entity.UMessage
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun notificationClickReachesDartOnceWhenTheFlutterScreenStarts() {
        PushHelper.preInit(app)
        // preInit alone leaves adtoken empty.
        assertEquals("main process: no push before agree", "", PushHelper.adtoken)
        PushHelper.init(app)
        val push = PushAgent.getInstance(app)
        push.clickNotification(UMessage(mapOf("type" to "news", "content" to "41", "other" to "x")))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // The second click keeps the first click's type and replaces its content, so Dart later
        // gets news:42 and never 41.
        push.clickNotification(UMessage(mapOf("content" to "42")))

        val controller = Robolectric.buildActivity(MyFlutterActivity::class.java).setup()
        val flutter = controller.get().flutterView
        assertEquals(emptyList<Any>(), flutter.sent("xindalink_channel"))
        // Nothing is sent until the main looper runs its delayed tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("news:42"), flutter.sent("xindalink_channel"))

        controller.pause().stop().start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Restarting the screen does not send the click again; only onPause is added.
        assertEquals(listOf("news:42", "onPause"), flutter.sent("xindalink_channel"))
    }

    @Test
    fun vendorClickOpensTheFlutterScreenOnlyWhenNoTaskHasIt() {
        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        fun task(base: Class<*>) = ActivityManager.RunningTaskInfo().apply { baseActivity = ComponentName(app, base) }

        // With only MainActivity's task running, the entry activity starts MyFlutterActivity in a
        // new task and finishes.
        am.setTasks(listOf(task(MainActivity::class.java)))
        val opening = Robolectric.buildActivity(MipushTestActivity::class.java).create().get()
        val started = shadowOf(opening).nextStartedActivity
        assertEquals(MyFlutterActivity::class.java.name, started.component?.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(opening.isFinishing)

        am.setTasks(listOf(task(MainActivity::class.java), task(MyFlutterActivity::class.java)))
        val running = Robolectric.buildActivity(MipushTestActivity::class.java).create().get()
        // Once a task has MyFlutterActivity as its base, nothing is started, but the entry
        // activity still finishes.
        assertNull(shadowOf(running).nextStartedActivity)
        assertTrue(running.isFinishing)
    }
}
