/*
 * Keeps analytics events in memory; analytics() returns a copy, so callers cannot change the
 * stored list.
 */
package com.brirarix.libs.ads.core.domain.analytics

import com.brirarix.libs.ads.core.domain.Analytics

class AnalyticsRepository(initialAnalytics: List<Analytics> = listOf()) {

    private val _analytics = initialAnalytics.toMutableList()

    fun analytics() = _analytics.toList()

    fun add(analytics: Analytics) {
        this._analytics.add(analytics)
    }
}
