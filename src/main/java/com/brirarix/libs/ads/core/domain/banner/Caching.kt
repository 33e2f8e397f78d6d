/*
 * Represents the state entered while a new ad is being cached. Only the swap step acts: a reload
 * tick that arrives mid-cache moves to CachingMissedReload, and either cache outcome moves to
 * ReadyToSwap. The cache step only logs a warning and keeps this state.
 */
package com.brirarix.libs.ads.core.domain.banner

import com.brirarix.libs.ads.core.domain.BannerPreloadTransaction
import com.brirarix.libs.ads.core.domain.banner.BannerRotationEvent.*

internal object Caching : RefreshBannerStatus() {

    override fun tryToPerformSwap(
        bannerRotationService: BannerRotationService,
        banner: Banner,
        bannerPreloadTransaction: BannerPreloadTransaction,
        bannerEvent: BannerRotationEvent
    ): RefreshBannerStatus {
        return when (bannerEvent) {
            TIME_TO_RELOAD -> CachingMissedReload // Caching when time_to_reload event received
            CACHE_SUCCESS -> ReadyToSwap
            // A failed cache still leads to ReadyToSwap. There, the swap checks hasAdCached before
            // swapping and falls to SwapFailed if no ad is cached.
            CACHE_FAILED -> ReadyToSwap
        }
    }

    override fun tryToPerformCache(
        bannerRotationService: BannerRotationService,
        banner: Banner,
        bannerPreloadTransaction: BannerPreloadTransaction,
        bannerEvent: BannerRotationEvent,
        count: Int
    ): RefreshBannerStatus {
        log.warning("tryToPerformCache should not be called in Caching state")
        return this
    }

    override fun toString(): String {
        return javaClass.simpleName
    }
}
