/*
 * Defines the RefreshBannerStatus singleton whose two transition methods map a BannerRotationEvent
 * to the next status. In the swap path, a reload logs a display failure and moves to SwapFailed.
 * In the cache path, a reload starts caching, and a cache success either keeps this status, caches
 * again or becomes ReadyToSwap. Any other event leaves the status unchanged.
 */
package com.brirarix.libs.ads.core.domain.banner

import com.brirarix.libs.ads.core.domain.BannerPreloadTransaction
import com.brirarix.libs.ads.core.domain.waterfallHasMAX

internal object SwapSucceed : RefreshBannerStatus() {
    override fun tryToPerformSwap(
        bannerRotationService: BannerRotationService,
        banner: Banner,
        bannerPreloadTransaction: BannerPreloadTransaction,
        bannerEvent: BannerRotationEvent
    ): RefreshBannerStatus =
        when (bannerEvent) {
            BannerRotationEvent.TIME_TO_RELOAD -> {
                // A reload that arrives while in this status is logged as a failed display for the
                // transaction before the status becomes SwapFailed.
                bannerRotationService.doLogDisplayFailed(bannerPreloadTransaction)

                SwapFailed
            }
            else -> this
        }

    override fun tryToPerformCache(
        bannerRotationService: BannerRotationService,
        banner: Banner,
        bannerPreloadTransaction: BannerPreloadTransaction,
        bannerEvent: BannerRotationEvent,
        count: Int
    ): RefreshBannerStatus =
        when (bannerEvent) {
            BannerRotationEvent.TIME_TO_RELOAD -> {
                // The next status is whatever doCache returns, so this object does not choose it
                // itself.
                bannerRotationService.doCache(
                    banner = banner,
                    bannerPreloadTransaction = bannerPreloadTransaction,
                    count = count
                )
            }
            BannerRotationEvent.CACHE_SUCCESS -> {
                when {
                    // This check runs first, so a MAX waterfall keeps this status even when no ad
                    // is cached.
                    bannerPreloadTransaction.waterfallHasMAX() -> {
                        this
                    }
                    // Without a cached ad, caching is requested again with the same count instead
                    // of moving to ReadyToSwap.
                    !banner.hasAdCached() -> {
                        bannerRotationService.doCache(
                                banner = banner,
                                bannerPreloadTransaction = bannerPreloadTransaction,
                                count = count
                        )
                    }
                    else -> ReadyToSwap
                }
            }
            else -> { this }
        }

    override fun toString(): String {
        return "SwapSucceed"
    }
}
