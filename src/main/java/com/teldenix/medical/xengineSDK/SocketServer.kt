/*
 * Accepts TCP connections on a loopback port chosen by the system and hands each one to a pool
 * task. The constructor binds the socket and picks the handler kind from the scheme of the
 * configured upstream URI, which is SSL-aware for https. run() then blocks in accept() on its own
 * thread, and close() from another thread ends that loop. However the loop ends, the finally block
 * closes the socket and drains the pool.
 */
package com.teldenix.medical.xengineSDK

import android.util.Log
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.AsynchronousCloseException
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.Executors

/**
 * 套接字服务端实现
 */
class SocketServer(private val vpn: XNetService) : Runnable {
    companion object {
        private val TAG = SocketServer::class.java.simpleName
    }

    var dflag = false

    /**
     * Caps concurrent connection handlers at 100; further accepted sockets wait in the pool's
     * queue until a thread frees up.
     */
    private val executorService = Executors.newFixedThreadPool(100)
    private val server = ServerSocketChannel.open()
    val serverPort: Int
    private var useSSL = false
    init {
        with(server.socket()) {
            reuseAddress = true
            // Port 0 lets the system pick a free port, which is read back into serverPort so
            // clients know where to connect.
            bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
            serverPort = localPort
        }
        server.configureBlocking(true)

        if(dflag) Log.d(TAG, "listening at $serverPort, forwarding to ${XNetConf.uri}")

        // A scheme other than https or http leaves useSSL false, so plain EchoThread handlers are
        // used.
        when(XNetConf.uri.scheme) {
            "https" -> {
                useSSL = true
                if(dflag) Log.d(TAG, "use SSL")
            }
            "http" -> {
                useSSL = false
                if(dflag) Log.d(TAG, "no SSL")
            }
        }
    }

    fun close() {
        server.close()
    }

    override fun run() {
        if(dflag) Log.i(TAG, "working ...")
        //listen forever
        try {
            var socket: SocketChannel?
            while(!Thread.interrupted()) { //loop for killer
                if(!server.isOpen) break
                socket = server.accept()
                if(socket != null) {
                    //new thread for that connection
                    when(useSSL) {
                        true -> executorService.submit(EchoThreadSSL(socket, vpn))
                        false -> executorService.submit(EchoThread(socket))
                    }
                    if(dflag) Log.d(TAG, "new EchoThread, from ${socket.remoteAddress}")
                }
            }
        }
        catch(e: InterruptedException) {
            if(dflag) Log.i(TAG, "interrupted")
        }
        catch(e: AsynchronousCloseException) {
            // accept() throws this when another thread closes the channel while it is blocked, for
            // example through close().
            if(dflag) Log.w(TAG, "async closed")
        }
        finally {
            server.close()
            executorShutDown(executorService, TAG)
            if(dflag) Log.i(TAG, "stopped")
        }
    }
}
