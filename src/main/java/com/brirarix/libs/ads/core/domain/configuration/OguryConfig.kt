/*
 * Ogury provider settings where only assetKey must be supplied; id, test mode, status and reasons
 * have defaults.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class OguryConfig(
    override val id: AdsProvider = AdsProvider.OGURY,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    override val status: AdsStatus = AdsStatus.ACTIVE,
    override val reasons: List<String> = emptyList(),
    val assetKey: String,
) : AdsProviderConfig
