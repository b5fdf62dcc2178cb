package com.teldenix.medical

import android.content.Intent
import android.net.RouteInfo
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.widget.FrameLayout
import com.teldenix.medical.helper.PushHelper
import com.teldenix.medical.xengineSDK.XNetConf
import com.teldenix.medical.xengineSDK.XNetService
import com.umeng.analytics.MobclickAgent
import io.flutter.view.FlutterView
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import tun2socks.Tun2Socks

/** Stands in for the device where Robolectric's VpnService lacks it: protecting a UDP socket. */
@Implements(VpnService::class)
class DeviceVpnService : ShadowVpnService() {
    /**
     * Reports success without doing anything.
     */
    @Implementation
    fun protect(socket: DatagramSocket) = true
}

/**
 * Keeps the routes and allowed apps of the last VPN interface asked for and establishes none; the
 * device's check that an allowed app is installed goes to Robolectric's package manager.
 */
@Implements(VpnService.Builder::class)
class RecordingVpnBuilder {
    @RealObject
    lateinit var builder: VpnService.Builder

    /**
     * Throws for a package the package manager doesn't know, as addAllowedApplication does on a
     * device.
     */
    @Implementation
    protected fun verifyApp(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    /**
     * Returns null, so XNetService runs without an interface; routes and allowed apps are read
     * from the builder's private fields, whose names follow the platform's.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor? {
        routes = ReflectionHelpers.getField<List<RouteInfo>>(builder, "mRoutes").map { it.destination.toString() }
        allowedApps = ReflectionHelpers.getField<List<String>?>(ReflectionHelpers.getField(builder, "mConfig"), "allowedApplications").orEmpty()
        return null
    }

    companion object {
        var routes = listOf<String>()
        var allowedApps = listOf<String>()
    }
}

/** The system's side of XNetService: one instance gets the commands the app sends. */
object Vpn {
    /**
     * The one service instance kept between commands; null when none is running.
     */
    private var controller: ServiceController<XNetService>? = null

    /** Delivers [intent] (by default the next one the app sent) to the service; returns its action. */
    fun deliver(intent: Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService): String? {
        // The app reuses one Intent for every command, so its action is read before the next one.
        val action = intent?.action ?: return null
        // Built on the first command and reused after that; cmdSTOP destroys it, as stopSelf
        // would, so the next command builds a fresh one.
        val service = controller ?: Robolectric.buildService(XNetService::class.java, intent).create()
        service.withIntent(intent).startCommand(0, 1)
        controller = service
        if (action == "cmdSTOP") {
            service.destroy()
            controller = null
        }
        // Runs what the command posted to the main thread, such as the state broadcast.
        shadowOf(Looper.getMainLooper()).idle()
        return action
    }

    fun start() = deliver(Intent(RuntimeEnvironment.getApplication(), XNetService::class.java).setAction("cmdSTART"))

    fun stop() = deliver(Intent(RuntimeEnvironment.getApplication(), XNetService::class.java).setAction("cmdSTOP"))
}

/**
 * The first child of flutter_container.
 */
val MyFlutterActivity.flutterView
    get() = findViewById<FrameLayout>(R.id.flutter_container).getChildAt(0) as FlutterView

/** Every test starts from the app's settings pointed at this machine, with VPN consent given. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun resetState() {
        XNetConf.proxyAllSites = false
        XNetConf.proxyGlobalIP = false
        XNetConf.appPackages.clear()
        // Nothing in the tests listens here; tests that need a proxy set a TestProxy's uri.
        XNetConf.uri = URI("http://127.0.0.1:9")
        XNetConf.upstreamDNS = "127.0.0.1"
        // A null result from prepare means VPN consent is already given.
        ShadowVpnService.setPrepareResult(null)
        PushHelper.adtoken = ""
        PushHelper.pushtype = ""
        PushHelper.pushcontent = ""
        MobclickAgent.events.clear()
    }

    @After
    fun stopVpn() {
        // running is static and outlives the service, so without this the next test would find the
        // VPN running.
        if (XNetService.isRunning()) Vpn.stop()
    }
}

/**
 * Reads one byte at a time so nothing past the blank line is taken from the tunnel; on end of
 * stream it returns what was read so far.
 */
fun readHead(input: InputStream): String {
    val head = ByteArrayOutputStream()
    while (!head.toString().endsWith("\r\n\r\n")) head.write(input.read().takeIf { it >= 0 } ?: break)
    return head.toString()
}

/**
 * An HTTP CONNECT proxy on loopback, plain or over TLS with the test certificate: it records each
 * request head, answers [status], and on 200 echoes the tunnel's bytes.
 */
class TestProxy(tls: Boolean, private val status: String = "200 Connection established") : AutoCloseable {
    /**
     * Port 0 takes a free port.
     */
    private val server =
        if (tls) tlsContext.serverSocketFactory.createServerSocket(0, 50, InetAddress.getLoopbackAddress())
        else ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val requests = LinkedBlockingQueue<String>()
    val uri = URI("${if (tls) "https" else "http"}://127.0.0.1:${server.localPort}")

    init {
        // Made the process default so that EchoThreadSSL's SSLContext.getDefault trusts the test
        // certificate; it stays set after close.
        if (tls) SSLContext.setDefault(tlsContext)
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { socket.use { serve(it) } } }
            }
        }
    }

    private fun serve(socket: Socket) {
        // A connection closed before sending any byte is dropped without being recorded.
        requests.add(readHead(socket.getInputStream()).ifEmpty { return })
        socket.getOutputStream().write("HTTP/1.1 $status\r\n\r\n".toByteArray())
        // Echoes until the client closes.
        if (status.startsWith("200")) socket.getInputStream().copyTo(socket.getOutputStream())
    }

    override fun close() = server.close()

    companion object {
        val tlsContext: SSLContext by lazy {
            val store = KeyStore.getInstance("PKCS12")
            TestProxy::class.java.getResourceAsStream("/proxy.p12").use { store.load(it, "changeit".toCharArray()) }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "changeit".toCharArray()) }
            // The same store serves as both key store and trust store, so the client trusts the
            // server's certificate.
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
            SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
        }
    }
}

