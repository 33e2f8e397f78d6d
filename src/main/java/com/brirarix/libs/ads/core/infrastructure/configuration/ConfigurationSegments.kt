/*
 * Holds an optional segment for each ad format, read from the banner, interstitial and
 * rewarded_video keys.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class ConfigurationSegments(
        @SerializedName("banner")
        val bannerSegment: ConfigurationSegment?,

        @SerializedName("interstitial")
        val interstitialSegment: ConfigurationSegment?,

        @SerializedName("rewarded_video")
        val rewardedSegment: ConfigurationSegment?
)
