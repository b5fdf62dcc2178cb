/*
 * Turns a SOCKS5 client conversation into an HTTP CONNECT exchange with a proxy, passing each
 * chunk through process() according to a four-step state machine. Incoming bytes collect in
 * tempBuffer until a whole message is present, because one message may arrive split across several
 * buffers; setState empties it at every transition. The handshake is answered locally, and the
 * CONNECT request is rewritten as an HTTP request with Basic proxy credentials. The proxy's status
 * line becomes a SOCKS5 reply, after which data passes through untouched, while needForwarding and
 * isFailed expose the flags setState keeps.
 */
package com.teldenix.medical.xengineSDK

import android.util.Base64
import android.util.Log
import com.teldenix.medical.xengineSDK.localDNS.IPPool
import com.teldenix.medical.xengineSDK.localDNS.toPInt
import java.nio.ByteBuffer

/**
 * SOCKS request package processor
 */
@ExperimentalStdlibApi
class Socks2Http: PacketProcessor {
    companion object {
        /**
         * Debug log flag
         * * true: open
         * * false: close
         */
        var dflag = false

        private val TAG = Socks2Http::class.java.simpleName

        /**
         * NONE waits for the greeting, HANDSHAKE for the CONNECT request, CONNECTED for the
         * proxy's HTTP reply, and RESPONSED relays data as is.
         */
        enum class SocksState {
            NONE, HANDSHAKE, CONNECTED, RESPONSED
        }

        private const val verSOCKS: Byte = 5
        private const val authNone: Byte = 0
        private const val cmdCONNECT: Byte = 1
        private const val reqRSV: Byte = 0
        private const val aTypeIPV4: Byte = 1

        private const val respSucceeded: Byte = 0
        private const val respUnreachable: Byte = 4
    }

    /**
     * Holds one pending message across calls; it is written in put mode, read with absolute gets,
     * and cleared only by setState.
     */
    private val tempBuffer = ByteBuffer.allocate(ByteBufferPool.BUFFER_SIZE)

    private var state = SocksState.NONE
    private var forward = false
    private var failed = false

    override fun needForwarding() = forward

    override fun isFailed() = failed

    /**
     * In NONE or CONNECTED, a packet from the unexpected direction resets to NONE, which marks the
     * processor failed; a BACKWARD packet during HANDSHAKE is returned unchanged.
     */
    override fun process(buffer: ByteBuffer, dir: ChannelDir): ByteBuffer? {
        return when(state) {
            SocksState.NONE ->
                if(dir == ChannelDir.FORWARD)  handshakeChecker(buffer) else {
                    if(dflag) Log.wtf(TAG, "unknown packet: $state($dir)")

                    setState(SocksState.NONE, false)
                    null
                }
            SocksState.HANDSHAKE ->
                if(dir == ChannelDir.BACKWARD)  buffer else headerBuilder(buffer)
            SocksState.CONNECTED ->
                if(dir == ChannelDir.FORWARD) {
                    if(dflag) Log.wtf(TAG, "unknown packet: $state($dir)")

                    setState(SocksState.NONE, false)
                    null
                }else responseBuilder(buffer)
            SocksState.RESPONSED -> buffer
        }
    }

