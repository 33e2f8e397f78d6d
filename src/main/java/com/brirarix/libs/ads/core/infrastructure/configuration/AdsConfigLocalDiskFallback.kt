/*
 * Stores an AdsConfig as Gson JSON in SharedPreferences, keyed by the SDK version string, and
 * reads it back as a fallback. store serializes the config and writes it asynchronously through
 * apply. get returns the disabled config when nothing is stored under that version or when
 * decoding fails, and it logs the decode error.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import android.content.SharedPreferences

import com.google.gson.Gson
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsConfigFallbackRepo
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

internal class AdsConfigLocalDiskFallback(
    private val preferences: SharedPreferences,
    private val gson: Gson
) : AdsConfigFallbackRepo {

    private val log = Logger(AdsConfigLocalDiskFallback::class, LoggingPackage.CONFIG)

    override fun store(sdkVersion: String, adsConfig: AdsConfig) =
        preferences.edit().putString(sdkVersion, gson.toJson(adsConfig)).apply()

    override fun get(sdkVersion: String): AdsConfig {
        // A missing key yields the default value, so both missing and empty entries take the
        // disabled branch below.
        val rawAdsConfiguration: String? = preferences.getString(sdkVersion, "")
        return when {
            rawAdsConfiguration.isNullOrEmpty() -> AdsConfig.disabledConfig()

            else -> try {
                gson.fromJson(rawAdsConfiguration, AdsConfig::class.java)
            } catch (exc: Throwable) {
                log.error(
                    "error decoding saved adsconfig",
                    mapOf("type" to LogType.EXCHANGE, "sdkVersion" to sdkVersion),
                    exc
                )
                AdsConfig.disabledConfig()
            }
        }
    }
}
