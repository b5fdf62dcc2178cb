package com.teldenix.medical

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import com.teldenix.medical.xengineSDK.XNetConf
import com.teldenix.medical.xengineSDK.XNetService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import tun2socks.Tun2Socks

class XNetServiceTest : AppTest() {
    /**
     * JUnit makes a new test instance per test, so each test gets a freshly set-up activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun button(id: Int) = activity.findViewById<Button>(id)

    @Test
    fun stopEndsTheVpn() {
        button(R.id.start).performClick()
        // Delivering the start first means the later call returns the stop command.
        Vpn.deliver()
        button(R.id.stop).performClick()
        assertEquals("cmdSTOP", Vpn.deliver())

        assertFalse(XNetService.isRunning())
        assertNull(Tun2Socks.socksAddress)
        assertTrue(button(R.id.start).isEnabled)
        assertFalse(button(R.id.stop).isEnabled)
        assertTrue(activity.findViewById<CheckBox>(R.id.checkBoxAllSites).isEnabled)
    }

    @Test
    fun startWithoutConsentAsksForItFirst() {
        val consent = Intent("android.net.vpn.CONSENT")
        // A non-null prepare result means consent is not yet given, so starting must first open
        // this intent.
        ShadowVpnService.setPrepareResult(consent)
        button(R.id.start).performClick()

        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(consent, asked.intent)
        // Nothing may reach the service before the user has answered.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService())

        // RESULT_OK stands for the user granting consent, which lets the start go through.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        assertEquals("cmdSTART", Vpn.deliver())
        assertTrue(XNetService.isRunning())
        assertFalse(activity.findViewById<CheckBox>(R.id.checkBoxGlobalIP).isEnabled)
    }

    @Test
    fun checkBoxesWriteTheSettings() {
        activity.findViewById<CheckBox>(R.id.checkBoxAllSites).performClick()
        activity.findViewById<CheckBox>(R.id.checkBoxGlobalIP).performClick()
        assertTrue(XNetConf.proxyAllSites)
        assertTrue(XNetConf.proxyGlobalIP)
        // A second click clears the setting again.
        activity.findViewById<CheckBox>(R.id.checkBoxGlobalIP).performClick()
        assertFalse(XNetConf.proxyGlobalIP)
    }

    @Test
    fun jumpOpensTheFlutterScreen() {
        button(R.id.jump).performClick()
        assertEquals(MyFlutterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun globalIpAndAppPackagesReachTheInterface() {
        Vpn.start()
        assertEquals(listOf("198.18.0.0/16"), RecordingVpnBuilder.routes)
        assertEquals(emptyList<String>(), RecordingVpnBuilder.allowedApps)
        // Stopping first lets the next start build a new interface from the changed settings.
        Vpn.stop()

        XNetConf.proxyGlobalIP = true
        XNetConf.appPackages.add(activity.packageName)
        Vpn.start()
        assertEquals(listOf("198.18.0.0/16", "0.0.0.0/0"), RecordingVpnBuilder.routes)
        assertEquals(listOf(activity.packageName), RecordingVpnBuilder.allowedApps)
    }
}
