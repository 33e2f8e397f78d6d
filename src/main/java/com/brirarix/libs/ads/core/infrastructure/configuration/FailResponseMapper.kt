/*
 * Wraps any Throwable, unchanged, into a fail response so an error can continue as an ordinary
 * value, and one stateless object serves every caller.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfigurationResponse
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfigurationResponseFail
import io.reactivex.functions.Function

internal object FailResponseMapper : Function<Throwable, GetAdsConfigurationResponse> {
    override fun apply(err: Throwable): GetAdsConfigurationResponse =
        GetAdsConfigurationResponseFail(err)
}
