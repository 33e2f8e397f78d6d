/*
 * Error strings that the InMobi adapter reports when caching or showing fails.
 */
package com.brirarix.libs.ads.adnets.inmobi

internal const val BANNERS_NOT_SUPPORTED = "BannersNotSupported"
internal const val MISSING_HANDLER = "NoHandlerForAdType"
internal const val FAILED_TO_DISPLAY_INTERSTITIAL = "FailedToDisplayInterstitial"
