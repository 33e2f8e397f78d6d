/*
 * Request body for an exchange bid auction, grouping publisher, app and SDK identity, device and
 * user data, provider data, failing providers, custom tags and experiments.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

import androidx.annotation.Keep

/**
 * Keep tells code shrinkers to leave this class and its fields unrenamed, so the field names used
 * as request keys stay as written.
 */
@Keep
internal data class ExchangeAuctionBody(
    val publisherId: String,
    val applicationId: String,
    val sdkProvider: String,
    val sdkVersion: String,
    val applicationVersion: String,
    val buildNumber: String,
    val platform: String,
    val providersData: List<Map<String, Any>>,
    val mediaType: String,
    val orientation: String,
    val device: ExchangeDeviceBody,
    val user: ExchangeUserDataBody,
    val testMode: Boolean,
    val extraInfo: ExchangeExtraInfo,
    val segmentId: String,
    val failingProviders: Set<String>,
    val customTags: Set<String>,
    val experiments: Map<String, Any>
)
