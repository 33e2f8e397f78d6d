/*
 * Builds the analytics event for an exchange call that failed during an auction routine.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable
import com.brirarix.libs.ads.core.domain.configuration.Segment
import com.brirarix.libs.ads.core.domain.waterfalls.CacheExecutionSource

/**
 * Sent when the exchange call failed; timeOut is the time until the failure.
 */
data class ExchangeLatencyFailedEvent(
    val routineId: String,
    val adType: AdType,
    val trackingId: String,
    val contextId: String,
    val numProviders: Int,
    val requestFrom: ExchangeEndpoints,
    val throwable: Throwable,
    val timeOut: Long,
    val source: CacheExecutionSource,
    val segment: Segment
) : Trackeable {

    /**
     * Adds to the shared routine params the endpoint name, the throwable's message as error and
     * timeOut as duration. A throwable without a message sends an empty error, since the map
     * values must be non-null.
     */
    override fun toAnalytics() = AnalyticsEvent(
        EventType.exchangeLatency,
        auctionRoutineParams(routineId, adType, trackingId, contextId, numProviders, source, segment) +
            mapOf(
                "endpoint" to requestFrom.name,
                "error" to throwable.message.orEmpty(),
                "duration" to timeOut
            )
    )
}
