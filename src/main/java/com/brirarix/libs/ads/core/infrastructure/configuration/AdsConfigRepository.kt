/*
 * Keeps the latest AdsConfig in memory, null until save is called; until then getOrDefault returns
 * the disabled config. isDifferentThanCurrent compares configs with equals.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.brirarix.libs.ads.core.domain.configuration.AdsConfig

class AdsConfigRepository {
    private var adsConfig: AdsConfig? = null

    fun getOrDefault(): AdsConfig = adsConfig ?: AdsConfig.disabledConfig()

    fun save(adsConfig: AdsConfig) {
        this.adsConfig = adsConfig
    }

    fun isDifferentThanCurrent(newAdsConfig: AdsConfig): Boolean = newAdsConfig != adsConfig
}
