/*
 * Builds the exchangeLatency analytics event for one exchange answer. The auction routine's shared
 * parameters come from auctionRoutineParams, built from the routine id, ad type, tracking and
 * context ids, provider count, source and segment. This request's provider, placement, waterfall
 * position, endpoint, duration and auction id are then added to them.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable
import com.brirarix.libs.ads.core.domain.configuration.Segment
import com.brirarix.libs.ads.core.domain.waterfalls.CacheExecutionSource

/**
 * Sent when the exchange answered, with a bid or with none; timeOut is the time the answer took.
 */
data class ExchangeLatencySuccessEvent(
    val routineId: String,
    val adType: AdType,
    val trackingId: String,
    val contextId: String,
    val numProviders: Int,
    val providerId: String,
    val placementId: String,
    val waterfallPos: Int,
    val requestFrom: ExchangeEndpoints,
    val timeOut: Long,
    val auctionId: String,
    val source: CacheExecutionSource,
    val segment: Segment
) : Trackeable {

    /**
     * requestFrom goes out as its enum name under "endpoint", so renaming an ExchangeEndpoints
     * constant changes the tracked value. timeOut is sent under "duration".
     */
    override fun toAnalytics() = AnalyticsEvent(
        EventType.exchangeLatency,
        auctionRoutineParams(routineId, adType, trackingId, contextId, numProviders, source, segment) +
            mapOf(
                "provider" to providerId,
                "provider_placement_id" to placementId,
                "waterfallPosition" to waterfallPos,
                "endpoint" to requestFrom.name,
                "duration" to timeOut,
                "auctionId" to auctionId
            )
    )
}
