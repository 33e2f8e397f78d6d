/*
 * Gson maps banner settings from snake_case JSON keys: four status strings and four integer values
 * for timeouts, retries, reload spacing and auction waits.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

/**
 * Each property is nullable, so a key left out of the JSON yields null rather than zero; some
 * names differ from their keys, e.g. ignoreStopRotation reads status_ignoring_stop_rotation, so
 * renaming a property keeps the mapping while editing an annotation changes it.
 */
data class ConfigurationBanner(
    @SerializedName("status") val status: String?,
    @SerializedName("status_for_paying_users") val statusForPayingUser: String?,
    @SerializedName("status_first_session") val statusFirstSession: String?,
    @SerializedName("status_ignoring_stop_rotation") val ignoreStopRotation: String?,
    @SerializedName("cache_timeout_in_milliseconds") val cacheTimeoutInMilliseconds: Int?,
    @SerializedName("max_cache_retries") val maxCacheRetries: Int?,
    @SerializedName("time_between_reloads_in_milliseconds") val timeBetweenReloadsInMilliseconds: Int?,
    @SerializedName("auction_wait_timeout_in_milliseconds") val auctionWaitTimeoutInMilliseconds: Int?
) {}
