/*
 * Turns a waterfall cache routine that was refused before starting into a cacheRoutineError
 * analytics event, carrying the failure reason's string along with the ad type, source and
 * segment.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable
import com.brirarix.libs.ads.core.domain.configuration.Segment
import com.brirarix.libs.ads.core.domain.waterfalls.CacheExecutionSource

/**
 * Sent when a waterfall cache routine is refused before it starts (policy or empty waterfall).
 */
data class WaterfallCacheRoutineErrorEvent(
    val adType: AdType,
    val trackingId: String?,
    val reason: DisplayFailedReason,
    val source: CacheExecutionSource,
    val segment: Segment
) : Trackeable {

    /**
     * A null trackingId is sent as an empty string. isCrosspromoWaterfall is always the primary
     * value 0, whatever the routine. The segment goes out as its id and its tagAsJson.
     */
    override fun toAnalytics() = AnalyticsEvent(
        EventType.cacheRoutineError,
        mapOf(
            "type" to adType.toString(),
            "trackingId" to trackingId.orEmpty(),
            "reason" to reason.reason,
            "isCrosspromoWaterfall" to WaterfallType.primary.toTrackingValue(),
            "source" to source.name,
            "segment_id" to segment.id,
            "segment_tags" to segment.tagAsJson
        )
    )
}
