/*
 * The shape every provider config shares: identity, test mode, activation status and reasons.
 */
package com.brirarix.libs.ads.core.domain.configuration

interface AdsProviderConfig {
    val id: AdsProvider
    val testMode: AdsProviderTestMode
    val status: AdsStatus
    val reasons: List<String>
}
