/*
 * Maps an error response body whose message key carries the failure text.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class ConfigurationResponseError(
    @SerializedName("message") val message: String
)
