package com.brirarix.libs.ads.core.domain.analytics

import com.brirarix.libs.ads.core.domain.events.DomainEvent

/**
 * Domain event that can convert itself into an analytics event for tracking.
 */
interface Trackeable : DomainEvent {
    fun toAnalytics(): AnalyticsEvent
}
