/*
 * Settings for the UNITYADS provider: appId must be given, while test mode defaults to INVALID,
 * status to ACTIVE and reasons to empty.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class UnityAdsConfig(
    override val id: AdsProvider = AdsProvider.UNITYADS,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    override val status: AdsStatus = AdsStatus.ACTIVE,
    override val reasons: List<String> = emptyList(),
    val appId: String
) : AdsProviderConfig
