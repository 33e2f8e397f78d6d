/*
 * Defines the start event of an auction routine, and the shared helper that builds the parameter
 * map used by the start, finished, disabled and latency events. The helper renames fields to their
 * analytics keys: for example, contextId is sent as cacheId and numProviders as waterfallSize. The
 * source is sent by its enum name.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable
import com.brirarix.libs.ads.core.domain.configuration.Segment
import com.brirarix.libs.ads.core.domain.waterfalls.CacheExecutionSource

/**
 * Sent when an auction routine starts, whether it then runs or is skipped.
 */
data class AuctionRoutineStartEvent(
    val routineId: String,
    val adType: AdType,
    val trackingId: String,
    val contextId: String,
    val numProviders: Int,
    val source: CacheExecutionSource,
    val segment: Segment
) : Trackeable {

    /**
     * Sends only the shared params, because a routine start has no fields of its own.
     */
    override fun toAnalytics() = AnalyticsEvent(
        EventType.auctionRoutineStart,
        auctionRoutineParams(routineId, adType, trackingId, contextId, numProviders, source, segment)
    )
}

/**
 * The analytics parameters every auction routine and exchange event carries.
 */
internal fun auctionRoutineParams(
    routineId: String,
    adType: AdType,
    trackingId: String,
    contextId: String,
    numProviders: Int,
    source: CacheExecutionSource,
    segment: Segment
): Map<String, Any> = mapOf(
    "auctionRoutineId" to routineId,
    "type" to adType.toString(),
    "trackingId" to trackingId,
    "cacheId" to contextId,
    "waterfallSize" to numProviders,
    "source" to source.name,
    "segment_id" to segment.id,
    "segment_tags" to segment.tagAsJson
)
