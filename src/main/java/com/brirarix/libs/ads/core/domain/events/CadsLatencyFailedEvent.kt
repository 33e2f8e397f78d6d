/*
 * Records a failed latency measurement, holding the error, the duration and the retry attempt, and
 * turns them into an analytics event of type cadsLatency.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable

data class CadsLatencyFailedEvent(
        val error: Throwable,
        val duration: Long,
        val retryAttempt: Int
) : Trackeable {

    override fun toAnalytics(): AnalyticsEvent {
        // The error entry holds the Throwable object itself, not its message.
        return AnalyticsEvent(
                EventType.cadsLatency,
                mapOf(
                        "error" to error,
                        "duration" to duration,
                        "retryAttempt" to retryAttempt
                )
        )
    }

}
