/*
 * Describes one ad provider's settings, where only the ad unit string must be given.
 */
package com.brirarix.libs.ads.core.domain.configuration

/**
 * The other fields default to active status, empty reasons and an invalid test mode.
 */
data class MoPubConfig(
    override val id: AdsProvider = AdsProvider.MOPUB,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    override val status: AdsStatus = AdsStatus.ACTIVE,
    override val reasons: List<String> = emptyList(),
    val adUnit: String
) : AdsProviderConfig
