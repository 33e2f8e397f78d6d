/*
 * Success outcome of fetching the ads configuration, carrying the loaded config.
 */
package com.brirarix.libs.ads.core.domain.configuration

class GetAdsConfigurationResponseSuccess(val adsConfig: AdsConfig) : GetAdsConfigurationResponse
