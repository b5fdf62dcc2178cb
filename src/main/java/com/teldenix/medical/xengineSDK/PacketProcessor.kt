package com.teldenix.medical.xengineSDK

import java.nio.ByteBuffer

/** Direction of the bytes given to a [PacketProcessor]. */
enum class ChannelDir {
    /** From the local client to the proxy. */
    FORWARD,

    /** From the proxy back to the local client. */
    BACKWARD
}

/**
 * Called once per chunk read; needForwarding and isFailed are read right after, under the same
 * lock, and describe that call's result.
 */
interface PacketProcessor {
    /** Whether the last FORWARD result goes on to the proxy rather than back to the client. */
    fun needForwarding(): Boolean

    /** Whether the exchange has failed; the last result is written and the connection ends. */
    fun isFailed(): Boolean

    /** Takes [buffer] (from [ByteBufferPool]); returns the bytes to write on, or null for none yet. */
    fun process(buffer: ByteBuffer, dir: ChannelDir): ByteBuffer?
}
