/*
 * Gson maps the JSON keys id and media_type onto this placement; either may be null.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class ConfigurationPlacement (
        @SerializedName("id") val id: String?,
        @SerializedName("media_type") val mediaType: ConfigurationMediaType?
)
