/*
 * Two separate notifications: a new consent status, and whether consent should now be asked.
 */
package com.eldatec.libs.gdpr

/**
 * Told by [GDPRHelper] when the consent status or the need to ask for consent changes.
 */
interface OnShouldAskForConsentListener {

    fun gdprConsentStatusUpdated(consentStatus: GDPRHelper.ConsentStatus)

    fun shouldAskForConsentUpdated(shouldAsk: Boolean)
}
