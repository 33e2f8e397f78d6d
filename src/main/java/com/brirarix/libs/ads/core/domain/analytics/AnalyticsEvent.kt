/*
 * Pairs an analytics event type with the parameters sent along with it.
 */
package com.brirarix.libs.ads.core.domain.analytics

data class AnalyticsEvent(val type: EventType, val params: Map<String, Any>)
