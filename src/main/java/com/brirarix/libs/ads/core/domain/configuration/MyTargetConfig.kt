/*
 * Describes a provider whose settings hold only the shared fields, each with a default.
 */
package com.brirarix.libs.ads.core.domain.configuration

/**
 * With no arguments it gives an active entry with no reasons.
 */
data class MyTargetConfig(
    override val id: AdsProvider = AdsProvider.MYTARGET,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    override val status: AdsStatus = AdsStatus.ACTIVE,
    override val reasons: List<String> = emptyList()
): AdsProviderConfig
