/*
 * Gson reads the JSON "key" field into key, null when missing.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class Applovin(
    @SerializedName("key") val key: String?
)
