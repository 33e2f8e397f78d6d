/*
 * Describes one missed ad opportunity and renders it in two ways. One is an analytics event of
 * type missedOpportunity carrying waterfall position, cache and segment details. The other is a
 * viewFail notification holding only the ad type and tag. Each conversion builds a new object from
 * the fields on every call.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable
import com.brirarix.libs.ads.core.domain.configuration.Segment
import com.brirarix.libs.ads.core.domain.waterfalls.CachedProvider
import com.brirarix.libs.ads.core.domain.waterfalls.toTrackingValue

data class MissedOpportunityEvent(
    val adType: AdType,
    val opportunityId: String,
    val trackingId: String?,
    val tag: String,
    val waterfallSize: Int,
    val lastVisitedPositionInWaterfall: Int,
    val cacheId: String,
    val cachedProviders: List<CachedProvider>,
    val auctionRoutineId: String?,
    val segment: Segment
) : Trackeable, Notificable {

    /**
     * The map is mutable so the optional key can be added afterwards by apply; a null trackingId
     * is still sent, converted by orEmpty.
     */
    override fun toAnalytics() = AnalyticsEvent(
        EventType.missedOpportunity,
        mutableMapOf(
            "type" to adType.toString(),
            "opportunityId" to opportunityId,
            "trackingId" to trackingId.orEmpty(),
            "placement" to tag,
            "waterfallSize" to waterfallSize,
            "lastVisitedPositionInWaterfall" to lastVisitedPositionInWaterfall,
            "cacheId" to cacheId,
            "isCrosspromoWaterfall" to WaterfallType.primary.toTrackingValue(),
            "cachedProviders" to cachedProviders.toTrackingValue(),
            "segment_id" to segment.id,
            "segment_tags" to segment.tagAsJson
        ).apply {
            // auctionRoutineId appears only when non-null, so readers of this map must handle the
            // key being absent.
            auctionRoutineId?.let {
                put("auctionRoutineId", it)
            }
        }
    )

    override fun toNotificationEvent() = NotificationEvent(
        type = NotificationEventType.viewFail,
        params = NotificationEventParams(adType, tag)
    )
}
