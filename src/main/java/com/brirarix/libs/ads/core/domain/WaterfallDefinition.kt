/*
 * Defines one waterfall entry: caching an ad, checking for a cached ad, showing it full-screen or
 * in a banner, and reporting regulation support.
 */
package com.brirarix.libs.ads.core.domain

import com.brirarix.libs.ads.core.domain.banner.Banner
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent

import io.reactivex.Observable
import io.reactivex.Single

interface WaterfallDefinition {
    fun cache(): Single<AdCacheResult>

    val adType: AdType

    val placementId: String

    val providerId: String

    fun hasRegulationSupport(regulation: String): Boolean

    fun show(location: String): Observable<AdShowEvent>

    fun hasCache(): Boolean

    fun showBanner(location: String, banner: Banner): Observable<AdShowEvent>

    val isRealTimeBidding: Boolean

    /**
     * Implementations get Constants.DEFAULT_TIMEOUT_IN_MILLIS unless they override this getter.
     */
    val timeoutInMilliseconds: Int
        get() = Constants.DEFAULT_TIMEOUT_IN_MILLIS
}
