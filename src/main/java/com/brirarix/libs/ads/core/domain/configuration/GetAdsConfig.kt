/*
 * When invoked, returns the repository's stored ads config, or its default if none is stored.
 */
package com.brirarix.libs.ads.core.domain.configuration

import com.brirarix.libs.ads.core.infrastructure.configuration.AdsConfigRepository

class GetAdsConfig(private val adsConfigRepository: AdsConfigRepository) {

	operator fun invoke(): AdsConfig {
		return adsConfigRepository.getOrDefault()
	}
}
