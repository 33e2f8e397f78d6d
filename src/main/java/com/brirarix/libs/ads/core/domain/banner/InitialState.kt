/*
 * Represents the starting rotation state, in which the first ad is cached and then swapped in. The
 * cache step starts caching on a reload tick and waits here. A cache success moves to ReadyToSwap,
 * and a cache failure logs the failed display and restarts the refresh cycle with the same count.
 * The swap step acts only on cache success; other events keep this state.
 */
package com.brirarix.libs.ads.core.domain.banner

import com.brirarix.libs.ads.core.domain.BannerPreloadTransaction
import com.brirarix.libs.ads.core.domain.banner.BannerRotationEvent.*

/**
 * Initial state of the banner rotation
 */
internal object InitialState : RefreshBannerStatus() {

    override fun tryToPerformCache(
        bannerRotationService: BannerRotationService,
        banner: Banner,
        bannerPreloadTransaction: BannerPreloadTransaction,
        bannerEvent: BannerRotationEvent,
        count: Int
    ): RefreshBannerStatus {
        return when (bannerEvent) {
            TIME_TO_RELOAD -> {
                bannerRotationService.doCache(banner, bannerPreloadTransaction, count)
                this
            }
            CACHE_SUCCESS -> ReadyToSwap
            CACHE_FAILED -> {
                bannerRotationService.doLogDisplayFailed(bannerPreloadTransaction)
                bannerRotationService.doRestartRefresh(banner, bannerPreloadTransaction, count)
                this
            }
        }
    }

    override fun tryToPerformSwap(
        bannerRotationService: BannerRotationService,
        banner: Banner,
        bannerPreloadTransaction: BannerPreloadTransaction,
        bannerEvent: BannerRotationEvent
    ): RefreshBannerStatus {
        return when (bannerEvent) {
            TIME_TO_RELOAD -> this
            CACHE_FAILED -> this
            CACHE_SUCCESS -> {
                // A success event alone is not enough, because the banner must also report a
                // cached ad. Otherwise the failure is logged and the state becomes SwapFailed,
                // from which the next cache step retries.
                if (banner.hasAdCached()) {
                    bannerRotationService.doSwap(banner, bannerPreloadTransaction, InitialState)
                } else {
                    bannerRotationService.doLogDisplayFailed(bannerPreloadTransaction)
                    SwapFailed
                }
            }
        }
    }

    override fun toString(): String {
        return javaClass.simpleName
    }
}
