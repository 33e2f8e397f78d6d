/*
 * The contract shared by waterfall and RTB handlers. preload fetches ahead, load caches and
 * reports to a cache listener, and show displays to a show listener. preloadSuccessful and
 * preloadFailed are the callbacks that InterstitialBidListener forwards fetch results to.
 */
package com.brirarix.libs.ads.adnets.inmobi

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.brirarix.libs.ads.core.domain.auctions.BidRequestProviderData

interface InmobiInterstitialHandler {

  fun getProviderData(): BidRequestProviderData?

  fun hasCache(): Boolean

  fun show(showListener: InterstitialShowListener)

  fun preload()

  fun load(cacheListener: InterstitialCacheListener)

  fun preloadSuccessful(adMetaInfo: AdMetaInfo)

  fun preloadFailed(interstitial: InMobiInterstitial, status: InMobiAdRequestStatus)
}
