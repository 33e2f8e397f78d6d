/*
 * Groups the banner ad settings: statuses for different audience cases, plus millisecond timings
 * for caching, spacing reloads and auction waits.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class BannersConfig(
    val status: AdsStatus,
    val statusForPayingUsers: AdsStatus,
    val statusForFirstSession: AdsStatus,
    val ignoreStopRotation: AdsStatus,
    val cacheTimeoutInMilliseconds: Int,
    val timeBetweenReloadsInMilliseconds: Int,
    val auctionWaitTimeoutInMilliseconds: Int
)
