/*
 * Builds the bidRequest analytics event for a bid an adapter asks for. It uses the same type,
 * provider, placement and isRTB keys as RtbBidLatencyEvent, so the two events can be paired.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable

/**
 * Sent by an adapter when it asks its network for a bid.
 */
data class RtbBidRequestEvent(
    val adType: AdType,
    val providerId: String,
    val placementId: String,
    val providerType: ProviderType
) : Trackeable {

    /**
     * adType is sent through its toString.
     */
    override fun toAnalytics() = AnalyticsEvent(
        EventType.bidRequest,
        mapOf(
            "type" to adType.toString(),
            "provider" to providerId,
            "provider_placement_id" to placementId,
            "isRTB" to providerType.toTrackingValue()
        )
    )
}
