/*
 * Facebook provider settings with only the shared fields, defaulting to the Facebook id, active
 * status, INVALID test mode and no reasons.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class FacebookConfig(
    override val id: AdsProvider = AdsProvider.FACEBOOK,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    override val status: AdsStatus = AdsStatus.ACTIVE,
    override val reasons: List<String> = emptyList()
): AdsProviderConfig
