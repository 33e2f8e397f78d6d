/*
 * Schedules retries on a ScheduledExecutorService with a wait that doubles per attempt.
 */
package com.eldatec.libs.billing.google

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

internal class RetryHandler(private val scheduledExecutor: ScheduledExecutorService) {

    private companion object {
        const val DEFAULT_WAIT_TIME_IN_SECONDS = 1L
        const val MAX_WAIT_TIME_IN_SECONDS = 32L
    }

    internal var currentWaitTime = DEFAULT_WAIT_TIME_IN_SECONDS

    // Schedules onRetry after the current wait, doubling the wait each time until it reaches the maximum
    fun retry(onRetry: () -> Unit) {
        scheduledExecutor.schedule(object : Runnable {
            override fun run() {
                // Starting from 1 second, retries run after waits of 1, 2, 4, 8 and 16 seconds.
                // The task scheduled at 32 seconds runs nothing, so later failures get no retry
                // until resetWaitTime is called.
                if (currentWaitTime < MAX_WAIT_TIME_IN_SECONDS) {
                    currentWaitTime *= 2
                    onRetry()
                }
            }
        }, currentWaitTime, TimeUnit.SECONDS)
    }

    fun resetWaitTime() {
        currentWaitTime = DEFAULT_WAIT_TIME_IN_SECONDS
    }
}
