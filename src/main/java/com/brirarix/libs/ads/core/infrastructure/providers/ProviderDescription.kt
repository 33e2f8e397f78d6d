/*
 * One provider entry: the name used as the map key, the class to instantiate, and a short id read
 * from the JSON key short_id.
 */
package com.brirarix.libs.ads.core.infrastructure.providers

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ProviderDescription(
    val name: String,
    val classname: String,
    @SerializedName("short_id") val shortId: String
)
