/*
 * Current GDPR, COPPA and flag state, plus the analytics fields built from it.
 */
package com.brirarix.libs.ads.core.domain.regulations

interface RegulationConsentReader {
    var gdprConsent: GDPRConsent
    var coppaStatus: CoppaStatus
    val userCantGiveGDPRConsent: Boolean
    fun hasUserRegulation(regulation: String): Boolean
    val analyticsData: Map<String, Any>
}
