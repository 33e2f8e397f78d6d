/*
 * Drives an InMobi interstitial without bidding: load and show each attach the given listener and
 * then call the SDK directly. The preload callbacks do nothing, and getProviderData always returns
 * null, so this handler never supplies a bid.
 */
package com.brirarix.libs.ads.adnets.inmobi

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.brirarix.libs.ads.core.domain.auctions.BidRequestProviderData

class WaterfallInterstitialHandler(
    private val interstitialAd: InMobiInterstitial
) : InmobiInterstitialHandler {
    override fun show(showListener: InterstitialShowListener) {
        interstitialAd.setListener(showListener)
        interstitialAd.show()
    }

    override fun load(cacheListener: InterstitialCacheListener) {
        interstitialAd.setListener(cacheListener)
        interstitialAd.load()
    }

    override fun preload() { /* Not applicable to WF ads */
    }

    override fun preloadFailed(
        interstitial: InMobiInterstitial,
        status: InMobiAdRequestStatus
    ) { /* Not applicable to WF ads */
    }

    override fun preloadSuccessful(adMetaInfo: AdMetaInfo) { /* Not applicable to WF ads */
    }

    /**
     * Readiness rests only on the SDK's isReady, with no bid check as in the bidding handler.
     */
    override fun hasCache(): Boolean = interstitialAd.isReady

    override fun getProviderData(): BidRequestProviderData? = null
}
