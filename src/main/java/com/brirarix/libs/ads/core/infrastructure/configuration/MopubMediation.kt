/*
 * Mopub mediation settings parsed by Gson from the ad_unit field.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class MopubMediation(
    @SerializedName("ad_unit")
    val adUnit: String?
)
