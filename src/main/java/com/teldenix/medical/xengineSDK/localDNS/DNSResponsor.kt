package com.teldenix.medical.xengineSDK.localDNS

import java.net.DatagramPacket

/**
 * A DNS query (RFC 1035: header, one question) for a host the proxy serves, and the answer given
 * to it: for an A question, the host's address from [IPPool]; for any other type, no record.
 */
class DNSResponsor(packet: DatagramPacket) {
    companion object {
        private const val HEADER_LENGTH = 12
        private const val TYPE_A: Byte = 1
        private const val CLASS_IN: Byte = 1
        /**
         * Seconds a pool address may be cached; the address stays the host's for the life of the
         * process anyway.
         */
        private const val TTL: Byte = 60
    }

    /**
     * Copied out, so the packet's array can be reused once this object is built.
     */
    private val query = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)

    /** The name asked for, as "www.example.com". */
    val strHost: String
    private val qType: Int
    private val questionEnd: Int

    var payloadResponse = ByteArray(0)
    var nResponseLength = 0

    init {
        val labels = mutableListOf<String>()
        var i = HEADER_LENGTH
        while (query[i].toInt() != 0) {
            val length = toPInt(query[i])
            labels.add(String(query, i + 1, length, Charsets.US_ASCII))
            i += length + 1
        }
        strHost = labels.joinToString(".")
        qType = (toPInt(query[i + 1]) shl 8) + toPInt(query[i + 2])
        // The name's closing zero, then two bytes of type and two of class.
        questionEnd = i + 5
    }

    fun genResponse() {
        val answer = if (qType == TYPE_A.toInt()) {
            // IPPool's callers synchronize on it.
            val ip = synchronized(IPPool) { IPPool.getIP(strHost) }
            // The name as a pointer to the question's, then type, class, TTL and the 4-byte address.
            byteArrayOf(0xC0.toByte(), HEADER_LENGTH.toByte(), 0, TYPE_A, 0, CLASS_IN, 0, 0, 0, TTL, 0, 4) + ip
        } else ByteArray(0)
        // Anything after the question, such as an additional record, is dropped, which is why the
        // counts after QDCOUNT are zeroed.
        val response = query.copyOf(questionEnd) + answer
        // A response with recursion available and no error; the query's RD bit is kept.
        response[2] = (0x80 or (query[2].toInt() and 0x01)).toByte()
        response[3] = 0x80.toByte()
        // One question, one answer or none, no authority or additional records.
        response.fill(0, 6, HEADER_LENGTH)
        // The low byte of ANCOUNT; a non-A question gets no error and no record.
        response[7] = if (answer.isEmpty()) 0 else 1
        payloadResponse = response
        nResponseLength = response.size
    }
}
