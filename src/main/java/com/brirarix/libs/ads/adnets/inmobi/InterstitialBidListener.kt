/*
 * Forwards an RTB interstitial's fetch results to its handler. A successful fetch logs the
 * creative id and bid info, then calls preloadSuccessful with the ad's meta info. A failed fetch
 * logs the status code and message, then calls preloadFailed. Exceptions from either step are
 * caught and logged, so a failing handler is recorded without being thrown back out of the
 * callback.
 */
package com.brirarix.libs.ads.adnets.inmobi

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

internal class InterstitialBidListener(
  private val interstitialHandler: InmobiInterstitialHandler,
  private val log: Logger = Logger(InterstitialBidListener::class, LoggingPackage.AD_NET)
) :
  InterstitialAdEventListener() {

  override fun onAdFetchSuccessful(interstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
    try {
      log.debug(
        "onAdFetchSuccessful", mapOf(
          "type" to LogType.AD_NET,
          "creative_id" to adMetaInfo.creativeID,
          "bid_info" to adMetaInfo.bidInfo
        )
      )
      // The handler receives the whole AdMetaInfo, including the bid info logged above.
      interstitialHandler.preloadSuccessful(adMetaInfo)
    } catch (e: Exception) {
      log.error("onAdFetchSuccessful", mapOf("errorMessage" to e.message), e)
    }
  }

  override fun onAdFetchFailed(interstitial: InMobiInterstitial, status: InMobiAdRequestStatus) {
    try {
      log.debug(
        "onAdFetchFailed", mapOf(
          "type" to LogType.AD_NET,
          "error_message" to status.message,
          "error_code" to status.statusCode
        )
      )
      // The interstitial is passed along with the status.
      interstitialHandler.preloadFailed(interstitial, status)
    } catch (e: Exception) {
      log.error("onAdFetchFailed", mapOf("errorMessage" to e.message), e)
    }
  }
}
