/*
 * Reports the end of the initialization routine as an analytics event whose only parameter is its
 * duration.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable

data class InitializationRoutineFinishedEvent(val duration: Long) : Trackeable {

    override fun toAnalytics() = AnalyticsEvent(
        EventType.initializationRoutineFinished,
        mapOf("duration" to duration)
    )
}
