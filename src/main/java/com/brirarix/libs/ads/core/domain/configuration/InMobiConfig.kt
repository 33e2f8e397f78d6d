/*
 * InMobi provider config that needs accountId and interstitialPlacement, and defaults to active
 * status and invalid test mode.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class InMobiConfig(
		override val id: AdsProvider = AdsProvider.INMOBI,
		override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
		override val status: AdsStatus = AdsStatus.ACTIVE,
		override val reasons: List<String> = emptyList(),
		val accountId: String,
		val interstitialPlacement: String
) : AdsProviderConfig
