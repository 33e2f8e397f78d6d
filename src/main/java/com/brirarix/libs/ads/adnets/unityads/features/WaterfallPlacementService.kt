/*
 * Declares the placement operations that WaterfallFeature delegates to once it has checked
 * initialization, and for show also readiness.
 */
package com.brirarix.libs.ads.adnets.unityads.features

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent

import io.reactivex.ObservableEmitter
import io.reactivex.SingleEmitter

/**
 * The waterfall half of the placement service, beside RealTimeBiddingPlacementService. Callers
 * hand over their emitter and emit nothing afterwards.
 */
interface WaterfallPlacementService {
    /**
     * This must finish the emitter with exactly one result.
     */
    fun cache(placementId: String, emitter: SingleEmitter<AdCacheResult>, adType: AdType)
    /**
     * WaterfallFeature calls this only after hasCache was true for the same placement.
     */
    fun show(adType: AdType, placementId: String, emitter: ObservableEmitter<AdShowEvent>)
    /**
     * Keyed by placement id alone, with no ad type.
     */
    fun hasCache(placementId: String): Boolean
}
