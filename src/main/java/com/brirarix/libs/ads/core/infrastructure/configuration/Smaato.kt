/*
 * Smaato settings parsed by Gson from the publisher_id JSON field.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class Smaato(
    @SerializedName("publisher_id")
    val publisherId: String?
)
