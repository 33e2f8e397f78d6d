/*
 * AppLovin provider config: it defaults to active, invalid test mode and no reasons, and only key
 * must be given.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class AppLovinConfig(
    override val id: AdsProvider = AdsProvider.APPLOVIN,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    override val status: AdsStatus = AdsStatus.ACTIVE,
    override val reasons: List<String> = emptyList(),
    val key: String
) : AdsProviderConfig
