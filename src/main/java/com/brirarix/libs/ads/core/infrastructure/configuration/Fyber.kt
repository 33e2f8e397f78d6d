/*
 * Gson model holding only the app_id value from the configuration, null when absent.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class Fyber(
        @SerializedName("app_id")
        val appId: String?
)
