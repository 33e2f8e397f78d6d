/*
 * Implements Stopwatch by forwarding to a Guava stopwatch driven by the supplied ticker, so the
 * caller chooses the time source.
 */
package com.brirarix.libs.ads.core.infrastructure.device.time

import com.google.common.base.Ticker
import java.util.concurrent.TimeUnit

/**
 * Adapter class that wraps a Guava Stopwatch
 */
class GuavaStopwatch(ticker: Ticker) : Stopwatch {

    /**
     * Created unstarted, so elapsed stays zero until start is called, and Guava throws
     * IllegalStateException on a second start or stop in a row.
     */
    private val delegate = com.google.common.base.Stopwatch.createUnstarted(ticker)

    override fun start(): Stopwatch {
        delegate.start()
        return this
    }

    override fun stop(): Stopwatch {
        delegate.stop()
        return this
    }

    override fun elapsed(timeUnit: TimeUnit): Long = delegate.elapsed(timeUnit)
}
