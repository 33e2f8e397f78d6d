/*
 * Gson wrapper for the unit_id object; null when absent.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class ConfigurationMopub(
        @SerializedName("unit_id")
        val unitId: ConfigurationMopubUnitId?
)
