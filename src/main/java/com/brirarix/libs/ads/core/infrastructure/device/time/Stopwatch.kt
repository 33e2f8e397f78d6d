/*
 * Minimal stopwatch contract whose start and stop return the instance so calls can be chained.
 */
package com.brirarix.libs.ads.core.infrastructure.device.time

import java.util.concurrent.TimeUnit

interface Stopwatch {
    fun start(): Stopwatch
    fun stop(): Stopwatch
    fun elapsed(timeUnit: TimeUnit): Long
}
