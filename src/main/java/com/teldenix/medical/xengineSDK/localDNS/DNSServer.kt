/*
 * Runs a UDP DNS relay on a local port chosen by the system. run blocks on the server socket and
 * hands each received query to a coroutine. The coroutine parses the query with DNSResponsor and
 * asks DomainFilter whether the host needs the proxy. For those hosts it builds the answer
 * locally; every other query is forwarded upstream and the reply is passed back. close ends the
 * loop by closing the socket, and run then cancels the coroutine scope.
 */
package com.teldenix.medical.xengineSDK.localDNS

import android.util.Log
import com.teldenix.medical.xengineSDK.XNetConf
import com.teldenix.medical.xengineSDK.XNetService
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class DNSServer(private val vpn: XNetService) : Runnable {

    private val upstreamAddr = InetAddress.getByName(XNetConf.upstreamDNS)
    private val upstreamPort = 53
    private val scope = CoroutineScope(Dispatchers.Default + CoroutineName("DNS"))
    private val serverSocket: DatagramSocket = DatagramSocket()
    /**
     * The no-argument DatagramSocket binds a port picked by the system, so this field is the only
     * place the listening port can be read.
     */
    val serverPort: Int = serverSocket.localPort

    var dflag = false

    init {
        if (dflag) Log.d(TAG, "wait for request on $serverPort/UDP port...")
    }


    fun close() {
        serverSocket.close()
    }

    private suspend fun getResponsePacket(
        resp: DNSResponsor,
        packetIn: DatagramPacket
    ): DatagramPacket {
        resp.genResponse()
        val headerLen = 62
        val buffer = ByteArray(resp.nResponseLength + headerLen)
        val packetOut = DatagramPacket(buffer, buffer.size)
        // The reply goes back to whichever address and port sent the query.
        packetOut.address = packetIn.address
        packetOut.port = packetIn.port
        // Assigning data replaces the buffer and resets the length to the whole payloadResponse
        // array, so that array alone decides what is sent.
        packetOut.data = resp.payloadResponse
        return packetOut
    }

    /**
     * Each forwarded query uses its own short-lived socket. Whether it gets an answer or times
     * out, the packet returned is addressed to the original client.
     */
    private suspend fun getUpstreamPacket(packetIn: DatagramPacket): DatagramPacket {
        val packetOut: DatagramPacket
        val srcAddr = packetIn.address
        val srcPort = packetIn.port

        val socket = DatagramSocket()
        vpn.protect(socket)

        socket.connect(upstreamAddr, upstreamPort)
        // This rewrites the caller's packet in place. The catch branch has to restore the
        // client's address and port before returning it.
        packetIn.address = upstreamAddr
        packetIn.port = upstreamPort
        sendPacket(socket, packetIn)
        if (dflag) Log.d(TAG, "Forwarding")
        // 512 bytes is the classic UDP DNS message limit, and receive cuts a longer upstream reply
        // to this size.
        val buffer = ByteArray(512)
        packetOut = DatagramPacket(buffer, buffer.size)
        // Set before receive, so a lost upstream reply lands in the catch after half a second
        // instead of blocking this coroutine.
        socket.soTimeout = 500
        try {
            socket.receive(packetOut)
        } catch (e: IOException) {
            if (dflag) Log.e(TAG, "time exceeding")
            socket.close()
            // No upstream answer (timeout or unreachable): hand the original query back to the client
            packetIn.address = srcAddr
            packetIn.port = srcPort
            return packetIn
        }
        socket.close()

        packetOut.address = srcAddr
        packetOut.port = srcPort

        return packetOut
    }

    /**
     * Send errors are only printed, so the caller never learns that a reply was dropped.
     */
    private fun sendPacket(socket: DatagramSocket, packet: DatagramPacket) {
        try {
            socket.send(packet)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun run() {
        try {
            if (dflag) Log.i(TAG, "listening ...")
            while (true) {
                // The interrupt flag is checked only between datagrams. A thread blocked in
                // receive is released by close, which makes receive throw the SocketException
                // caught below.
                if (Thread.interrupted() || serverSocket.isClosed)
                    break
                // A fresh packet is needed each round because the launched coroutine still reads
                // it after the loop has moved on to the next receive.
                val packet = DatagramPacket(ByteArray(512), 512)
                serverSocket.receive(packet)

                // Queries are handled concurrently, so replies can go out in a different order
                // from the requests.
                scope.launch {
                    val resp = DNSResponsor(packet)
                    if (DomainFilter.isProxyNeeded(resp.strHost)) {
                        sendPacket(serverSocket, getResponsePacket(resp, packet))
                        if (dflag) Log.d(TAG,"needproxy:Responsed")
                    } else {
                        sendPacket(serverSocket, getUpstreamPacket(packet))
                        if (dflag)Log.d(TAG,"Responsed")
                    }
                }


            }
        } catch (e: InterruptedException) {
            if (dflag) Log.i(TAG, "interrupted")
        } catch (e: SocketException) {
            if (dflag) Log.w(TAG, "socket exception")
        } catch (e: IOException) {
            if (dflag) Log.e(TAG, e.toString(), e)
        } finally {
            serverSocket.close()
            if (dflag) Log.i(TAG, "stopped")
        }
        // This is reached after a break or one of the caught exceptions, and it cancels the scope
        // once the server socket is closed.
        scope.cancel()
    }

    companion object {
        private val TAG = DNSServer::class.java.simpleName
    }
}
