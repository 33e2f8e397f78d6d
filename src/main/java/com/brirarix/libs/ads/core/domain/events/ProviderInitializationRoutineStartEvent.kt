/*
 * Reports the start of the provider initialization routine with its configured timeout and maximum
 * parallelization.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable

internal data class ProviderInitializationRoutineStartEvent(
    val maxParallelization: Int,
    val timeout: Int
) : Trackeable {

    override fun toAnalytics(): AnalyticsEvent {
        val eventType = EventType.providerInitializationRoutineStart
        // There is no duration key here; the finished event is the one that adds it.
        val eventData = mapOf(
            "configuredTimeout" to timeout,
            "providerInitMaxParallelization" to maxParallelization
        )

        return AnalyticsEvent(eventType, eventData)
    }
}
