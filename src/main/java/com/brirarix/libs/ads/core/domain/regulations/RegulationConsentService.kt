/*
 * Adds start-up and the flag setter to the reader contract.
 */
package com.brirarix.libs.ads.core.domain.regulations

interface RegulationConsentService : RegulationConsentReader {
    fun start()
    fun setUserCantGiveGDPRConsent(status: Boolean)
}
