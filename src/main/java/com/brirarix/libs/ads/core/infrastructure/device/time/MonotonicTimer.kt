/*
 * Timer that measures time since boot, including deep sleep, so its readings are not moved by
 * wall-clock changes.
 */
package com.brirarix.libs.ads.core.infrastructure.device.time

import android.os.SystemClock
import com.google.common.base.Ticker
import java.util.concurrent.TimeUnit

object MonotonicTimer : Timer {
    private val ticker: Ticker = object : Ticker() {
        override fun read(): Long = SystemClock.elapsedRealtimeNanos()
    }

    override fun currentTimeMillis(): Long = TimeUnit.NANOSECONDS.toMillis(ticker.read())

    override fun createStopwatch(): Stopwatch = GuavaStopwatch(ticker)

    override fun elapsedTimeSince(since: Long, timeUnit: TimeUnit): Long {
        val nanos = ticker.read()
        // The current reading is converted to timeUnit before subtracting, so since must come from
        // this clock in the same unit; for example, now 5,000 ms and since 3,200 gives 1,800.
        return timeUnit.convert(nanos, TimeUnit.NANOSECONDS) - since
    }
}
