/*
 * Links GDPR consent changes to analytics: once subscribed, each consent update reporting Granted
 * sends a UserDataConsent event through the given AnalyticsManager.
 */
package com.eldatec.libs.analytics

import com.eldatec.libs.gdpr.GDPRHelper
import com.eldatec.libs.gdpr.OnShouldAskForConsentListener

object AnalyticsGDPRSubscriber {

    @JvmStatic
    fun subscribe(analytics: AnalyticsManager, gdprHelper: GDPRHelper) {
        gdprHelper.addListener(object: OnShouldAskForConsentListener {
            override fun gdprConsentStatusUpdated(consentStatus: GDPRHelper.ConsentStatus) {
                // Other statuses send nothing, and a repeated Granted update sends the event again
                // because nothing checks for duplicates.
                if (consentStatus == GDPRHelper.ConsentStatus.Granted) sendGDPRGrantedEvent(analytics)
            }
            // Only the consent status matters here, so changes to whether consent should be asked
            // are ignored.
            override fun shouldAskForConsentUpdated(shouldAsk: Boolean) {}
        })
    }

    private fun sendGDPRGrantedEvent(analytics: AnalyticsManager) {
        val event = "UserDataConsent"
        val params = mapOf("type" to "AdvertisingIDForTargetedAds")
        analytics.sendEvent(event, params)
    }
}
