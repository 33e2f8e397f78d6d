/*
 * Builds the analytics event for a finished auction routine from the shared routine params.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable
import com.brirarix.libs.ads.core.domain.configuration.Segment
import com.brirarix.libs.ads.core.domain.waterfalls.CacheExecutionSource

/**
 * Sent when an auction routine ends, with its result and, when not filled, the reason.
 */
data class AuctionRoutineFinishedEvent(
    val routineId: String,
    val adType: AdType,
    val trackingId: String,
    val contextId: String,
    val numProviders: Int,
    val source: CacheExecutionSource,
    val segment: Segment,
    val result: WaterfallExecutionResult,
    val reason: String?
) : Trackeable {

    /**
     * Adds the result's string form and the reason; a null reason is sent as an empty string,
     * because the params map holds only non-null values.
     */
    override fun toAnalytics() = AnalyticsEvent(
        EventType.auctionRoutineFinished,
        auctionRoutineParams(routineId, adType, trackingId, contextId, numProviders, source, segment) +
            mapOf("cacheRoutineResult" to result.toString(), "reason" to reason.orEmpty())
    )
}
