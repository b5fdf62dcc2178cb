package com.teldenix.medical

import com.teldenix.medical.xengineSDK.XNetConf
import com.teldenix.medical.xengineSDK.localDNS.DomainFilter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Queries sent to DNSServer's port as tun2socks would, with an upstream DNS server on 127.0.0.1:53. */
class LocalDnsTest : AppTest() {
    private val upstreamAddress = byteArrayOf(10, 53, 0, 1)
    private val upstream = DatagramSocket(53, InetAddress.getLoopbackAddress())

    init {
        // Answers every query with one A record, upstreamAddress.
        thread(isDaemon = true) {
            while (true) {
                val query = DatagramPacket(ByteArray(512), 512)
                // receive fails once the socket is closed, by closeUpstream or inside a test, and
                // that ends the loop.
                runCatching { upstream.receive(query) }.getOrNull() ?: break
                val answer = query.data.copyOf(query.length) +
                    byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4) + upstreamAddress
                // Marks the copy as a response with recursion desired and one answer, so its last
                // four bytes are upstreamAddress.
                answer[2] = 0x81.toByte()
                answer[7] = 1
                upstream.send(DatagramPacket(answer, answer.size, query.socketAddress))
            }
        }
    }

    @After
    fun closeUpstream() = upstream.close()

    /**
     * Both kinds of answer end with the four address bytes of their single A record.
     */
    private fun address(host: String) = dnsAsk(dnsQuery(host)).takeLast(4).toByteArray()

    private fun inPool(ip: ByteArray) = ip[0] == 198.toByte() && ip[1] == 18.toByte()

    @Test
    fun proxiedHostGetsAPoolAddressThatReachesTheProxyAsThatHost() = TestProxy(tls = false).use { proxy ->
        XNetConf.uri = proxy.uri
        Vpn.start()
        val ip = address("www.ted.com")
        assertTrue(inPool(ip))
        // Asking again gives the same address, since IPPool keeps one address per host.
        assertArrayEquals(ip, address("www.ted.com"))
        val aaaa = dnsAsk(dnsQuery("www.ted.com", type = 28))
        // Byte 7 is the low byte of the answer count; type 28 is AAAA, which gets no record.
        assertEquals("no AAAA record", 0, aaaa[7].toInt())

        val (socket, reply) = socksConnect(connectRequest(ip, 443))
        socket.close()
        assertEquals(0, reply[1].toInt())
        assertTrue(proxy.requests.poll(5, TimeUnit.SECONDS)!!.startsWith("CONNECT www.ted.com:443 "))
    }

    @Test
    fun otherHostsAreAnsweredUpstream() {
        Vpn.start()
        assertArrayEquals(upstreamAddress, address("example.org"))
        XNetConf.proxyAllSites = true
        // Even with proxyAllSites this host is answered upstream, while example.org now gets a
        // pool address.
        assertArrayEquals("blacklisted", upstreamAddress, address("www.google.com"))
        assertTrue(inPool(address("example.org")))

        upstream.close()
        val query = dnsQuery("www.google.com")
        // With nothing listening upstream, DNSServer sends the query back unchanged.
        assertArrayEquals("upstream unreachable: the query comes back", query, dnsAsk(query))
    }

    @Test
    fun allSitesLeaveOutTheAppsOwnHosts() {
        XNetConf.proxyAllSites = true
        XNetConf.uri = URI("https://proxy.example.test:443")
        XNetConf.mysite = URI("https://www.mysite.test")
        XNetConf.apihost = "api[0-9]*\\.mysite\\.test"
        assertTrue(DomainFilter.isProxyNeeded("news.example.org"))
        assertFalse(DomainFilter.isProxyNeeded("proxy.example.test"))
        assertFalse(DomainFilter.isProxyNeeded("www.mysite.test"))
        assertFalse(DomainFilter.isProxyNeeded("api2.mysite.test"))
    }
}
