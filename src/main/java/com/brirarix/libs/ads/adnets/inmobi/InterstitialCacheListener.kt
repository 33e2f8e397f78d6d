/*
 * Settles one cache Single from an interstitial's load result. On success, it resets the reward
 * handler and emits AdCacheResultSuccess. On failure, it asks the handler to preload again and
 * emits AdCacheResultProviderFail with the status code and message. Exceptions are caught and
 * logged, which leaves the Single unresolved if the emit itself threw. A Single takes only its
 * first result, so any later callback to this listener has no effect.
 */
package com.brirarix.libs.ads.adnets.inmobi

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultProviderFail
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultSuccess
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import io.reactivex.SingleEmitter

class InterstitialCacheListener(
  private val cacheEmitter: SingleEmitter<AdCacheResult>,
  private val interstitialHandler: InmobiInterstitialHandler,
  private val rewardHandler: InmobiRewardHandler,
  private val log: Logger = Logger(InterstitialCacheListener::class, LoggingPackage.AD_NET)
) :
  InterstitialAdEventListener() {

  override fun onAdLoadSucceeded(interstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
    try {
      log.debug("onAdLoadSucceeded", mapOf("type" to LogType.AD_NET))
      // The reward flag is reset before success is reported, so the coming showing starts as not
      // rewarded.
      rewardHandler.onAdLoadSucceeded()
      cacheEmitter.onSuccess(AdCacheResultSuccess())
    } catch (e: Exception) {
      log.error("onAdLoadSucceeded", mapOf("errorMessage" to e.message), e)
    }
  }

  override fun onAdLoadFailed(interstitial: InMobiInterstitial, status: InMobiAdRequestStatus) {
    try {
      log.debug(
        "onAdLoadFailed", mapOf(
          "type" to LogType.AD_NET,
          "error_message" to status.message,
          "error_code" to status.statusCode
        )
      )
      // The handler starts fetching again before the failure is reported.
      interstitialHandler.preload()
      // The reason reads "Error code: " followed by the status code, then ", message: " and the
      // status message.
      cacheEmitter.onSuccess(
        AdCacheResultProviderFail(
          "Error code: " + status.statusCode + ", " +
              "message: " + status.message
        )
      )
    } catch (e: Exception) {
      log.error("onAdLoadFailed", mapOf("errorMessage" to e.message), e)
    }
  }
}
