/*
 * Records a successful latency measurement, holding the duration, the provider init
 * parallelization limit and the retry attempt, and turns them into a cadsLatency analytics event.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable

data class CadsLatencySuccessEvent(
        val duration: Long,
        val providerInitMaxParallelization: Int,
        val retryAttempt: Int
) : Trackeable {

    override fun toAnalytics(): AnalyticsEvent {
        // Shares the cadsLatency type with the failure event but has no error key and adds
        // providerInitMaxParallelization.
        return AnalyticsEvent(
                EventType.cadsLatency,
                mapOf(
                        "duration" to duration,
                        "providerInitMaxParallelization" to providerInitMaxParallelization,
                        "retryAttempt" to retryAttempt
                )
        )
    }


}
