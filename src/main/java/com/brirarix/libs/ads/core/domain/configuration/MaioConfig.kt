/*
 * Maio provider settings: the shared fields default to active, INVALID test mode and no reasons,
 * while the app and media IDs must be given.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class MaioConfig(
    override val id: AdsProvider = AdsProvider.MAIO,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    override val status: AdsStatus = AdsStatus.ACTIVE,
    override val reasons: List<String> = emptyList(),
    val appId: String,
    val mediaId: String
) : AdsProviderConfig
