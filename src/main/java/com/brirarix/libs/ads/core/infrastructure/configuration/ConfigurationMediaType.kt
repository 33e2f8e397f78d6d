/*
 * Ad formats that configuration JSON can name, matched by Gson.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Keeps shrinking from stripping the constants Gson resolves by reflection.
 */
@Keep
enum class ConfigurationMediaType(val mediaType: String) {
    /**
     * Gson maps this JSON string here; mediaType repeats it for code.
     */
    @SerializedName("banner")
    BANNER("banner"),
    @SerializedName("interstitial")
    INTERSTITIAL("interstitial"),
    @SerializedName("rewarded_video")
    REWARDED_VIDEO("rewarded_video")
}
