/*
 * Forwards each AnalyticsProvider call straight to the static TopazClient: sessions, tagged
 * events, identifier values and screen views. The constructor flags are used only when
 * startSession finds the client uninitialized. In that case it initializes the client and installs
 * the session header creator. On later calls it only reopens the client, and endSession closes it.
 */
package com.eldatec.libs.analytics

import android.content.Context
import com.localytics.android.SupportedPlatforms
import com.localytics.android.TopazClient

class TopazAnalytics(
  private val singleActivity: Boolean,
  internal val platform: SupportedPlatforms,
  private val runningOnDebugMode: Boolean,
) : AnalyticsProvider {

  override fun startSession(context: Context) {
    // Once the client is initialized, this branch reopens it without passing the context or the
    // flags again.
    if (TopazClient.isInitialized()) TopazClient.open()
    else {
      TopazClient.init(context, singleActivity, platform, runningOnDebugMode)
      // The header creator is set only in this branch, right after init, and not on later opens.
      TopazClient.setSessionHeaderCreator(TopazSessionHeaderCreator)
    }
  }

  override fun endSession(context: Context) {
    TopazClient.close()
  }

  override fun sendEvent(eventName: String) {
    TopazClient.tagEvent(eventName)
  }

  override fun sendEvent(eventName: String, params: Map<String, String>) {
    TopazClient.tagEvent(eventName, params)
  }

  override fun sendEvent(eventName: String, params: Map<String, String>, dimensions: List<String>) {
    TopazClient.tagEvent(eventName, params, dimensions)
  }

  override fun sendEvent(
    eventName: String, params: Map<String, String>, dimensions: List<String>, value: Long,
  ) {
    TopazClient.tagEvent(eventName, params, dimensions, value)
  }

  override fun setValueForIdentifier(key: String, value: String) {
    TopazClient.setValueForIdentifier(key, value)
  }

  override fun trackScreen(screenName: String) {
    TopazClient.tagScreen(screenName)
  }
}
