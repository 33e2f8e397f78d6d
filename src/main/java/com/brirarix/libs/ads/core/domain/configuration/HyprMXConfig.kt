/*
 * HyprMX provider config, where distributorId is required; id, test mode, status and reasons have
 * defaults.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class HyprMXConfig(
		override val id: AdsProvider = AdsProvider.HYPRMX,
		override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
		override val status: AdsStatus = AdsStatus.ACTIVE,
		override val reasons: List<String> = emptyList(),
		val distributorId: String
) : AdsProviderConfig