/** A TCP connection to the SOCKS5 server address that tun2socks was given. */
fun socksSocket(): Socket {
    val (host, port) = Tun2Socks.socksAddress.split(":")
    // The timeout turns a missing reply into a failed read instead of a hang.
    return Socket(host, port.toInt()).apply { soTimeout = 5000 }
}

/**
 * Opens a connection to the running VPN's SOCKS5 server as tun2socks does for an app's TCP
 * connection, and sends [request] after the no-auth handshake; returns the socket and the reply.
 */
fun socksConnect(request: ByteArray): Pair<Socket, ByteArray> {
    val socket = socksSocket()
    // Greeting: version 5, one method, no-auth; the server must choose no-auth.
    socket.getOutputStream().write(byteArrayOf(5, 1, 0))
    check(socket.getInputStream().readNBytes(2).contentEquals(byteArrayOf(5, 0)))
    socket.getOutputStream().write(request)
    // An IPv4 reply is 10 bytes; fewer come back if the server closes first.
    return socket to socket.getInputStream().readNBytes(10)
}

/** A SOCKS5 CONNECT to the IPv4 address [ip] and [port]. */
fun connectRequest(ip: ByteArray, port: Int) = byteArrayOf(5, 1, 0, 1) + ip + byteArrayOf((port shr 8).toByte(), port.toByte())

/** A DNS query for [host] of [type] (A by default), with the id 0x1234 and recursion desired. */
fun dnsQuery(host: String, type: Byte = 1): ByteArray =
    byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) +
        host.split(".").flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } +
        byteArrayOf(0, 0, type, 0, 1)

/** Sends [query] to the DNS server address that tun2socks was given, as tun2socks would; returns the reply. */
fun dnsAsk(query: ByteArray): ByteArray = DatagramSocket().use {
    val (host, port) = Tun2Socks.dnsAddress.split(":")
    it.soTimeout = 5000
    it.send(DatagramPacket(query, query.size, InetAddress.getByName(host), port.toInt()))
    // 512 bytes is the UDP DNS limit; a longer reply is cut off.
    val reply = DatagramPacket(ByteArray(512), 512)
    it.receive(reply)
    reply.data.copyOf(reply.length)
}
