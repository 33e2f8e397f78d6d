/*
 * Records that initialization of a single provider has begun, carrying its id, bidding type and
 * adapter version into an analytics event.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable

internal data class ProviderInitializationStartEvent(
    val providerId: String,
    val providerType: ProviderType,
    val adapterVersion: String
) : Trackeable {

    override fun toAnalytics(): AnalyticsEvent {
        val eventType = EventType.providerInitializationStart
        val eventData = mapOf(
            "provider" to providerId,
            "isRTB" to providerType.toTrackingValue(),
            "adapterVersion" to adapterVersion
        )

        return AnalyticsEvent(eventType, eventData)
    }
}
