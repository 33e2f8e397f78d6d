/*
 * Describes the start of a banner preload routine and converts it into a bannerPreloadRoutineStart
 * analytics event whose attribute map is built from these fields.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable

data class BannerPreloadRoutineStartEvent(
    val opportunityId: String,
    val trackingId: String?,
    val location: String,
    val waterfallSize: Int,
    val rotationCount: Int
) : Trackeable {

  override fun toAnalytics(): AnalyticsEvent {
    // location is sent under the key placement, and a null trackingId becomes an empty string, so
    // the key is always present.
    return AnalyticsEvent(
        EventType.bannerPreloadRoutineStart,
        mapOf(
            "trackingId" to trackingId.orEmpty(),
            "waterfallSize" to waterfallSize,
            "opportunityId" to opportunityId,
            "placement" to location,
            "rotationCount" to rotationCount
        )
    )
  }

}
