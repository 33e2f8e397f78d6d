/*
 * Gson model for account and interstitial placement ids, each null when missing from the JSON.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class Inmobi(
    @SerializedName("account_id") val accountId: String?,
    @SerializedName("interstitial_placement_id") val interstitialPlacementId: String?
)
