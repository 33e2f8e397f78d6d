/*
 * Immutable notification body describing one impression: publisher, app, SDK, user, timing, tags
 * and experiment data.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

import androidx.annotation.Keep

/**
 * Keep stops shrinkers from removing or renaming this class and its members.
 */
@Keep
data class ExchangeNotificationBody(
    val publisherId: String,
    val applicationId: String,
    val sdkProvider: String,
    val sdkVersion: String,
    val platform: String,
    val providerId: String,
    val mediaType: String,
    val user: ExchangeUserDataBody,
    val impressionId: String,
    val clientTimestamp: String,
    val extraInfo: ExchangeExtraInfo,
    val impressionPayload: String,
    val segmentId: String,
    val customTags: Set<String>,
    val experiments: Map<String, Any>,
    val appSetId: String
)
