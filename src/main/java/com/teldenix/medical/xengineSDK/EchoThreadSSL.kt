package com.teldenix.medical.xengineSDK

import java.net.InetSocketAddress
import java.net.Socket
import java.nio.channels.SocketChannel
import javax.net.ssl.SSLContext

/**
 * [EchoThread] to an https proxy: the connection to the proxy is kept out of the VPN and runs over
 * TLS.
 */
class EchoThreadSSL(socket: SocketChannel, private val vpn: XNetService) : EchoThread(socket) {
    /**
     * protect comes before connect so the connection to the proxy bypasses the VPN's own routes;
     * the TLS socket wraps it and closes it with itself.
     */
    override fun connectProxy(): Socket {
        val host = XNetConf.uri.host
        val port = XNetConf.uri.port
        val raw = Socket()
        vpn.protect(raw)
        raw.connect(InetSocketAddress(host, port))
        return SSLContext.getDefault().socketFactory.createSocket(raw, host, port, true)
    }
}
