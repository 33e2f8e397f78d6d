/*
 * Turns an app lifecycle transition into an analytics event of type lifeCycleEvent.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable

/**
 * The app entered a lifecycle state; the state name is sent under "status".
 */
data class LifeCycleEvent(val state: LifeCycleState) : Trackeable {

    /**
     * The constant's name is sent as it stands, so renaming a LifeCycleState constant changes the
     * tracked status.
     */
    override fun toAnalytics() = AnalyticsEvent(
        EventType.lifeCycleEvent,
        mapOf("status" to state.name)
    )
}
