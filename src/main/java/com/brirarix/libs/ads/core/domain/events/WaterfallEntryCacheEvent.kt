/*
 * Turns one step of caching a single waterfall entry into an analytics event. The event type comes
 * from the step's enum, so request, success, failure and timeout all send this same parameter set.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.Trackeable
import com.brirarix.libs.ads.core.domain.configuration.Segment

/**
 * One step (request, success, failure, timeout) of caching one waterfall entry.
 */
data class WaterfallEntryCacheEvent(
    val type: WaterfallEntryCacheEventType,
    val waterfallEntryInstanceId: String,
    val adType: AdType,
    val trackingId: String?,
    val sdkProvider: String,
    val providedPlacementId: String,
    val waterfallPosition: Int,
    val waterfallSize: Int,
    val providerType: ProviderType,
    val fetchTimeInMilliseconds: Long,
    val configuredTimeoutInMilliseconds: Int,
    val failureReason: String?,
    val auctionRoutineId: String?,
    val segment: Segment
) : Trackeable {

    /**
     * A mutable map is built so the optional keys can be added afterwards. A null trackingId is
     * sent as an empty string, the fetch time goes under "duration", and the configured timeout
     * goes under "configuredTimeout".
     */
    override fun toAnalytics() = AnalyticsEvent(
        type.eventType,
        mutableMapOf<String, Any>(
            "cacheId" to waterfallEntryInstanceId,
            "type" to adType.toString(),
            "trackingId" to trackingId.orEmpty(),
            "provider" to sdkProvider,
            "provider_placement_id" to providedPlacementId,
            "waterfallPosition" to waterfallPosition,
            "waterfallSize" to waterfallSize,
            "isRTB" to providerType.toTrackingValue(),
            "duration" to fetchTimeInMilliseconds,
            "configuredTimeout" to configuredTimeoutInMilliseconds,
            "isCrosspromoWaterfall" to WaterfallType.primary.toTrackingValue(),
            "segment_id" to segment.id,
            "segment_tags" to segment.tagAsJson
        ).apply {
            // "error" and "auctionRoutineId" are added only when non-null, so otherwise they are
            // absent rather than empty.
            failureReason?.let { put("error", it) }
            auctionRoutineId?.let { put("auctionRoutineId", it) }
        }
    )
}
