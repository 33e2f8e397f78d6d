/*
 * Interstitial ad settings: statuses for all users, paying users and first-session users, plus
 * cache, interval, per-session and close-wait limits.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class InterstitialsConfig(
    val status: AdsStatus,
    val statusForPayingUsers: AdsStatus,
    val statusForFirstSession: AdsStatus,
    val cacheTimeoutInMilliseconds: Int,
    val minIntervalInMilliseconds: Int,
    val maxImpressionsPerSession: Int,
    val cacheMaxRetries: Int,
    val maxWaitForViewCloseInMilliseconds: Long
)
