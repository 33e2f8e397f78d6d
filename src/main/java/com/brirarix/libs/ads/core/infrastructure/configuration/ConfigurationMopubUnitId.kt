/*
 * Gson reads one unit id string per ad format, keyed like ConfigurationMediaType's names; a
 * missing format is null.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class ConfigurationMopubUnitId(
        @SerializedName("rewarded_video")
        val rewardedVideo: String?,
        @SerializedName("interstitial")
        val interstitial: String?,
        @SerializedName("banner")
        val banner: String?
)
