/*
 * Models one show event of an ad and converts it two ways: into an analytics event typed by the
 * name's tracking type, and into a notification for the host's listeners. Both conversions read
 * the same fields. Analytics carries the full waterfall, auction and segment context, while the
 * notification keeps only the ad type and location.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.ImpressionType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable
import com.brirarix.libs.ads.core.domain.banner.RefreshBannerStatus
import com.brirarix.libs.ads.core.domain.configuration.Segment
import com.brirarix.libs.ads.core.domain.providers.AdShowEventName

/**
 * One show event of an ad (request, start, click, close, completion, reward, error), tracked by its
 * name's analytics type and notified to the host's listeners.
 */
data class DisplayEvent(
    val name: AdShowEventName,
    val adType: AdType,
    val opportunity: String,
    val trackingId: String?,
    val providerId: String,
    val placementId: String,
    val position: Int,
    val totalPositions: Int,
    val providerType: ProviderType,
    val location: String,
    val cacheId: String,
    val impressionType: ImpressionType,
    val duration: Long?,
    val auctionId: String,
    val failureReason: String?,
    val auctionRoutineId: String?,
    val segment: Segment,
    val refreshBannerStatus: RefreshBannerStatus? = null
) : Trackeable, Notificable {

    /**
     * type and provider are read-only aliases of name and providerId, and take no part in equals
     * or copy.
     */
    val type: AdShowEventName
        get() = name

    val provider: String
        get() = providerId

    /**
     * Required keys go in first, and the map is mutable so that optional keys can be added
     * afterwards. isCrosspromoWaterfall always carries the primary waterfall's value here.
     */
    override fun toAnalytics() = AnalyticsEvent(
        name.toTrackingEventType(),
        mutableMapOf<String, Any>(
            "type" to adType.toString(),
            "opportunityId" to opportunity,
            "trackingId" to trackingId.orEmpty(),
            "provider" to providerId,
            "provider_placement_id" to placementId,
            "waterfallPosition" to position,
            "waterfallSize" to totalPositions,
            "isRTB" to providerType.toTrackingValue(),
            "placement" to location,
            "cacheId" to cacheId,
            "impressionType" to impressionType.toTrackingValue(),
            "auctionId" to auctionId,
            "isCrosspromoWaterfall" to WaterfallType.primary.toTrackingValue(),
            "segment_id" to segment.id,
            "segment_tags" to segment.tagAsJson
        ).apply {
            // Null optional values are left out rather than sent empty, e.g. a null duration adds
            // no duration key; failureReason is sent under error.
            duration?.let { put("duration", it) }
            failureReason?.let { put("error", it) }
            auctionRoutineId?.let { put("auctionRoutineId", it) }
            refreshBannerStatus?.let { put("bannerPreloadRoutineStatus", it.toString()) }
        }
    )

    /**
     * Errors and requests have no listener of their own: a failure reaches the host once, through
     * MissedOpportunityEvent.
     */
    override fun toNotificationEvent() = NotificationEvent(
        type = when (name) {
            // Every name is matched with no else branch, so adding a show event name will not
            // compile until it is mapped here.
            AdShowEventName.ViewStarted -> NotificationEventType.viewStart
            AdShowEventName.ViewClicked -> NotificationEventType.viewClick
            AdShowEventName.ViewClosed -> NotificationEventType.viewClose
            AdShowEventName.ViewCompleted -> NotificationEventType.viewCompleted
            AdShowEventName.VideoRewarded -> NotificationEventType.videoRewarded
            AdShowEventName.VideoNotRewarded -> NotificationEventType.videoNotRewarded
            AdShowEventName.ViewError, AdShowEventName.ViewRequest -> NotificationEventType.notValidType
        },
        params = NotificationEventParams(adType, location)
    )
}
