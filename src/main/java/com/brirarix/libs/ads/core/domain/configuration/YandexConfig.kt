/*
 * Default configuration for the YANDEX provider: test mode INVALID, status ACTIVE and no reasons,
 * each overridable.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class YandexConfig(
    override val id: AdsProvider = AdsProvider.YANDEX,
    override val testMode: AdsProviderTestMode = AdsProviderTestMode.INVALID,
    override val status: AdsStatus = AdsStatus.ACTIVE,
    override val reasons: List<String> = emptyList()
) : AdsProviderConfig
