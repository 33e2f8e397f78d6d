/*
 * Mopub settings parsed by Gson from the ad_unit JSON field.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class Mopub(
    @SerializedName("ad_unit")
    val adUnit: String?
)
