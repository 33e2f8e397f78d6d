/*
 * Abstracts a clock source so callers can read the current time, measure elapsed time and create
 * stopwatches on that same clock.
 */
package com.brirarix.libs.ads.core.infrastructure.device.time

import java.util.concurrent.TimeUnit

interface Timer {
    fun currentTimeMillis(): Long
    fun createStopwatch(): Stopwatch
    fun elapsedTimeSince(since: Long, timeUnit: TimeUnit): Long
}
