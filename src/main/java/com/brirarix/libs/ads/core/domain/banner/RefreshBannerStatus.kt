/*
 * Defines the base of the banner rotation state machine. Each state is a singleton object that
 * handles a cache step and a swap step for an event, then returns the state to move to, which may
 * be itself.
 */
package com.brirarix.libs.ads.core.domain.banner

import com.brirarix.libs.ads.core.domain.BannerPreloadTransaction
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

sealed class RefreshBannerStatus {
    /**
     * Every subclass shares this logger, tagged with RefreshBannerStatus and the DISPLAY package.
     */
    protected var log =
        Logger(RefreshBannerStatus::class, LoggingPackage.DISPLAY)

    abstract fun tryToPerformCache(
        bannerRotationService: BannerRotationService,
        banner: Banner,
        bannerPreloadTransaction: BannerPreloadTransaction,
        bannerEvent: BannerRotationEvent,
        count: Int
    ): RefreshBannerStatus

    abstract fun tryToPerformSwap(
        bannerRotationService: BannerRotationService,
        banner: Banner,
        bannerPreloadTransaction: BannerPreloadTransaction,
        bannerEvent: BannerRotationEvent
    ): RefreshBannerStatus
}
