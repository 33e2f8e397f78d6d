/*
 * Turns the end of one banner load into an analytics event.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable
import com.brirarix.libs.ads.core.domain.banner.DisplayBannerResult

/**
 * Ends a banner load; the result is sent as FILL or NO_FILL.
 */
data class BannerPreloadRoutineFinishedEvent(
    val opportunityId: String,
    val trackingId: String?,
    val location: String,
    val waterfallSize: Int,
    val result: DisplayBannerResult,
    val rotationCount: Int
) : Trackeable {

    /**
     * A null trackingId is sent as an empty string. location is sent under placement, the rotation
     * count is sent as given, and the result is sent through its toString.
     */
    override fun toAnalytics() = AnalyticsEvent(
        EventType.bannerPreloadRoutineFinished,
        mapOf(
            "trackingId" to trackingId.orEmpty(),
            "waterfallSize" to waterfallSize,
            "opportunityId" to opportunityId,
            "placement" to location,
            "rotationCount" to rotationCount,
            "bannerPreloadRoutineResult" to result.toString()
        )
    )
}
