/*
 * Adapts one provider placement to the waterfall contract by forwarding cache, cache checks and
 * full-screen shows to ProviderService with the fixed ad type and placement id. It always reports
 * itself as not real-time bidding. Banner shows are gated on COPPA through hasRegulationSupport,
 * which combines the provider's support with whether the user is under the regulation.
 */
package com.brirarix.libs.ads.core.domain

import com.brirarix.libs.ads.core.domain.banner.Banner
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.domain.providers.ProviderService
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentService
import com.brirarix.libs.ads.core.domain.regulations.RegulationSupport
import com.brirarix.libs.ads.core.utils.RxUtils

import io.reactivex.Observable
import io.reactivex.Single

internal class ClassicWaterfallDefinition(
    override val providerId: String,
    override val adType: AdType,
    override val placementId: String,
    private val providerService: ProviderService,
    private val regulationConsentService: RegulationConsentService,
    private val timeoutInMillis: Int
) : WaterfallDefinition {

    override val timeoutInMilliseconds: Int
        get() = timeoutInMillis

    override val isRealTimeBidding: Boolean
        get() = false

    override fun cache(): Single<AdCacheResult> =
        providerService.cache(adType, placementId)
            .run(RxUtils::runOnMainThreadReturnsOnIO)

    override fun hasCache(): Boolean =
        providerService.hasCache(adType, placementId)

    override fun show(location: String): Observable<AdShowEvent> =
        providerService.show(adType, placementId, location)

    override fun showBanner(
        location: String,
        banner: Banner
    ): Observable<AdShowEvent> {
        // Deferring moves the COPPA check to subscription time, so each subscriber re-reads the
        // current consent state instead of the state when showBanner was called.
        return Observable.defer {
            if (hasRegulationSupport(RegulationSupport.COPPA)) {
                providerService.showBanner(placementId, location, banner)
            } else {
                // The refusal is emitted as a view-error event rather than an Rx error, so
                // subscribers see it in the normal event stream.
                Observable.fromCallable { AdShowEvent.viewError("User not support COPPA") }
            }
        }
    }

    /**
     * False only when the user has the regulation and the provider lacks support for it. For
     * example, a provider without COPPA support still passes when the user has no COPPA
     * regulation.
     */
    override fun hasRegulationSupport(regulation: String): Boolean {
        return providerService.hasRegulationSupport(regulation) ||
            !regulationConsentService.hasUserRegulation(regulation)
    }
}
