package com.teldenix.medical.xengineSDK.localDNS

/** The byte as an Int from 0 to 255. */
fun toPInt(b: Byte) = b.toInt() and 0xFF

/**
 * Addresses that the local DNS gives to proxied hosts, one per host for the life of the process.
 * XNetService routes the whole range into the VPN, so a connection to one of them reaches
 * SocketServer, which asks for the host back. Callers synchronize on it.
 */
object IPPool {
    const val NETWORK = "198.18.0.0"
    const val PREFIX = 16

    // 198.18.1.0 is the first address given out; those below it are the VPN interface's own.
    private const val FIRST = 256

    /**
     * A host's index in hosts is its offset from FIRST; indexes maps the name back to that index.
     */
    private val hosts = ArrayList<String>()
    private val indexes = HashMap<String, Int>()

    fun getIP(host: String): ByteArray {
        val n = FIRST + indexes.getOrPut(host) {
            hosts.add(host)
            hosts.size - 1
        }
        return byteArrayOf(198.toByte(), 18, (n shr 8).toByte(), n.toByte())
    }

    /** The host [ip] was given to, "" if it was never given out, "\tIP" if it is outside the pool. */
    fun getHost(ip: ByteArray): String {
        if (toPInt(ip[0]) != 198 || ip[1].toInt() != 18) return "\tIP"
        // Pool addresses below FIRST give a negative index and count as never given out.
        return hosts.getOrElse((toPInt(ip[2]) shl 8) + toPInt(ip[3]) - FIRST) { "" }
    }
}
