/*
 * Stops a thread pool and blocks the caller until every task has finished.
 */
package com.teldenix.medical.xengineSDK

import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

fun executorShutDown(executorService: ExecutorService, TAG: String) {
    val notExecuted = executorService.shutdownNow()
    if(notExecuted.isNotEmpty()) Log.wtf(TAG, "threads not executed: ${notExecuted.size}")

    // shutdownNow only interrupts running tasks, so this polls in one-second steps and may wait
    // indefinitely for a task that ignores interruption.
    while(!executorService.awaitTermination(1, TimeUnit.SECONDS)) {
        Log.i(TAG, "waiting threads termination...")
    }
    Log.i(TAG, "thread pool terminated")
}
