/*
 * Bundles the rewarded video, interstitial and banner settings into one value.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class MediaTypes(
    val rewardedVideosConfig: RewardedVideosConfig,
    val interstitialsConfig: InterstitialsConfig,
    val bannersConfig: BannersConfig
)
