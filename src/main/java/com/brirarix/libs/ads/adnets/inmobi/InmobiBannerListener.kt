/*
 * Turns InMobi banner callbacks into AdShowEvents on the show emitter that InmobiBanner passes in.
 * A successful load emits viewStarted and leaves the stream open. A load or fetch failure emits
 * viewError and then completes the stream, so later events are dropped. Display and leaving the
 * app are only logged. Each emitting callback catches exceptions and logs them, so a failure while
 * emitting is recorded without being thrown back out of the callback.
 */
package com.brirarix.libs.ads.adnets.inmobi

import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import io.reactivex.ObservableEmitter

internal class InmobiBannerListener(
  private val log: Logger,
  private val showEmitter: ObservableEmitter<AdShowEvent>
) :
  BannerAdEventListener() {

  override fun onAdLoadSucceeded(inMobiBanner: InMobiBanner) {
    try {
      log.debug("onAdLoadSucceeded", mapOf("type" to LogType.AD_NET))
      // The stream is not completed here. It stays open until a failure callback or
      // InmobiBanner.onDestroyAd completes it.
      showEmitter.onNext(AdShowEvent.viewStarted())
    } catch (e: Exception) {
      log.error("onAdLoadSucceeded", mapOf("errorMessage" to e.message), e)
    }
  }

  override fun onAdLoadFailed(inMobiBanner: InMobiBanner, status: InMobiAdRequestStatus) {
    try {
      log.debug("onAdLoadFailed", mapOf("type" to LogType.AD_NET))
      // The reason reads "FailedToLoadBanner, Cause: " followed by the SDK status message.
      showEmitter.onNext(AdShowEvent.viewError("FailedToLoadBanner, Cause: ${status.message}"))
      showEmitter.onComplete()
    } catch (e: Exception) {
      log.error("onAdLoadFailed", mapOf("errorMessage" to e.message), e)
    }
  }

  override fun onAdDisplayed(inMobiBanner: InMobiBanner) {
    log.debug("onAdDisplayed", mapOf("type" to LogType.AD_NET))
  }

  override fun onAdFetchFailed(banner: InMobiBanner, status: InMobiAdRequestStatus) {
    try {
      log.debug("onAdFetchFailed", mapOf("type" to LogType.AD_NET))
      // This is the same as the load failure, except the reason begins with "FailedToFetchBanner".
      showEmitter.onNext(AdShowEvent.viewError("FailedToFetchBanner, Cause: ${status.message}"))
      showEmitter.onComplete()
    } catch (e: Exception) {
      log.error("onAdFetchFailed", mapOf("errorMessage" to e.message), e)
    }
  }

  override fun onUserLeftApplication(banner: InMobiBanner) {
    log.debug("onUserLeftApplication", mapOf("type" to LogType.AD_NET))
  }
}
