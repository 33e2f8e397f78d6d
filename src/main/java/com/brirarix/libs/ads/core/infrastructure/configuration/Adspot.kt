/*
 * Gson-mapped Adspot settings: app id plus interstitial and rewarded video placement ids, each
 * nullable when absent from the JSON.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class Adspot(
    @SerializedName("app_id")
    val appId: String?,
    @SerializedName("interstitial_placement_id")
    val interstitialPlacementId: String?,
    @SerializedName("rewarded_video_placement_id")
    val rewardedVideoPlacementId: String?
)
