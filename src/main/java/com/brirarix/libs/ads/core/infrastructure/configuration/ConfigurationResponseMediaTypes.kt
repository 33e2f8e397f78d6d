/*
 * Gson maps the "banner", "rewarded_video" and "interstitial" JSON keys of a configuration
 * response onto nullable per-format settings.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

/**
 * A key missing from the JSON leaves its field null, so callers must null-check each format before
 * use.
 */
data class ConfigurationResponseMediaTypes(
  @SerializedName("banner") val banner: ConfigurationBanner?,
  @SerializedName("rewarded_video") val rewardedVideo: ConfigurationRewardedVideo?,
  @SerializedName("interstitial") val interstitial: ConfigurationInterstitial?
)
