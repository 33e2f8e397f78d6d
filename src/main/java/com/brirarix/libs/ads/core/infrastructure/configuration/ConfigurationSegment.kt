/*
 * Gson model of one segment: an id and a set of tags, each null when missing.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class ConfigurationSegment(
        @SerializedName("id")
        val id: String?,

        @SerializedName("tags")
        val tags: Set<String>?
)
