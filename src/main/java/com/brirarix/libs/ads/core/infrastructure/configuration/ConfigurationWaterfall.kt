/*
 * Gson model of a waterfall: a tracking id, an ordered list of ConfigurationEntry items and tags,
 * each null when absent.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class ConfigurationWaterfall(
        @SerializedName("tracking_id")
        val trackingId: String?,

        @SerializedName("entries")
        val entries: List<ConfigurationEntry>?,

        @SerializedName("tags")
        val tags: List<String>?
)
