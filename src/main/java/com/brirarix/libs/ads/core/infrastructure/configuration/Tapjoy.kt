/*
 * Tapjoy settings parsed by Gson from the app_key and app_id fields.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class Tapjoy(
    @SerializedName("app_key")
    val appKey: String?,
    @SerializedName("app_id")
    val appId: String?
)
