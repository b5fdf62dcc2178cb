package com.teldenix.medical.xengineSDK

import android.util.Log
import java.io.IOException
import java.net.Socket
import java.nio.channels.SocketChannel
import kotlin.concurrent.thread

/**
 * Serves one SOCKS5 connection from tun2socks: the client's bytes go through a [Socks2Http] to the
 * http proxy at XNetConf.uri and the proxy's bytes come back through it, until either side closes
 * or the exchange fails.
 */
@OptIn(ExperimentalStdlibApi::class)
open class EchoThread(private val socket: SocketChannel) : Runnable {
    companion object {
        private val TAG = EchoThread::class.java.simpleName
    }

    /**
     * One per connection and shared by both relay loops, so it is only used under its own lock.
     */
    private val processor: PacketProcessor = Socks2Http()

    /**
     * Open so that EchoThreadSSL can connect over TLS instead.
     */
    protected open fun connectProxy(): Socket = Socket(XNetConf.uri.host, XNetConf.uri.port)

    override fun run() {
        try {
            // If the proxy can't be reached, only the client socket is closed, in finally.
            val proxy = connectProxy()
            // The proxy's bytes are read on a thread of their own; whichever side ends first closes
            // both sockets, which ends the other loop too.
            thread(name = TAG) { relay(proxy, ChannelDir.BACKWARD) }
            relay(proxy, ChannelDir.FORWARD)
        } catch (e: IOException) {
            Log.w(TAG, "proxy unreachable: $e")
        } finally {
            socket.close()
        }
    }

    /**
     * Ends on end of stream or on a failed exchange; either way both sockets are closed, which
     * also ends the other direction's loop.
     */
    private fun relay(proxy: Socket, dir: ChannelDir) {
        try {
            val input = proxy.getInputStream()
            val output = proxy.getOutputStream()
            while (true) {
                val buffer = ByteBufferPool.acquire()
                // FORWARD reads the client channel, which moves the position itself; BACKWARD
                // reads the proxy stream into the backing array, so the position is set by hand.
                // Zero bytes read gives an empty buffer.
                val n = if (dir == ChannelDir.FORWARD) socket.read(buffer)
                    else input.read(buffer.array(), 0, buffer.capacity()).also { if (it > 0) buffer.position(it) }
                if (n < 0) {
                    ByteBufferPool.release(buffer)
                    return
                }
                buffer.flip()
                var toProxy = false
                var failed = false
                // Only the processor is shared between the two directions; writes happen outside the
                // lock so that a full socket on one side cannot stall the other.
                val out = synchronized(processor) {
                    processor.process(buffer, dir).also {
                        toProxy = dir == ChannelDir.FORWARD && processor.needForwarding()
                        failed = processor.isFailed()
                    }
                }
                // An empty result is the input buffer, which process has already given back to the pool.
                if (out != null && out.hasRemaining()) {
                    // A heap buffer, so its array is written from arrayOffset plus position; a
                    // channel write may take only part, hence the loop.
                    if (toProxy) output.write(out.array(), out.arrayOffset() + out.position(), out.remaining())
                    else while (out.hasRemaining()) socket.write(out)
                    // The result now belongs to this loop and goes back to the pool once it is
                    // written.
                    ByteBufferPool.release(out)
                }
                // A failed exchange still gets its last result written before the loop ends.
                if (failed) return
            }
        } catch (e: IOException) {
            Log.d(TAG, "$dir closed: $e")
        } finally {
            proxy.close()
            socket.close()
        }
    }
}
