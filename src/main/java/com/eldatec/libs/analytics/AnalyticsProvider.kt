/*
 * Of these methods, AnalyticsManager calls only startSession, endSession and sendEvent with a name
 * and params.
 */
package com.eldatec.libs.analytics

import android.content.Context

/**
 * One analytics back end. [AnalyticsManager] hands each session and event call to every provider.
 */
interface AnalyticsProvider {

    fun startSession(context: Context)

    fun endSession(context: Context)

    fun sendEvent(eventName: String)

    fun sendEvent(eventName: String, params: Map<String, String>)

    fun sendEvent(eventName: String, params: Map<String, String>, dimensions: List<String>)

    fun sendEvent(eventName: String, params: Map<String, String>, dimensions: List<String>, value: Long)

    fun setValueForIdentifier(key: String, value: String)

    fun trackScreen(screenName: String)
}
