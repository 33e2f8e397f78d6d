/*
 * Reason strings the AppLovin provider sends in viewError events when it refuses a show or has no
 * ad ready.
 */
package com.brirarix.libs.ads.adnets.applovin

const val DOES_NOT_SUPPORT_SHOWING_BANNERS_FROM_WATERFALLS = "DoesNotSupportShowingBannersFromWaterfalls"
const val NO_VIDEO_READY_TO_SHOW = "NoVideoReadyToShow"
const val NO_INTERSTITIAL_READY_TO_SHOW = "NoInterstitialReadyToShow"
