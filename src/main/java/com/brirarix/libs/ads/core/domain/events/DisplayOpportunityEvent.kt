/*
 * Builds the view-opportunity analytics event for a request to show an ad. The defaults for the
 * rotation fields let callers without a rotation, such as DisplayTracker, leave them out.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable
import com.brirarix.libs.ads.core.domain.banner.RefreshBannerStatus
import com.brirarix.libs.ads.core.domain.configuration.Segment
import com.brirarix.libs.ads.core.domain.waterfalls.CachedProvider
import com.brirarix.libs.ads.core.domain.waterfalls.toTrackingValue

/**
 * The host asked to show an ad: one opportunity. size is the waterfall size.
 */
data class DisplayOpportunityEvent(
    val adType: AdType,
    val opportunityId: String,
    val trackingId: String,
    val location: String,
    val size: Int,
    val lastVisitedPositionInWaterfall: Int,
    val cacheId: String,
    val cachedProviders: List<CachedProvider>,
    val auctionRoutineId: String?,
    val rotationCount: Int = 0,
    val refreshBannerStatus: RefreshBannerStatus? = null,
    val segment: Segment
) : Trackeable {

    /**
     * rotationCount is always sent, as 0 when it was not given; the cached providers are converted
     * by their toTrackingValue.
     */
    override fun toAnalytics() = AnalyticsEvent(
        EventType.viewOpportunity,
        mutableMapOf<String, Any>(
            "type" to adType.toString(),
            "opportunityId" to opportunityId,
            "trackingId" to trackingId,
            "placement" to location,
            "waterfallSize" to size,
            "lastVisitedPositionInWaterfall" to lastVisitedPositionInWaterfall,
            "cacheId" to cacheId,
            "cachedProviders" to cachedProviders.toTrackingValue(),
            "rotationCount" to rotationCount,
            "isCrosspromoWaterfall" to WaterfallType.primary.toTrackingValue(),
            "segment_id" to segment.id,
            "segment_tags" to segment.tagAsJson
        ).apply {
            // Optional keys are added only when set: a null refreshBannerStatus adds no
            // bannerPreloadRoutineStatus key, and a set one is sent by its toString.
            auctionRoutineId?.let { put("auctionRoutineId", it) }
            refreshBannerStatus?.let { put("bannerPreloadRoutineStatus", it.toString()) }
        }
    )
}
