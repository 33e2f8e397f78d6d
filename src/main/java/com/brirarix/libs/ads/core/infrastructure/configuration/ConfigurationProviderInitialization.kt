/*
 * Gson fills these nullable provider initialization settings: a parallelization cap and an
 * initialization timeout in milliseconds.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class ConfigurationProviderInitialization (
        @SerializedName("max_parallelization") val maxParallelization: Int?,
        @SerializedName("init_timeout_in_milliseconds") val initTimeoutInMs: Int?
)
