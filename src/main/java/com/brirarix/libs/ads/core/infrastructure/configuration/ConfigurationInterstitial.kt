/*
 * Gson maps interstitial settings from JSON: three status strings for different user groups, plus
 * numeric limits on cache retries and timeouts, spacing between ads, impressions per session and
 * waiting for a view to close.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so a key absent from the JSON arrives as null and callers must pick a
 * default.
 */
data class ConfigurationInterstitial(
        @SerializedName("status")
        val status: String?,
        @SerializedName("status_for_paying_users")
        val statusForPayingUsers: String?,
        @SerializedName("status_first_session")
        val statusFirstSession: String?,
        @SerializedName("max_cache_retries")
        val maxCacheRetries: Int?,
        @SerializedName("cache_timeout_in_milliseconds")
        val cacheTimeoutInMilliseconds: Int?,
        @SerializedName("min_interval_in_milliseconds")
        val minIntervalInMilliseconds: Int?,
        @SerializedName("max_impressions_per_session")
        val maxImpressionsPerSession: Int?,
        @SerializedName("max_wait_for_view_close_in_milliseconds")
        val maxWaitForViewCloseInMilliseconds: Long?
)
