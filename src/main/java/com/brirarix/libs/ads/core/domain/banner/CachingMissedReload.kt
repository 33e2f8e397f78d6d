/*
 * Represents the state in which a reload tick arrived while caching was still underway, so a swap
 * is owed once caching succeeds. The swap step swaps at once on cache success, passing this state
 * to doSwap, and stays put on a reload tick or a cache failure. The cache step reacts only to
 * failure: it logs the failed display, queues a rotation state of Caching with the same count, and
 * starts a new cache. It then returns whatever state doCache yields.
 */
package com.brirarix.libs.ads.core.domain.banner

import com.brirarix.libs.ads.core.domain.BannerPreloadTransaction
import com.brirarix.libs.ads.core.domain.banner.BannerRotationEvent.*
import com.brirarix.libs.ads.core.domain.banner.repository.RefreshBannerState

internal object CachingMissedReload : RefreshBannerStatus() {

    override fun tryToPerformSwap(
        bannerRotationService: BannerRotationService,
        banner: Banner,
        bannerPreloadTransaction: BannerPreloadTransaction,
        bannerEvent: BannerRotationEvent
    ): RefreshBannerStatus {
        return when (bannerEvent) {
            TIME_TO_RELOAD -> {
                log.warning("tryToPerformSwap should not be called in CachingMissedReload state and TIME_TO_RELOAD event")
                this
            }
            // A failure leaves this state unchanged here; the retry is started by
            // tryToPerformCache on the same event.
            CACHE_FAILED -> this
            CACHE_SUCCESS -> {
                bannerRotationService.doSwap(banner, bannerPreloadTransaction, CachingMissedReload)
            }
        }
    }

    override fun tryToPerformCache(
        bannerRotationService: BannerRotationService,
        banner: Banner,
        bannerPreloadTransaction: BannerPreloadTransaction,
        bannerEvent: BannerRotationEvent,
        count: Int
    ): RefreshBannerStatus {
        return when (bannerEvent) {
            BannerRotationEvent.CACHE_FAILED -> {
                bannerRotationService.doLogDisplayFailed(bannerPreloadTransaction)
                // The Caching state is queued before doCache runs. This is the same order
                // SwapFailed uses for its retry.
                bannerRotationService.enqueueRotation(
                    banner,
                    bannerPreloadTransaction,
                    RefreshBannerState(Caching, count)
                )
                bannerRotationService.doCache(banner, bannerPreloadTransaction, count)
            }
            else -> {
                log.warning("tryToPerformCache should not be called in CachingMissedReload state and not CACHE_FAILED event. Event: $bannerEvent")
                this
            }
        }
    }

    override fun toString(): String {
        return javaClass.simpleName
    }
}
