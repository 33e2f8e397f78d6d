package com.brirarix.libs.ads.adnets.admob

import android.content.Context
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.brirarix.libs.ads.core.domain.regulations.GDPRConsent

/**
 * Factory class that creates instances of dependencies for other classes.
 */
class DependencyFactory {

    /**
     * Creates an Interstitial ad.
     * @param context used to create the interstitial ad instance
     * @return an InterstitialAd
     */
    fun createInterstitialAd(context: Context): InterstitialAd = InterstitialAd(context)

    /**
     * Creates a RewardedVideo ad.
     * @param context used to create the video ad instance
     * @return a RewardedVideoAd
     */
    fun createRewardedVideoAd(context: Context): RewardedVideoAd {
        // Returns the rewarded video instance held by MobileAds instead of constructing a new one.
        return MobileAds.getRewardedVideoAdInstance(context)
    }

    /**
     * Creates an AdRequest from the given GDPRConsent
     * @param gdprConsent to be included in the AdRequest
     * @return AdRequest built from the GDPRConsent
     */
    fun createAdRequest(gdprConsent: GDPRConsent): AdRequest {
        val extras = Bundle()
        // Only NOT_GRANTED adds npa=1 to request non-personalized ads; every other consent state
        // sends an empty extras bundle.
        if (gdprConsent == GDPRConsent.NOT_GRANTED) {
            extras.putString("npa", "1")
        }
        // The extras are bound to AdMobAdapter, so they apply to AdMob's own network requests.
        return AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            .build()
    }
}
