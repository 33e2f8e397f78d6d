/*
 * Ties analytics sessions to a lifecycle: after bindToLifecycle, each ON_START starts a session
 * and each ON_STOP ends one, using the application context given at construction. To stop
 * tracking, call unbindFromLifecycle with the same lifecycle.
 */
package com.eldatec.libs.analytics

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.eldatec.libs.core.Logger

class AnalyticsLifecycleTracker (private val analyticsManager: AnalyticsManager, private val applicationContext: Context): LifecycleObserver {

    /**
     * If the lifecycle has already started, adding the observer replays ON_START, so a session
     * begins at once.
     */
    fun bindToLifecycle(lifecycle: Lifecycle) {
        lifecycle.addObserver(this)
    }

    fun unbindFromLifecycle(lifecycle: Lifecycle) {
        lifecycle.removeObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onForeground() {
        Logger.log(this, "`onForeground()` called")
        startAnalyticsSession()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onBackground() {
        Logger.log(this, "`onBackground()` called")
        endAnalyticsSession()
    }

    private fun startAnalyticsSession() {
        analyticsManager.startSession(applicationContext)
    }

    private fun endAnalyticsSession() {
        analyticsManager.endSession(applicationContext)
    }
}
