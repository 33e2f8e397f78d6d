/*
 * Reports the end of a waterfall cache routine in two forms: as a cacheRoutineFinished analytics
 * event, and through Notificable as a ready or notReady notification for the ad type. Both are
 * built from the same fields, but the notification uses only the result and the ad type.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable
import com.brirarix.libs.ads.core.domain.configuration.Segment
import com.brirarix.libs.ads.core.domain.waterfalls.CacheExecutionSource

/**
 * Sent when a waterfall cache routine ends, filled by the given provider or not filled. A filled
 * routine tells the host's listener the ad type is ready.
 */
data class WaterfallCacheRoutineFinishEvent(
    val cacheId: String,
    val adType: AdType,
    val trackingId: String,
    val waterfallSize: Int,
    val duration: Long,
    val lastVisitedPositionInWaterfall: Int,
    val cacheRoutineResult: WaterfallExecutionResult,
    val providerId: String,
    val placementId: String,
    val source: CacheExecutionSource,
    val segment: Segment
) : Trackeable, Notificable {

    /**
     * Uses the same cacheId, type, trackingId, waterfallSize, source and segment keys as the start
     * event, so a start and its finish share a cacheId value. The result is sent by enum name,
     * filled or notFilled.
     */
    override fun toAnalytics() = AnalyticsEvent(
        EventType.cacheRoutineFinished,
        mapOf(
            "cacheId" to cacheId,
            "type" to adType.toString(),
            "trackingId" to trackingId,
            "waterfallSize" to waterfallSize,
            "duration" to duration,
            "lastVisitedPositionInWaterfall" to lastVisitedPositionInWaterfall,
            "cacheRoutineResult" to cacheRoutineResult.name,
            "provider" to providerId,
            "provider_placement_id" to placementId,
            "isCrosspromoWaterfall" to WaterfallType.primary.toTrackingValue(),
            "source" to source.name,
            "segment_id" to segment.id,
            "segment_tags" to segment.tagAsJson
        )
    )

    /**
     * Only filled maps to ready; notFilled gives notReady. The second params argument is always an
     * empty string here.
     */
    override fun toNotificationEvent() = NotificationEvent(
        type = if (cacheRoutineResult == WaterfallExecutionResult.filled) NotificationEventType.ready
        else NotificationEventType.notReady,
        params = NotificationEventParams(adType, "")
    )
}
