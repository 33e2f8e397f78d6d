/*
 * Fans sessions and events out to a fixed list of providers chosen at build time and to listeners
 * added later. The Builder decides the providers: with Topaz on, it also sets the global header
 * app id before creating TopazAnalytics. Header modifiers go to the global
 * TopazSessionHeaderCreator rather than to this instance.
 */
package com.eldatec.libs.analytics

import android.content.Context
import android.content.pm.ApplicationInfo
import com.eldatec.libs.core.Logger
import com.localytics.android.SupportedPlatforms
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Entry point of the analytics library: `AnalyticsManager.init(context, appId).withTopaz(true).finishInit()`.
 * Sessions and events go to each [AnalyticsProvider] and to each [AnalyticsListener].
 */
class AnalyticsManager private constructor(private val providers: List<AnalyticsProvider>) {
    /**
     * A listener is added only once. A listener added during a dispatch is missed by that
     * dispatch, which walks a snapshot.
     */
    private val listeners = CopyOnWriteArrayList<AnalyticsListener>()

    fun addListener(listener: AnalyticsListener) {
        listeners.addIfAbsent(listener)
    }

    /**
     * The modifier edits every session header built from now on.
     */
    fun addHeaderModifier(modifier: AnalyticsHeaderModifier) {
        // Modifiers live in the shared header object, so they apply to every manager in the
        // process.
        TopazSessionHeaderCreator.addHeaderModifier(modifier)
    }

    fun startSession(context: Context) {
        providers.forEach { it.startSession(context) }
        listeners.forEach { it.onSessionStarted() }
    }

    fun endSession(context: Context) {
        providers.forEach { it.endSession(context) }
        listeners.forEach { it.onSessionEnded() }
    }

    fun sendEvent(name: String, params: Map<String, String>) {
        post(Event(name, params))
    }

    /**
     * Logs the event, then hands it to the providers, then to the listeners along with its unique
     * flag.
     */
    private fun post(event: Event) {
        Logger.log(this, "event %s %s", event.name, event.params)
        providers.forEach { it.sendEvent(event.name, event.params) }
        listeners.forEach { it.onEventPosted(event.name, event.params, event.unique) }
    }

    /**
     * Collects the providers; [finishInit] makes the manager.
     */
    class Builder internal constructor(private val context: Context, private val appId: String) {
        /**
         * Without withTopaz(true) the manager has no providers, and only listeners receive calls.
         */
        private var topaz = false

        /** With true, sessions and events also go to Topaz ([TopazAnalytics]). */
        fun withTopaz(enabled: Boolean): Builder {
            topaz = enabled
            return this
        }

        fun finishInit(): AnalyticsManager {
            val providers = mutableListOf<AnalyticsProvider>()
            if (topaz) {
                TopazSessionHeaderCreator.appId = appId
                // True when the app is built debuggable; passed on to TopazAnalytics.
                val debug = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
                providers.add(TopazAnalytics(false, SupportedPlatforms.GOOGLE, debug))
            }
            return AnalyticsManager(providers)
        }
    }

    companion object {
        /**
         * Lets Java call AnalyticsManager.init directly. The Builder constructor is internal, so
         * this is the way in from outside the module.
         */
        @JvmStatic
        fun init(context: Context, appId: String): Builder = Builder(context, appId)
    }
}
