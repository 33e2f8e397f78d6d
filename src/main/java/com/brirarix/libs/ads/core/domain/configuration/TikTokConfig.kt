/*
 * Carries the TikTok settings as an AdsProviderConfig, requiring appId and appName.
 */
package com.brirarix.libs.ads.core.domain.configuration

/**
 * Defaults are ACTIVE status, INVALID test mode and empty reasons, and id is TIKTOK unless
 * overridden.
 */
data class TikTokConfig(
    override val id: AdsProvider = AdsProvider.TIKTOK,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    override val status: AdsStatus = AdsStatus.ACTIVE,
    override val reasons: List<String> = emptyList(),
    val appId: String,
    val appName: String
) : AdsProviderConfig
