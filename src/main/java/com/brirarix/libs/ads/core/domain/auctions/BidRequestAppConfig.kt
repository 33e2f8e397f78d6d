/*
 * Identifies the publisher, application build and SDK sending a bid request, as plain strings.
 */
package com.brirarix.libs.ads.core.domain.auctions

data class BidRequestAppConfig(
    val publisherId: String,
    val applicationId: String,
    val sdkProvider: String,
    val sdkVersion: String,
    val applicationVersion: String,
    val buildNumber: String
)
