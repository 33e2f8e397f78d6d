/*
 * Gson reads a mode string plus an optional nested ConfigurationMopub under "mopub".
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class CofigurationRender(@SerializedName("mode") val mode: String?,
                              @SerializedName("mopub") val mopub: ConfigurationMopub?)
