/*
 * Amazon provider config: it defaults to active, invalid test mode and no reasons, and appId and
 * slots must be given.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class AmazonConfig(
    override val id: AdsProvider = AdsProvider.AMAZON,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    override val status: AdsStatus = AdsStatus.ACTIVE,
    override val reasons: List<String> = listOf(),
    val appId: String,
    val slots: AmazonSlotsConfig
) : AdsProviderConfig
