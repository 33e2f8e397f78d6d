/*
 * Holds AdSpot settings as an AdsProviderConfig: the shared provider fields have defaults, while
 * appId and both placement ids must be supplied.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class AdSpotConfig(
    override val id: AdsProvider = AdsProvider.ADSPOT,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    override val status: AdsStatus = AdsStatus.ACTIVE,
    override val reasons: List<String> = listOf(),
    val appId: String,
    val interstitialPlacementId: String,
    val rewardedVideoPlacementId: String
) : AdsProviderConfig
