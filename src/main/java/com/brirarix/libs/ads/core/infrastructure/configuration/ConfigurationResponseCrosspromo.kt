/*
 * Holds the crosspromo section: a status string, an optional one-time opening ad, and waterfalls
 * in the same shape as the top-level ones.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class ConfigurationResponseCrosspromo(
    @SerializedName("status") val status: String?,
    @SerializedName("opening_one_time_ad") val openingOneTimeAd: ConfigurationOpeningOneTimeAd?,
    @SerializedName("waterfalls") val waterfalls: ConfigurationResponseWaterfalls?
)
