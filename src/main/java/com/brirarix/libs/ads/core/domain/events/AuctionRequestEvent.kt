/*
 * Records one auction request and converts it into an analytics event of type auctionRequest.
 * Callers build it with the routine, cache, waterfall and segment details, then call toAnalytics,
 * which flattens those fields into one key-value map.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable
import com.brirarix.libs.ads.core.domain.configuration.Segment
import com.brirarix.libs.ads.core.domain.waterfalls.CacheExecutionSource
import com.brirarix.libs.ads.core.infrastructure.json.GsonProvider

/**
 * failingProviders defaults to an empty set, so the key is still reported when no provider has
 * failed.
 */
data class AuctionRequestEvent(
    val routineId: String,
    val adType: AdType,
    val trackingId: String,
    val cacheId: String,
    val waterfallSize: Int,
    val source: CacheExecutionSource,
    val failingProviders: Set<String> = emptySet(),
    val segment: Segment
) : Trackeable {
    override fun toAnalytics(): AnalyticsEvent {
        // isCrosspromoWaterfall always comes from WaterfallType.primary rather than from any field
        // here. failingProviders is sent as JSON array text, "[]" when empty.
        return AnalyticsEvent(
            EventType.auctionRequest,
            mapOf(
                "auctionRoutineId" to routineId,
                "type" to adType.toString(),
                "trackingId" to trackingId,
                "cacheId" to cacheId,
                "waterfallSize" to waterfallSize,
                "isCrosspromoWaterfall" to WaterfallType.primary.toTrackingValue(),
                "source" to source.name,
                "failingProviders" to GsonProvider.gsonInstance.toJson(failingProviders),
                "segment_id" to segment.id,
                "segment_tags" to segment.tagAsJson
            )
        )
    }
}
