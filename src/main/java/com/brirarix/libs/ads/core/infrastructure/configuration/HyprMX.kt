/*
 * Gson model whose distributor_id field maps to the nullable distributorId.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class HyprMX(
    @SerializedName("distributor_id") val distributorId: String?
)