    /**
     * Expects the greeting VER, NMETHODS, then NMETHODS method bytes. For 05 01 00, pktLength is 1
     * + 2 = 3 and the buffer holds 3 bytes. Method 00 is found, so the reply 05 00 is returned
     * with state HANDSHAKE. Until the byte count matches pktLength, it returns null and keeps the
     * bytes for the next call.
     */
    private fun handshakeChecker(buffer: ByteBuffer): ByteBuffer? {
        tempBuffer.put(buffer)
        // The incoming buffer goes back to the pool once copied, so the caller must not reuse it.
        ByteBufferPool.release(buffer)

        forward = false

        if(tempBuffer.run { position() > 0 && get(0) == verSOCKS }) {
            if(tempBuffer.position() > 1) {
                if(dflag) Log.d(TAG, "is a SOCKS5 handshake")

                val nMethods = tempBuffer.get(1)
                val pktLength = nMethods + 2
                val hasNoAuth =
                    if(pktLength == tempBuffer.position()) {
                        run loop@ {
                            for(i in 0 until nMethods) {
                                if(tempBuffer.get(2 + i) == authNone) return@loop true
                            }
                            false
                        }
                    }else false

                return when {
                    hasNoAuth -> {
                        val response = ByteBufferPool.acquire()
                        response.put(verSOCKS)
                        response.put(authNone)

                        response.flip()
                        setState(SocksState.HANDSHAKE, false)

                        if(dflag) Log.d(TAG, "noauth yes")

                        response
                    }
                    pktLength == tempBuffer.position() -> {
                        if(dflag) Log.w(TAG, "no noAuth method")

                        setState(SocksState.NONE, false)
                        null
                    }
                    else -> {
                        if(dflag) Log.d(TAG, "need next buffer to complete")

                        null
                    }
                }
            }
        }else {
            if(dflag) Log.w(TAG, "not a SOCKS5 header")
            setState(SocksState.NONE, false)
            return null
        }
        // Reached when only the version byte has arrived and the count byte is still needed.
        return null
    }

    /**
     * Parses VER CMD RSV ATYP DST.ADDR DST.PORT, which is 10 bytes for IPv4. Only CONNECT with an
     * IPv4 address is accepted. Other commands get SOCKS5 reply 7 (command not supported) and
     * other address types get reply 8 (address type not supported), both ending in state NONE.
     */
    private fun headerBuilder(buffer: ByteBuffer): ByteBuffer? {
        tempBuffer.put(buffer)
        ByteBufferPool.release(buffer)

        // More than four bytes are needed before CMD and ATYP at indexes 1 and 3 can be read.
        if(tempBuffer.get(0) == verSOCKS && tempBuffer.position() > 4) {
            val cmd = tempBuffer.get(1)
            val rsv = tempBuffer.get(2)
            val aType = tempBuffer.get(3)

            if(dflag) Log.d(TAG, "request: " +
                    "cmd: ${cmd.toInt()}, " +
                    "rsv: ${rsv.toInt()}, " +
                    "aType: ${aType.toInt()}"
            )

            if(cmd != cmdCONNECT) {
                if(dflag) Log.w(TAG, "cannot process cmd")

                setState(SocksState.NONE, false)
                return genResponse(7)
            }
            if(aType != aTypeIPV4) {
                if(dflag) Log.w(TAG, "cannot process aType")

                setState(SocksState.NONE, false)
                return genResponse(8)
            }

            // Flipping and skipping to index 4 lets the relative gets below read the four address
            // bytes and then the two port bytes in order.
            if(tempBuffer.position() == 10) {
                tempBuffer.flip()
                tempBuffer.position(4)

                val ipBytes = ByteArray(4)
                tempBuffer.get(ipBytes)

                val domain =
                    synchronized(IPPool) {
                        IPPool.getHost(ipBytes)
                    }
                if(dflag) Log.d(TAG, "${toPInt(ipBytes[0])}." +
                        "${toPInt(ipBytes[1])}." +
                        "${toPInt(ipBytes[2])}." +
                        "${toPInt(ipBytes[3])} -> $domain")

                // The port is big-endian: bytes 0x01 0xBB give (1 shl 8) + 187 = 443.
                val port = (toPInt(tempBuffer.get()) shl 8) + toPInt(tempBuffer.get())
                if(dflag) Log.d(TAG, "port: $port")

                when(domain) {
                    "\tIP" -> {
                        if(dflag) Log.w(TAG, "use raw IP address")

                        setState(SocksState.CONNECTED, true)
                        return genRequest(ipBytes[0].toUByte().toString() + '.' +
                                ipBytes[1].toUByte().toString() + '.' +
                                ipBytes[2].toUByte().toString() + '.' +
                                ipBytes[3].toUByte().toString(), port)
                    }
                    "" -> {
                        if(dflag) Log.w(TAG, "unknown address")

                        setState(SocksState.NONE, false)
                        return genResponse(4)
                    }
                    else -> {
                        // Any other lookup result becomes the host in the CONNECT request, and
                        // forward is set so that needForwarding reports true.
                        setState(SocksState.CONNECTED, true)
                        return genRequest(domain, port)
                    }
                }
            }
            return null
        }else if(tempBuffer.get(0) != verSOCKS) {
            if(dflag) Log.w(TAG, "version error")

            setState(SocksState.NONE, false)
            return null
        }
        return buffer
    }

