/*
 * Builds the consent JSON objects and the two kinds of interstitial handler that InmobiProvider
 * uses. The provider takes an instance as a constructor default, so passing another instance
 * changes what it builds.
 */
package com.brirarix.libs.ads.adnets.inmobi

import com.inmobi.ads.InMobiInterstitial
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingLogger
import org.json.JSONObject

class DependencyFactory {
    fun createJSONObject() = JSONObject()

    fun createWaterfallInterstitialHandler(
        interstitialAd: InMobiInterstitial
    ) = WaterfallInterstitialHandler(interstitialAd)

    /**
     * The RTB handler receives the ad type, placement and logger. The waterfall handler receives
     * only the ad.
     */
    fun createRTBInterstitialHandler(
        adType: AdType,
        placementId: String,
        interstitialAd: InMobiInterstitial,
        realTimeBiddingLogger: RealTimeBiddingLogger
    ) = RTBInterstitialHandler(adType, placementId, interstitialAd, realTimeBiddingLogger)
}
