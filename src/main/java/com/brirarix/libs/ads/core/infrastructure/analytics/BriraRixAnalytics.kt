/*
 * Connects the library's Analytics and lifecycle hooks to AnalyticsManager, so that activity start
 * and stop open and close a session with the stored context.
 */
package com.brirarix.libs.ads.core.infrastructure.analytics

import android.content.Context
import com.brirarix.libs.analytics.AnalyticsManager
import java.util.HashMap

class BriraRixAnalytics(private val context: Context, private val smAnalytics: AnalyticsManager) : DefaultBriraRixAnalytics {
  override fun onActivityStart() {
    smAnalytics.startSession(context)
  }

  override fun onActivityStop() {
    smAnalytics.endSession(context)
  }

  override fun sendEvent(eventName: String, eventParams: Map<String, Any>) {
    // AnalyticsManager takes string values, so each parameter goes through toString, for example 3
    // becomes "3".
    val newMap: MutableMap<String, String> = HashMap()
    for (entry in eventParams.entries) {
      newMap[entry.key] = entry.value.toString()
    }
    smAnalytics.sendEvent(eventName, newMap)
  }
}
