/*
 * Gson model of the rewarded video settings in the ads configuration; keys missing from the JSON
 * leave their property null.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

/**
 * Status comes in three variants: general, paying users and first session; all durations are in
 * milliseconds.
 */
data class ConfigurationRewardedVideo(
        @SerializedName("status")
        val status: String?,

        @SerializedName("status_for_paying_users")
        val statusForPayingUser: String?,

        @SerializedName("status_first_session")
        val statusFirstSession: String?,

        @SerializedName("cache_timeout_in_milliseconds")
        val cacheTimeoutInMilliseconds: Int?,

        @SerializedName("max_cache_retries")
        val maxCacheRetries: Int?,

        @SerializedName("max_wait_for_view_close_in_milliseconds")
        val maxWaitForViewCloseInMilliseconds: Long?
)
