/*
 * Amazon slot identifiers for interstitial and rewarded video ads; both are required.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class AmazonSlotsConfig(
    val interstitial: String,
    val rewardedVideo: String
)
