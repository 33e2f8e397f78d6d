/*
 * Gson fills an id and a placement id from JSON; a missing key leaves null.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class ConfigurationEntry(
        @SerializedName("id")
        val id: String?,
        @SerializedName("placement_id")
        val placementId: String?
)
