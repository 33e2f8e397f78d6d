/*
 * Carries the Tapjoy settings as an AdsProviderConfig; appKey and appId are required.
 */
package com.brirarix.libs.ads.core.domain.configuration

/**
 * Defaults match the other provider configs: ACTIVE status, INVALID test mode and no reasons.
 */
data class TapjoyConfig(
    override val id: AdsProvider = AdsProvider.TAPJOY,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    override val status: AdsStatus = AdsStatus.ACTIVE,
    override val reasons: List<String> = emptyList(),
    val appKey: String,
    val appId: String
) : AdsProviderConfig
