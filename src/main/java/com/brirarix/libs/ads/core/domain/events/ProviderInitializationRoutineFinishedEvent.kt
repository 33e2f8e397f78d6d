/*
 * Reports the end of the whole provider initialization routine, carrying the configured timeout
 * and parallelization limit alongside the measured duration.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable

internal data class ProviderInitializationRoutineFinishedEvent(
    val maxParallelization: Int,
    val timeout: Int,
    val duration: Long
) : Trackeable {

    override fun toAnalytics(): AnalyticsEvent {
        val eventType = EventType.providerInitializationRoutineFinished
        // The timeout and parallelization keys match those of the routine start event, so both
        // records use the same field names.
        val eventData = mapOf(
            "configuredTimeout" to timeout,
            "duration" to duration,
            "providerInitMaxParallelization" to maxParallelization
        )

        return AnalyticsEvent(eventType, eventData)
    }
}
