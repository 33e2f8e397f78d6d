/*
 * Rewarded video settings: ad status per user group, plus cache retry and view-close wait limits.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class RewardedVideosConfig(
    val status: AdsStatus,
    val statusForPayingUsers: AdsStatus,
    val statusForFirstSession: AdsStatus,
    val cacheTimeoutInMilliseconds: Int,
    val cacheMaxRetries: Int,
    val maxWaitForViewCloseInMilliseconds: Long
)
