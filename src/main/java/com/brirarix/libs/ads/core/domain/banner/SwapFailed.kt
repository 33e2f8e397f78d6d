/*
 * Represents the state reached after a swap found no cached ad. Any cache step, whatever its
 * event, queues a Caching rotation state with the same count and starts a new cache, returning the
 * state doCache yields. Swap steps only log a warning and keep this state.
 */
package com.brirarix.libs.ads.core.domain.banner

import com.brirarix.libs.ads.core.domain.BannerPreloadTransaction
import com.brirarix.libs.ads.core.domain.banner.repository.RefreshBannerState

/**
 * This state represents a swap failure that could happen in the [Banner].
 *
 * From this state, it is possible to retry caching the ad.
 */
internal object SwapFailed : RefreshBannerStatus() {

    override fun tryToPerformCache(
        bannerRotationService: BannerRotationService,
        banner: Banner,
        bannerPreloadTransaction: BannerPreloadTransaction,
        bannerEvent: BannerRotationEvent,
        count: Int
    ): RefreshBannerStatus {
        // The bannerEvent argument is not read, so every cache step here retries.
        bannerRotationService.enqueueRotation(
            banner,
            bannerPreloadTransaction,
            RefreshBannerState(Caching, count)
        )
        return bannerRotationService.doCache(banner, bannerPreloadTransaction, count)
    }

    override fun tryToPerformSwap(
        bannerRotationService: BannerRotationService,
        banner: Banner,
        bannerPreloadTransaction: BannerPreloadTransaction,
        bannerEvent: BannerRotationEvent
    ): RefreshBannerStatus {
        log.warning("tryToPerformSwap should not be called in SwapFailed state")
        return this
    }

    override fun toString(): String {
        return javaClass.simpleName
    }
}
