/*
 * Gson-parsed settings for a one-time opening ad: status, campaign, timeout.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

/**
 * mediaType stays a raw string, not ConfigurationMediaType, so values go unchecked.
 */
data class ConfigurationOpeningOneTimeAd(
        @SerializedName("status")
        val status: String?,
        @SerializedName("current_campaign")
        val currentCampaign: String?,
        @SerializedName("media_type")
        val mediaType: String?,
        @SerializedName("timeout_in_milliseconds")
        val timeoutInMilliseconds: Int?
)
