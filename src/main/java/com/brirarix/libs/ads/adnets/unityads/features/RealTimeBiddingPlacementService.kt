/*
 * Declares the placement operations that RealTimeBiddingFeature delegates to. Implementations
 * receive the caller's Rx emitter and must emit the cache result or show events themselves.
 */
package com.brirarix.libs.ads.adnets.unityads.features

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.auctions.CacheBidParams
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent

import io.reactivex.ObservableEmitter
import io.reactivex.SingleEmitter

interface RealTimeBiddingPlacementService {
    fun hasCacheRtb(adType: AdType): Boolean
    fun showRtb(adType: AdType, emitter: ObservableEmitter<AdShowEvent>)
    fun cacheRtb(cacheBidParams: CacheBidParams, emitter: SingleEmitter<AdCacheResult>)
}
