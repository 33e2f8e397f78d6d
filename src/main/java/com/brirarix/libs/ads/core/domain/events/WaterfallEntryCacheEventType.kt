/*
 * Maps each entry cache step to the EventType that WaterfallEntryCacheEvent is sent under; for
 * example, failure maps to cacheFail.
 */
package com.brirarix.libs.ads.core.domain.events

import com.brirarix.libs.ads.core.domain.analytics.EventType

/**
 * Step of one waterfall entry's cache, each with its analytics type.
 */
enum class WaterfallEntryCacheEventType(val eventType: EventType) {
    request(EventType.cacheRequest),
    success(EventType.cacheSuccess),
    failure(EventType.cacheFail),
    timeout(EventType.cacheTimeout)
}
