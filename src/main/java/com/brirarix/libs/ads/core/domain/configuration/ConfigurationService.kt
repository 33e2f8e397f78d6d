/*
 * Contract that fetches the ads configuration and checks a given AdsConfig, each answered through
 * a single-value Rx Single.
 */
package com.brirarix.libs.ads.core.domain.configuration

import io.reactivex.Single

interface ConfigurationService {
    fun getAdsConfiguration(): Single<GetAdsConfigurationResponse>
    fun isLatest(adsConfig: AdsConfig): Single<ConfigChangedResponse>
}
