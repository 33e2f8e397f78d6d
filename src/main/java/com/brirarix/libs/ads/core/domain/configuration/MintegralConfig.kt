/*
 * Describes one ad provider's settings, where only the app key and app ID must be supplied.
 */
package com.brirarix.libs.ads.core.domain.configuration

/**
 * Unless overridden, it is active with no reasons and an invalid test mode.
 */
data class MintegralConfig(
    override val id: AdsProvider = AdsProvider.MINTEGRAL,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    override val status: AdsStatus = AdsStatus.ACTIVE,
    override val reasons: List<String> = emptyList(),
    val appKey: String,
    val appId: String
) : AdsProviderConfig
