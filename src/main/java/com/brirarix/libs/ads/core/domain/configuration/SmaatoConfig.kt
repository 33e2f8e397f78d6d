/*
 * Carries the Smaato settings as one AdsProviderConfig, needing only publisherId.
 */
package com.brirarix.libs.ads.core.domain.configuration

/**
 * Unless passed, status is ACTIVE, testMode is INVALID and reasons is empty.
 */
data class SmaatoConfig(
        override val id: AdsProvider = AdsProvider.SMAATO,
        override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
        override val status: AdsStatus = AdsStatus.ACTIVE,
        override val reasons: List<String> = emptyList(),
        val publisherId: String
) : AdsProviderConfig
