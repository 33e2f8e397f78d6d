/*
 * Settings for the VUNGLE provider: only appId is required, since id, INVALID test mode, ACTIVE
 * status and empty reasons have defaults.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class VungleConfig(
    override val id: AdsProvider = AdsProvider.VUNGLE,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    override val status: AdsStatus = AdsStatus.ACTIVE,
    override val reasons: List<String> = emptyList(),
    val appId: String
) : AdsProviderConfig
