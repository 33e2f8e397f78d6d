/*
 * IronSource provider settings: the shared provider fields default to active, INVALID test mode
 * and no reasons, so only appKey must be given.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class IronSourceConfig(
    override val id: AdsProvider = AdsProvider.IRONSOURCE,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    override val status: AdsStatus = AdsStatus.ACTIVE,
    override val reasons: List<String> = emptyList(),
    val appKey: String
) : AdsProviderConfig
