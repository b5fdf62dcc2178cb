/*
 * Runs the VPN as an Android VpnService driven by intent commands. cmdSTART goes foreground,
 * establishes the interface, starts a DNSServer and a SocketServer on a two-thread pool, and hands
 * the interface and both loopback ports to tun2socks; cmdSTOP closes all of these and stops the
 * service. The running flag and the Application are kept in the companion, so they outlive any one
 * service instance. init must run before the first command, because the notification and the
 * broadcasts use the stored Application.
 */
package com.teldenix.medical.xengineSDK

import android.app.Application
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.teldenix.medical.R
import com.teldenix.medical.xengineSDK.localDNS.DNSServer
import com.teldenix.medical.xengineSDK.localDNS.IPPool
import java.net.InetAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import tun2socks.Tun2Socks

/**
 * The VPN: routes the IPPool range (and all IPv4 with XNetConf.proxyGlobalIP) into its interface,
 * where tun2socks hands TCP connections to SocketServer and DNS queries to DNSServer.
 * Commands come as the intent actions "cmdSTART" and "cmdSTOP"; every change of state is sent as
 * a local broadcast on BROADCAST_VPN_STATE with the boolean extra "started" or "stopped".
 */
class XNetService : VpnService() {
    companion object {
        const val BROADCAST_VPN_STATE = "com.teldenix.medical.VPN_STATE"
        private val TAG = XNetService::class.java.simpleName
        private const val CHANNEL_ID = "xnet"
        private const val NOTIFICATION_ID = 1
        private const val MTU = 1500

        // In the pool range but below the addresses IPPool hands out.
        private const val VPN_ADDRESS = "198.18.0.1"
        /**
         * Given to the interface as its DNS server; it lies in the routed pool range, so queries
         * sent to it enter the VPN.
         */
        private const val VPN_DNS = "198.18.0.2"

        /**
         * Volatile because startVPN and stopVPN write it on the service's thread, while isRunning
         * may be read from other threads.
         */
        @Volatile
        private var running = false
        private lateinit var app: Application

        fun isRunning() = running

        fun init(app: Application) {
            this.app = app
            NotificationManagerCompat.from(app).createNotificationChannel(
                NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                    .setName(app.getString(R.string.app_name)).build()
            )
        }
    }

    private var vpnInterface: ParcelFileDescriptor? = null
    private var dnsServer: DNSServer? = null
    private var socketServer: SocketServer? = null
    private var executor: ExecutorService? = null

    /**
     * A null intent or any other action does nothing. START_NOT_STICKY keeps the system from
     * recreating the service without a command after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "cmdSTART" -> {
                startForeground(NOTIFICATION_ID, NotificationCompat.Builder(app, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(app.getString(R.string.app_name))
                    .build())
                startVPN()
            }
            "cmdSTOP" -> stopVPN()
        }
        return START_NOT_STICKY
    }

    private fun startVPN() {
        // A repeated cmdSTART while running is ignored, so the servers and tun2socks are not
        // started twice; startForeground has still been called.
        if (running) return
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(MTU)
            .addAddress(InetAddress.getByName(VPN_ADDRESS), 32)
            .addRoute(InetAddress.getByName(IPPool.NETWORK), IPPool.PREFIX)
            .addDnsServer(InetAddress.getByName(VPN_DNS))
        if (XNetConf.proxyGlobalIP) builder.addRoute(InetAddress.getByName("0.0.0.0"), 0)
        // With appPackages empty no app is added, and the VPN then applies to every app.
        for (pkg in XNetConf.appPackages) builder.addAllowedApplication(pkg)
        // establish returns null, for instance when the app has no VPN consent; startup goes on
        // anyway and tun2socks is handed the null.
        vpnInterface = builder.establish()
        if (vpnInterface == null) Log.w(TAG, "no VPN interface")

        val dns = DNSServer(this)
        val socks = SocketServer(this)
        dnsServer = dns
        socketServer = socks
        executor = Executors.newFixedThreadPool(2).apply {
            submit(dns)
            submit(socks)
        }
        // Both ports are read right after submit, before either server's run need have started.
        Tun2Socks.start(vpnInterface, "127.0.0.1:${socks.serverPort}", "127.0.0.1:${dns.serverPort}")
        running = true
        sendState("started")
    }

    /**
     * There is no running check here: a cmdSTOP while stopped still broadcasts stopped and ends
     * the service. tun2socks is stopped first, so it hands no new connections to the servers being
     * closed.
     */
    private fun stopVPN() {
        Tun2Socks.stop()
        dnsServer?.close()
        socketServer?.close()
        executor?.let { executorShutDown(it, TAG) }
        vpnInterface?.close()
        dnsServer = null
        socketServer = null
        executor = null
        vpnInterface = null
        running = false
        sendState("stopped")
        stopForeground(true)
        stopSelf()
    }

    /**
     * The state travels as the extra's key with the value true, so a receiver tests for the key
     * started or stopped.
     */
    private fun sendState(extra: String) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(BROADCAST_VPN_STATE).putExtra(extra, true))
    }
}
