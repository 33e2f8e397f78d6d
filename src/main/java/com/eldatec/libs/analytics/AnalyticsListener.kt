/*
 * No-op analytics callbacks, so subclasses override only the session or event hooks they need.
 */
package com.eldatec.libs.analytics

@Suppress("EmptyFunctionBlock")
open class AnalyticsListener {
    open fun onSessionStarted() {}

    open fun onSessionEnded() {}

    open fun onEventPosted(name: String, params: Map<String, String>, unique: Boolean) {}
}
