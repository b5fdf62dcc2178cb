package com.teldenix.medical.xengineSDK

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue

/** Heap buffers shared by all connections; released buffers are handed out again. */
object ByteBufferPool {
    const val BUFFER_SIZE = 16384

    private val pool = ConcurrentLinkedQueue<ByteBuffer>()

    /**
     * Unbounded: every released buffer stays queued until it is acquired again.
     */
    fun acquire(): ByteBuffer = pool.poll() ?: ByteBuffer.allocate(BUFFER_SIZE)

    fun release(buffer: ByteBuffer) {
        // Resets position and limit to the full 16384 bytes; the old bytes are not wiped.
        buffer.clear()
        pool.offer(buffer)
    }
}
