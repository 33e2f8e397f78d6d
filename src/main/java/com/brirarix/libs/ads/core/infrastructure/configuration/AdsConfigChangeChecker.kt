/*
 * Turns a configuration fetch result into a change verdict for a reactive flatMap step. A success
 * is compared against the repository, a failure keeps its error, and any other response type
 * throws IllegalStateException.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.ConfigChangedResponse
import com.brirarix.libs.ads.core.domain.configuration.ConfigurationErrorResponse
import com.brirarix.libs.ads.core.domain.configuration.ConfigurationHasChangedResponse
import com.brirarix.libs.ads.core.domain.configuration.ConfigurationUnChangedResponse
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfigurationResponse
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfigurationResponseFail
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfigurationResponseSuccess
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function

internal class AdsConfigChangeChecker(
    private val service: HTTPConfigurationService,
    private val adsConfig: AdsConfig
) : Function<GetAdsConfigurationResponse, SingleSource<out ConfigChangedResponse>> {

    override fun apply(res: GetAdsConfigurationResponse): SingleSource<out ConfigChangedResponse> =
        when (res) {
            is GetAdsConfigurationResponseSuccess ->
                if (service.adsConfigRepository.isDifferentThanCurrent(adsConfig))
                    // A changed result carries the newly fetched config, while an unchanged result
                    // carries the checker's own config.
                    Single.fromCallable { ConfigurationHasChangedResponse(res.adsConfig) }
                else Single.fromCallable { ConfigurationUnChangedResponse(adsConfig) }
            is GetAdsConfigurationResponseFail ->
                Single.fromCallable { ConfigurationErrorResponse(res.error) }
            else -> error("new added class should be handled here")
        }
}
