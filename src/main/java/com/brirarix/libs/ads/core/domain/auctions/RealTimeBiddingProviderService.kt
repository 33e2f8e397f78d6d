package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent

import io.reactivex.Observable
import io.reactivex.Single

/**
 * Bidding contract each ad provider implements. Caching yields a single AdCacheResult, while
 * showing yields a stream of AdShowEvent values, so callers follow the whole show rather than one
 * result.
 */
interface RealTimeBiddingProviderService {

    /**
     * Providers override this method to provide their RTB data to be forwarded to the
     * server so auctions can happen. By default no data is provided.
     */
    fun getProviderData(adType: AdType): BidRequestProviderData? = null

    /**
     * Each provider must have a logic to decided whether it has an ad cached or not for the passed
     * [AdType].
     */
    fun hasBidCache(adType: AdType) : Boolean

    /**
     * All providers must implement this method in order to cache a bid into the provider SDK.
     */
    fun cacheBid(cacheBidParams: CacheBidParams): Single<AdCacheResult>

    /**
     * All providers must implement this method in order to show a bid into the provider SDK.
     */
    fun showBid(
        adType: AdType,
        location: String
    ): Observable<AdShowEvent>

    /**
     * All providers must implement this method in order to show a banner bid into the provider SDK.
     */
    fun showBannerBid(bannerShowBidParams: BannerShowBidParams): Observable<AdShowEvent>
}
