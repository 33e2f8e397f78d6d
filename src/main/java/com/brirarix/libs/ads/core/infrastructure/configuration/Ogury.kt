/*
 * Ogury settings parsed by Gson from the asset_key JSON field.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class Ogury(
    @SerializedName("asset_key")
    val assetKey: String?
)
