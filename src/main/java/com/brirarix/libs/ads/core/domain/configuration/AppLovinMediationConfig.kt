/*
 * Holds the APPLOVIN_MEDIATION provider settings, which default to ACTIVE status with no reasons
 * and need only the key.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class AppLovinMediationConfig(
    override val id: AdsProvider = AdsProvider.APPLOVIN_MEDIATION,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    override val status: AdsStatus = AdsStatus.ACTIVE,
    override val reasons: List<String> = emptyList(),
    val key: String
) : AdsProviderConfig
