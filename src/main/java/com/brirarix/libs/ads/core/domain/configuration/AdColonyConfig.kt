/*
 * Holds AdColony settings as an AdsProviderConfig: the shared provider fields have defaults, while
 * appId and all zone ids must be supplied.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class AdColonyConfig(
    override val id: AdsProvider = AdsProvider.ADCOLONY,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    override val status: AdsStatus = AdsStatus.ACTIVE,
    override val reasons: List<String> = listOf(),
    val appId: String,
    val zoneIds: List<String>,
    val interstitialZoneId: String,
    val rewardedVideoZoneId: String
) : AdsProviderConfig
