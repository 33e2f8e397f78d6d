/*
 * Settings for the Chartboost provider, with the four shared AdsProviderConfig fields given
 * defaults.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class ChartboostConfig(
    override val id: AdsProvider = AdsProvider.CHARTBOOST,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    override val status: AdsStatus = AdsStatus.ACTIVE,
    override val reasons: List<String> = emptyList(),

    val appId: String,
    val signature: String
) : AdsProviderConfig
