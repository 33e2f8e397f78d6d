/*
 * Error strings shared by the AdMob adapter, and a builder for show-failure messages.
 */
package com.brirarix.libs.ads.adnets.admob

import com.brirarix.libs.ads.core.domain.AdType
import java.util.Locale

internal const val NO_VIDEO_READY_TO_SHOW = "NoVideoReadyToShow"
internal const val NO_INTERSTITIAL_READY_TO_SHOW = "NoInterstitialReadyToShow"
internal const val DOES_NOT_SUPPORT_SHOWING_BANNERS_FROM_WATERFALLS = "DoesNotSupportShowingBannersFromWaterfalls"

/**
 * Capitalizes the ad type's string form. A type printing as "banner" gives "FailedShowingBanner,
 * Throwable: " followed by the throwable's message.
 */
internal fun getFailedShowingAdErrorMessage(throwable: Throwable, adType: AdType) = "FailedShowing${adType.toString().capitalize(
    Locale.ROOT
)}, Throwable: ${throwable.message}"
