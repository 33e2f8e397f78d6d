/*
 * Builds the analytics event for an opportunity that could not be shown, with the waterfall
 * position reached, the cached providers and the timing between opportunities.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable
import com.brirarix.libs.ads.core.domain.configuration.Segment
import com.brirarix.libs.ads.core.domain.waterfalls.CachedProvider
import com.brirarix.libs.ads.core.domain.waterfalls.toTrackingValue

/**
 * An opportunity could not be shown, for the given reason. size is the waterfall size.
 */
data class DisplayFailedEvent(
    val adType: AdType,
    val opportunityId: String,
    val trackingId: String,
    val location: String,
    val size: Int,
    val reason: DisplayFailedReason,
    val lastVisitedPositionInWaterfall: Int,
    val cacheId: String,
    val cachedProviders: List<CachedProvider>,
    val auctionRoutineId: String?,
    val segment: Segment,
    val minTimeBetweenOpportunities: Long,
    val timeSinceLastOpportunity: Long
) : Trackeable {

    /**
     * The reason is sent by its reason string. Both times are sent unchanged, e.g. 5000 as the
     * minimum and 1200 as the actual time when a display came 1.2 s after the last one. The cached
     * providers go through their own toTrackingValue.
     */
    override fun toAnalytics() = AnalyticsEvent(
        EventType.displayFailed,
        mutableMapOf<String, Any>(
            "type" to adType.toString(),
            "opportunityId" to opportunityId,
            "trackingId" to trackingId,
            "placement" to location,
            "waterfallSize" to size,
            "reason" to reason.reason,
            "lastVisitedPositionInWaterfall" to lastVisitedPositionInWaterfall,
            "cacheId" to cacheId,
            "cachedProviders" to cachedProviders.toTrackingValue(),
            "min_time_between_opportunities" to minTimeBetweenOpportunities,
            "actual_time_between_opportunities" to timeSinceLastOpportunity,
            "isCrosspromoWaterfall" to WaterfallType.primary.toTrackingValue(),
            "segment_id" to segment.id,
            "segment_tags" to segment.tagAsJson
        ).apply {
            // auctionRoutineId is added only when it is non-null, so a display without a routine
            // sends no such key.
            auctionRoutineId?.let { put("auctionRoutineId", it) }
        }
    )
}
