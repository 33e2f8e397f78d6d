/*
 * Ironsource settings parsed by Gson from the app_key JSON field.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class Ironsource(
    @SerializedName("app_key")
    val appKey: String?
)
