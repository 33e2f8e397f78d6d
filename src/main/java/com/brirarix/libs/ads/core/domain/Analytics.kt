/*
 * Declares the sink that every tracked analytics event ends in, one call per event.
 */
package com.brirarix.libs.ads.core.domain

/**
 * An analytics sink: receives each tracked event by its long name with its params.
 */
interface Analytics {
    fun sendEvent(eventName: String, eventParams: Map<String, Any>)
}
