/*
 * Represents the state that holds a cached ad and waits for the next reload tick to swap it in.
 * The swap step acts only on TIME_TO_RELOAD; cache result events leave the state unchanged. The
 * cache step never leaves this state and warns on a reload tick.
 */
package com.brirarix.libs.ads.core.domain.banner

import com.brirarix.libs.ads.core.domain.BannerPreloadTransaction
import com.brirarix.libs.ads.core.domain.banner.BannerRotationEvent.*

/**
 * The ad is cached and ready to be swapped with the ad by the [Banner]
 */
internal object ReadyToSwap : RefreshBannerStatus() {

    override fun tryToPerformCache(
        bannerRotationService: BannerRotationService,
        banner: Banner,
        bannerPreloadTransaction: BannerPreloadTransaction,
        bannerEvent: BannerRotationEvent,
        count: Int
    ): RefreshBannerStatus {
        // This when is a statement, so the values of the CACHE_SUCCESS and CACHE_FAILED branches
        // are discarded, and the method returns this for every event.
        when (bannerEvent) {
            TIME_TO_RELOAD -> {
                log.warning("tryToPerformCache should not be called in ReadyToSwap state and TIME_TO_RELOAD event")
            }
            CACHE_SUCCESS -> this
            CACHE_FAILED -> this
        }
        return this
    }


    override fun tryToPerformSwap(
        bannerRotationService: BannerRotationService,
        banner: Banner,
        bannerPreloadTransaction: BannerPreloadTransaction,
        bannerEvent: BannerRotationEvent
    ): RefreshBannerStatus {
        return when (bannerEvent) {
            TIME_TO_RELOAD -> {
                // If the banner no longer has a cached ad at the tick, the failure is logged and
                // the state moves to SwapFailed instead of swapping.
                if (banner.hasAdCached()) {
                    bannerRotationService.doSwap(banner, bannerPreloadTransaction, ReadyToSwap)
                } else {
                    bannerRotationService.doLogDisplayFailed(bannerPreloadTransaction)
                    SwapFailed
                }
            }
            CACHE_SUCCESS -> this
            CACHE_FAILED -> this
        }
    }

    override fun toString(): String {
        return javaClass.simpleName
    }
}
