/*
 * Fyber provider config, where only appId is required; id, test mode, status and reasons have
 * defaults.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class FyberConfig(
        override val id: AdsProvider = AdsProvider.FYBER,
        override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
        override val status: AdsStatus = AdsStatus.ACTIVE,
        override val reasons: List<String> = emptyList(),
        val appId: String
) : AdsProviderConfig
