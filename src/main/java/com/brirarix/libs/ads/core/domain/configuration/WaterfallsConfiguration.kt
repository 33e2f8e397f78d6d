/*
 * Groups the banner, interstitial and rewarded video waterfalls so a provider's presence can be
 * checked across all three.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class WaterfallsConfiguration(
    val bannersWaterfallConfig: WaterfallConfiguration,
    val interstitialWaterfallConfig: WaterfallConfiguration,
    val rewardedVideoWaterfallConfig: WaterfallConfiguration
) {
    /**
     * Short-circuits: stops at the first waterfall that holds the provider, so later ones are not
     * scanned.
     */
    fun hasPlacements(providerId: String): Boolean = bannersWaterfallConfig.hasPlacements(providerId)
            || interstitialWaterfallConfig.hasPlacements(providerId)
            || rewardedVideoWaterfallConfig.hasPlacements(providerId)
}
