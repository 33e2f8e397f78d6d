/*
 * Lists where the ad configuration came from; toTrackingCode returns each constant's own name,
 * spelled the same, as its string.
 */
package com.brirarix.libs.ads.core.domain.configuration

import androidx.annotation.Keep

@Keep
enum class AdsConfigSource {
    cads,
    localDisk,
    fallbackAdsDisabled,
    unknown;

    fun toTrackingCode() = when (this) {
        cads -> "cads"
        localDisk -> "localDisk"
        fallbackAdsDisabled -> "fallbackAdsDisabled"
        unknown -> "unknown"
    }
}
