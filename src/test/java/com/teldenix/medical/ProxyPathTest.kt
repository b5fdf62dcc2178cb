/*
 * Follows one app connection from tun2socks to the proxy. A SOCKS5 CONNECT to a pool address
 * leaves as an HTTP CONNECT naming the host, with the credentials from XNetConf.auth, over plain
 * TCP or over TLS. The bytes sent through it come back echoed. Requests that cannot be served get
 * the matching SOCKS5 reply code.
 */
package com.teldenix.medical

import com.teldenix.medical.xengineSDK.XNetConf
import com.teldenix.medical.xengineSDK.localDNS.IPPool
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** SOCKS5 in from tun2socks, HTTP CONNECT out to the proxy, through SocketServer's port. */
class ProxyPathTest : AppTest() {
    /**
     * Version 5, reply code 0, then an all-zero IPv4 bound address and port.
     */
    private val success = byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0)

    private fun reply(code: Byte) = byteArrayOf(5, code, 0, 1, 0, 0, 0, 0, 0, 0)

    private fun tunnelsThrough(tls: Boolean) = TestProxy(tls).use { proxy ->
        XNetConf.uri = proxy.uri
        XNetConf.auth = "user:secret"
        Vpn.start()
        val ip = synchronized(IPPool) { IPPool.getIP("api.example.test") }

        val (socket, reply) = socksConnect(connectRequest(ip, 443))
        socket.use {
            assertArrayEquals(success, reply)
            val request = proxy.requests.poll(5, TimeUnit.SECONDS)!!
            assertTrue(request, request.startsWith("CONNECT api.example.test:443 HTTP/1.1\r\n"))
            // The header must carry XNetConf.auth as Basic credentials.
            assertTrue(request, request.contains("\r\nProxy-Authorization: Basic dXNlcjpzZWNyZXQ=\r\n"))
            it.getOutputStream().write("hello".toByteArray())
            // The test proxy echoes the tunnel, so the five bytes come back unchanged.
            assertEquals("hello", String(it.getInputStream().readNBytes(5)))
        }
    }

    @Test
    fun connectTunnelsThroughAnHttpProxy() = tunnelsThrough(tls = false)

    @Test
    fun connectTunnelsThroughAnHttpsProxy() = tunnelsThrough(tls = true)

    @Test
    fun requestsTheProxyCannotServeAreRefused() = TestProxy(tls = false).use { proxy ->
        XNetConf.uri = proxy.uri
        Vpn.start()
        socksSocket().use {
            it.getOutputStream().write(byteArrayOf(5, 1, 2))
            // A greeting that offers only method 2, with no no-auth method, gets the connection
            // closed.
            assertEquals("no no-auth method: closed", -1, it.getInputStream().read())
        }
        // Following RFC 1928, command 2 (BIND) is refused with 7, a domain-name address with 8,
        // and a pool address never given out with 4.
        val bind = connectRequest(byteArrayOf(10, 1, 2, 3), 80).also { it[1] = 2 }
        assertArrayEquals(reply(7), socksConnect(bind).second)
        val domain = byteArrayOf(5, 1, 0, 3, 4) + "host".toByteArray() + byteArrayOf(0, 80)
        assertArrayEquals(reply(8), socksConnect(domain).second)
        val unknown = connectRequest(byteArrayOf(198.toByte(), 18, 250.toByte(), 1), 80)
        assertArrayEquals(reply(4), socksConnect(unknown).second)

        // An address outside the pool is passed on as a numeric CONNECT.
        val (socket, outside) = socksConnect(connectRequest(byteArrayOf(10, 1, 2, 3), 8080))
        socket.close()
        assertArrayEquals(success, outside)
        assertTrue(proxy.requests.poll(5, TimeUnit.SECONDS)!!.startsWith("CONNECT 10.1.2.3:8080 "))

        TestProxy(tls = false, status = "407 Proxy Authentication Required").use { refusing ->
            XNetConf.uri = refusing.uri
            val ip = synchronized(IPPool) { IPPool.getIP("api.example.test") }
            // A proxy that answers with anything other than 200 makes the SOCKS5 reply 4.
            assertArrayEquals(reply(4), socksConnect(connectRequest(ip, 443)).second)
        }
    }
}
