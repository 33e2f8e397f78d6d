/*
 * Gson-mapped Adcolony settings: app id, zone id list, and interstitial and rewarded video zone
 * ids, each nullable when the JSON omits it.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class Adcolony(
    @SerializedName("app_id")
    val appId: String?,
    @SerializedName("zone_ids")
    val zoneIds: List<String>?,
    @SerializedName("interstitial_zone_id")
    val interstitialZoneID: String?,
    @SerializedName("rewarded_video_zone_id")
    val rewardedVideoZoneID: String?
)
