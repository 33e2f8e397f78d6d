/*
 * Builds the bidLatency analytics event for one bid request an adapter made, turning the optional
 * error into a plain string.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable

/**
 * Sent by an adapter when its network answered a bid request (error is null) or failed.
 */
data class RtbBidLatencyEvent(
    val adType: AdType,
    val providerId: String,
    val placementId: String,
    val providerType: ProviderType,
    val error: Throwable?,
    val duration: Long
) : Trackeable {

    /**
     * A null error, or an error with a null message, is sent as an empty string, so the "error"
     * key is always present. isRTB carries the provider type's tracking value.
     */
    override fun toAnalytics() = AnalyticsEvent(
        EventType.bidLatency,
        mapOf(
            "type" to adType.toString(),
            "provider" to providerId,
            "provider_placement_id" to placementId,
            "isRTB" to providerType.toTrackingValue(),
            "error" to error?.message.orEmpty(),
            "duration" to duration
        )
    )
}
