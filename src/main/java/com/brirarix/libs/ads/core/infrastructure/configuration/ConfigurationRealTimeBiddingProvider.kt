/*
 * Gson builds one real-time bidding provider entry: ids for itself and its application, plus a
 * nullable list of placements.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class ConfigurationRealTimeBiddingProvider (
        @SerializedName("id") val id: String?,
        @SerializedName("provider_application_id") val providerApplicationID: String?,
        @SerializedName("placements") val placements: List<ConfigurationPlacement>?
)
