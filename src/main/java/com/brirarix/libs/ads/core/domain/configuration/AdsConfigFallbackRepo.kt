/*
 * Keeps one AdsConfig per SDK version string for fallback lookup.
 */
package com.brirarix.libs.ads.core.domain.configuration

interface AdsConfigFallbackRepo {
    /**
     * Operator form allows repo[sdkVersion].
     */
    operator fun get(sdkVersion: String): AdsConfig
    fun store(sdkVersion: String, adsConfig: AdsConfig)
}
