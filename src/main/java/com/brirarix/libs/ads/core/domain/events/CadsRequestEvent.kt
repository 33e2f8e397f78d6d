/*
 * Analytics event for a request that carries no data, so it always yields a cadsRequest event with
 * an empty attribute map.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.analytics.AnalyticsEvent
import com.brirarix.libs.ads.core.domain.analytics.EventType
import com.brirarix.libs.ads.core.domain.analytics.Trackeable

class CadsRequestEvent : Trackeable {

    override fun toAnalytics(): AnalyticsEvent {
        return AnalyticsEvent(
                EventType.cadsRequest,
                emptyMap()
        )
    }

}
