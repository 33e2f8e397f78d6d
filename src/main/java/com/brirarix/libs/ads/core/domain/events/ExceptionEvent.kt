/*
 * Wraps an error that nothing else handled as an analytics event.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable

/**
 * An error no other part handled; its description is sent under "error".
 */
data class ExceptionEvent(val e: Throwable) : Trackeable {

    /**
     * Sends Throwable.toString, which gives the class name, followed by the message when there is
     * one.
     */
    override fun toAnalytics() = AnalyticsEvent(
        EventType.exception,
        mapOf("error" to e.toString())
    )
}
