/*
 * Receives the final consent status, which may be null.
 */
package com.eldatec.libs.gdpr

/**
 * Called once by [GDPRHelper] when consent no longer needs to be asked for.
 */
interface OnConsentResolvedCallback {

    fun onConsentResolved(status: GDPRHelper.ConsentStatus?)
}
