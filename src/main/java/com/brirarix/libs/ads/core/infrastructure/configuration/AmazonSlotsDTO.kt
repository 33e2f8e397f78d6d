/*
 * Gson fills interstitial and rewarded_video from their JSON keys; either stays null when absent.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class AmazonSlotsDTO(@SerializedName("interstitial") val interstitial: String?,
                          @SerializedName("rewarded_video") val rewardedVideo: String?) {
}
