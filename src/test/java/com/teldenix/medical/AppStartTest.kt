/*
 * Builds MainActivity under Robolectric and clicks its start button. It then plays the system's
 * part by delivering the queued command to XNetService, and checks that the service runs and the
 * two buttons have swapped.
 */
package com.teldenix.medical

import android.widget.Button
import android.widget.TextView
import com.teldenix.medical.xengineSDK.XNetService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import tun2socks.Tun2Socks

/** The app's start: README's start command runs this test and prints what came up. */
class AppStartTest : AppTest() {
    @Test
    fun startScreenStartsTheVpn() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Medical VPN 2.0.1", activity.findViewById<TextView>(R.id.sample_text).text.toString())

        // The click only queues a service intent; Vpn.deliver runs it on XNetService and returns
        // its action.
        activity.findViewById<Button>(R.id.start).performClick()
        assertEquals("cmdSTART", Vpn.deliver())

        assertTrue(XNetService.isRunning())
        assertFalse(activity.findViewById<Button>(R.id.start).isEnabled)
        assertTrue(activity.findViewById<Button>(R.id.stop).isEnabled)
        // The two addresses are the ones startVPN passed to Tun2Socks.start.
        println("XNetService running=${XNetService.isRunning()}, tun2socks given " +
                "SOCKS5 ${Tun2Socks.socksAddress} (TCP) and DNS ${Tun2Socks.dnsAddress} (UDP)")
    }
}
