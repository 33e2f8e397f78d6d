/*
 * Timer backed by System.currentTimeMillis scaled up to nanoseconds for the ticker, so readings
 * count from the epoch and can jump when the device clock changes.
 */
package com.brirarix.libs.ads.core.infrastructure.device.time

import com.google.common.base.Ticker
import java.util.concurrent.TimeUnit

object WallClockTimer : Timer {
    private val ticker : Ticker = object : Ticker() {
        override fun read(): Long {
            return TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis())
        }
    }

    override fun currentTimeMillis(): Long = TimeUnit.NANOSECONDS.toMillis(ticker.read())

    override fun createStopwatch(): Stopwatch = GuavaStopwatch(ticker)

    override fun elapsedTimeSince(since: Long, unit: TimeUnit): Long {
        val nanos = ticker.read()
        // since must be an epoch value in the given unit, and a coarse unit such as SECONDS drops
        // the sub-second part before subtracting.
        return unit.convert(nanos, TimeUnit.NANOSECONDS) - since
    }
}
