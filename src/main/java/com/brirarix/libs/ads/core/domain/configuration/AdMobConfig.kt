/*
 * Holds AdMob settings as an AdsProviderConfig; every field has a default, so AdMobConfig() alone
 * builds a complete instance.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class AdMobConfig(
    override val id: AdsProvider = AdsProvider.ADMOB,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    override val status: AdsStatus = AdsStatus.ACTIVE,
    override val reasons: List<String> = listOf()
) : AdsProviderConfig
