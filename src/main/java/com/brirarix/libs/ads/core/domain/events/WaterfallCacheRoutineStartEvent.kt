/*
 * Reports the start of a waterfall cache routine as a cacheRoutineStart analytics event.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable
import com.brirarix.libs.ads.core.domain.configuration.Segment
import com.brirarix.libs.ads.core.domain.waterfalls.CacheExecutionSource

/**
 * Sent when a waterfall cache routine starts.
 */
data class WaterfallCacheRoutineStartEvent(
    val routineId: String,
    val adType: AdType,
    val trackingId: String,
    val definitionsCount: Int,
    val source: CacheExecutionSource,
    val segment: Segment
) : Trackeable {

    /**
     * routineId is sent under "cacheId" and definitionsCount under "waterfallSize", the same keys
     * the finish event uses for its cache id and size. isCrosspromoWaterfall is fixed at the
     * primary value 0.
     */
    override fun toAnalytics() = AnalyticsEvent(
        EventType.cacheRoutineStart,
        mapOf(
            "cacheId" to routineId,
            "type" to adType.toString(),
            "trackingId" to trackingId,
            "waterfallSize" to definitionsCount,
            "isCrosspromoWaterfall" to WaterfallType.primary.toTrackingValue(),
            "source" to source.name,
            "segment_id" to segment.id,
            "segment_tags" to segment.tagAsJson
        )
    )
}
