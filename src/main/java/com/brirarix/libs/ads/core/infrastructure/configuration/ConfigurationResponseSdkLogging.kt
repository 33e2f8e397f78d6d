/*
 * Holds the SDK logging settings, status and level, that Gson reads from a configuration response.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class ConfigurationResponseSdkLogging(
    @SerializedName("status")
    val status: String?,
    @SerializedName("level")
    val level: String?
)
