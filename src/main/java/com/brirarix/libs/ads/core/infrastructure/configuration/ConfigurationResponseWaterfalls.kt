/*
 * Groups one waterfall per ad format (rewarded video, interstitial, banner); any format whose key
 * is missing comes out null.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class ConfigurationResponseWaterfalls(
    @SerializedName("rewarded_video")
    val rewardedVideo: ConfigurationWaterfall?,
    @SerializedName("interstitial")
    val interstitial: ConfigurationWaterfall?,
    @SerializedName("banner")
    val banner: ConfigurationWaterfall?
)
