/*
 * Wraps one real-time-bidding bid as a waterfall entry and forwards caching, showing and cache
 * checks to a RealTimeBiddingProviderService. Caching and banner showing send the stored payload,
 * mediaType and bidId along with the placement. Plain show and hasCache pass only the ad type.
 */
package com.brirarix.libs.ads.core.domain

import com.brirarix.libs.ads.core.domain.auctions.BannerShowBidParams
import com.brirarix.libs.ads.core.domain.auctions.CacheBidParams
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingProviderService
import com.brirarix.libs.ads.core.domain.banner.Banner
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.utils.RxUtils

import io.reactivex.Observable
import io.reactivex.Single

class RealTimeBiddingWaterfallDefinition(
    val auctionId: String,
    override val providerId: String,
    override val adType: AdType,
    override val placementId: String,
    val waterfallPosition: Int,
    private val payload: String,
    private val mediaType: String,
    private val realTimeBiddingProviderService: RealTimeBiddingProviderService,
    val impressionPayload: String,
    val bidId: String
) : WaterfallDefinition {

    /**
     * The CacheBidParams and the cacheBid Single are built as soon as cache() is called, before
     * anything subscribes, and RxUtils.runOnMainThreadReturnsOnIO then wraps that Single.
     */
    override fun cache(): Single<AdCacheResult> =
        RxUtils.runOnMainThreadReturnsOnIO(
            realTimeBiddingProviderService.cacheBid(
                CacheBidParams(
                    adType = adType,
                    placementId = placementId,
                    payload = payload,
                    mediaType = mediaType,
                    bidId = bidId
                )
            )
        )

    /**
     * Only adType and location reach the provider here, so the stored payload, bidId and
     * placementId play no part in a full-screen show.
     */
    override fun show(location: String): Observable<AdShowEvent> =
        realTimeBiddingProviderService.showBid(adType, location)

    override fun showBanner(location: String, banner: Banner): Observable<AdShowEvent> =
        realTimeBiddingProviderService.showBannerBid(
            BannerShowBidParams(
                banner = banner,
                placementId = placementId,
                location = location,
                payload = payload,
                mediaType = mediaType,
                bidId = bidId
            )
        )

    override fun hasCache() = realTimeBiddingProviderService.hasBidCache(adType)

    /**
     * Returns true for any regulation string, so a regulation check never excludes a bid entry.
     */
    override fun hasRegulationSupport(regulation: String): Boolean {
        return true
    }

    override val isRealTimeBidding = true
}
