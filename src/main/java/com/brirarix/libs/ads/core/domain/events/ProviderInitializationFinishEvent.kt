/*
 * Describes how initialization of one ad provider ended and turns it into an analytics event. The
 * payload map flattens the provider type to a 0 or 1 value and replaces a null error with an empty
 * string. It also serializes the inactive reasons list to a JSON string through the shared Gson
 * instance.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable
import com.brirarix.libs.ads.core.infrastructure.json.GsonProvider

internal data class ProviderInitializationFinishEvent(
    val providerId: String,
    val providerType: ProviderType,
    val result: ProviderInitializationExecutionResult,
    val duration: Long,
    val adapterVersion: String,
    val error: String? = null,
    val status: String,
    val inactiveReasons: List<String>
) : Trackeable {
    override fun toAnalytics(): AnalyticsEvent {
        val eventType = EventType.providerInitializationFinished
        // Every value stays a number or a string, so a list such as listOf("a") is sent as the
        // JSON text ["a"] rather than as a nested list.
        val eventData = mapOf(
            "provider" to providerId,
            "isRTB" to providerType.toTrackingValue(),
            "duration" to duration,
            "initializationResult" to result.result,
            "error" to (error ?: ""),
            "adapterVersion" to adapterVersion,
            "status" to status,
            "inactiveReasons" to GsonProvider.gsonInstance.toJson(inactiveReasons)
        )

        return AnalyticsEvent(eventType, eventData)
    }
}
