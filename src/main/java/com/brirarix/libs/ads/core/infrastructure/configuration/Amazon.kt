/*
 * Gson-mapped Amazon settings: a nullable app id and nullable slot definitions.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class Amazon(
    @SerializedName("app_id")
    val appId: String?,
    @SerializedName("slots")
    val slots: AmazonSlotsDTO?
)
