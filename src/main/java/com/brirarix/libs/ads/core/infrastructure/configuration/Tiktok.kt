/*
 * Tiktok settings parsed by Gson from the app_id and app_name fields.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class Tiktok(
    @SerializedName("app_id")
    val appId: String?,
    @SerializedName("app_name")
    val appName: String?
)
