/*
 * Groups a status, an opening one-time ad and waterfall settings, none of them defaulted.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class CrosspromoConfiguration(
    val status: AdsStatus,
    val openingOneTimeAd: OpeningOneTimeAd,
    val waterfallsConfiguration: WaterfallsConfiguration
)