    /**
     * Waits for the proxy's complete header block. A 200 status yields SOCKS5 success and state
     * RESPONSED, while any other status yields reply 4 and state NONE.
     */
    private fun responseBuilder(buffer: ByteBuffer): ByteBuffer? {
        tempBuffer.put(buffer)
        ByteBufferPool.release(buffer)

        val responseCode = analyzeHTTP()
        return when {
            responseCode < 0 -> {
                null
            }
            responseCode == respSucceeded -> {
                setState(SocksState.RESPONSED, true)
                genResponse(0)
            }
            else -> {
                setState(SocksState.NONE, false)
                genResponse(responseCode)
            }
        }
    }

    /**
     * Produces CONNECT host:port HTTP/1.1 with a matching Host header, keep-alive, and Basic
     * Proxy-Authorization built from XNetConf.auth as single-line Base64; the header block ends
     * with an empty line.
     */
    private fun genRequest(host: String, port: Int): ByteBuffer {
        val buffer = ByteBufferPool.acquire()

        //request line
        buffer.put("CONNECT ".toByteArray())

        buffer.put(host.toByteArray())
        buffer.put(":$port HTTP/1.1\r\n".toByteArray())

        //headers
        buffer.put("Host: ".toByteArray())
        buffer.put(host.toByteArray())
        buffer.put(":$port\r\n".toByteArray())
        buffer.put("Connection: Keep-Alive\r\n".toByteArray())
        buffer.put("Proxy-Authorization: Basic ".toByteArray())

        buffer.put(Base64.encode(XNetConf.auth.toByteArray(), Base64.NO_WRAP))
        buffer.put("\r\n\r\n".toByteArray())

        buffer.flip()
        return buffer
    }

    /**
     * Returns -1 until the accumulated bytes end with CRLF CRLF, so a header split over several
     * buffers is waited for.
     */
    private fun analyzeHTTP(): Byte {
        if(tempBuffer.position() > 4 &&
            tempBuffer.get(tempBuffer.position() - 1) == '\n'.toByte() &&
            tempBuffer.get(tempBuffer.position() - 2) == '\r'.toByte() &&
            tempBuffer.get(tempBuffer.position() - 3) == '\n'.toByte() &&
            tempBuffer.get(tempBuffer.position() - 4) == '\r'.toByte() ) {

            tempBuffer.flip()
            val responseHeader = String(tempBuffer.array()).substring(
                tempBuffer.arrayOffset(), tempBuffer.arrayOffset() + tempBuffer.limit()
            )

            // Takes the second space-separated token of the status line, so "HTTP/1.1 200
            // Connection established" gives 200.
            val code = responseHeader.split("\r\n").first().split(' ')[1]
            if(dflag) Log.d(TAG, "response code: $code")

            return when(code) {
                "200" -> respSucceeded
                else -> respUnreachable
            }
        }
        return -1
    }

    /**
     * Builds a 10-byte SOCKS5 reply: the version, the given code, the reserved byte and the IPv4
     * address type, then an all-zero address and port.
     */
    private fun genResponse(responseCode: Byte): ByteBuffer {
        val buffer = ByteBufferPool.acquire()
        with(buffer) {
            put(verSOCKS)
            put(responseCode)
            put(reqRSV)
            //bind addr
            put(aTypeIPV4)
            repeat(6){ put(0) }
            flip()
        }
        return buffer
    }

    private fun setState(st: SocksState, fwd: Boolean) {
        tempBuffer.clear()
        state = st
        forward = fwd
        // failed is true only on a reset to NONE without forwarding, which is how every error path
        // above calls it.
        failed = st == SocksState.NONE && !fwd
    }
}
