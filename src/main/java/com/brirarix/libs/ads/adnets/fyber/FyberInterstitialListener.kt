/*
 * Wraps one Fyber ad spot and its fullscreen controller for a single interstitial or rewarded
 * placement, bridging their callbacks to Rx emitters. Construction creates the spot and attaches
 * the controller and this request listener. load then requests the ad, and the request callbacks
 * settle the cache emitter with a success or a provider fail, never an error. show must follow a
 * successful load: it stores the show emitter, attaches the event and reward listeners and
 * presents the ad. Impression, click, error and dismiss callbacks then become AdShowEvents on that
 * emitter.
 */
package com.brirarix.libs.ads.adnets.fyber

import android.app.Activity
import android.content.Context
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultProviderFail
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultSuccess
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import io.reactivex.ObservableEmitter
import io.reactivex.SingleEmitter

/**
 * One fullscreen (interstitial or rewarded video) ad: its spot, its load, which settles the cache
 * emitter, and its show. Rewarded videos report the reward outcome through FyberDefaultRewardHandler.
 */
class FyberInterstitialListener(
  private val context: Context,
  private val adType: AdType,
  val placementId: String,
  private val emitter: SingleEmitter<AdCacheResult>
) : InneractiveAdSpot.RequestListener {
  private val log = Logger(FyberInterstitialListener::class, LoggingPackage.AD_NET)

  /**
   * Interstitials get an anonymous handler whose default methods do nothing, so the callbacks
   * below can call it without checking the type.
   */
  private val rewardHandler: FyberRewardHandler =
    if (adType == AdType.REWARDED_VIDEO) FyberDefaultRewardHandler() else object : FyberRewardHandler {}

  private val controller = InneractiveFullscreenUnitController()

  private val spot: InneractiveAdSpot = InneractiveAdSpotManager.get().createSpot()

  /**
   * Set only in show, and the event and reward listeners use it, so those callbacks must not run
   * before show has run.
   */
  private lateinit var showEmitter: ObservableEmitter<AdShowEvent>

  init {
    spot.addUnitController(controller)
    spot.setRequestListener(this)
  }

  fun load() {
    log.debug("load", mapOf("type" to LogType.AD_NET, "adType" to adType, "placementId" to placementId))
    spot.requestAd(InneractiveAdRequest(placementId))
  }

  /**
   * Readiness comes from the spot itself, not from whether the cache emitter succeeded.
   */
  fun hasCache(): Boolean = spot.isReady

  /**
   * The context must be an Activity. Events go to the given emitter; the stream stays open after
   * viewClosed, as with the other networks.
   */
  fun show(showEmitter: ObservableEmitter<AdShowEvent>) {
    this.showEmitter = showEmitter
    // The listeners are attached here rather than in init because they are properties declared
    // after the init block, and Kotlin would still have them null while init runs.
    controller.eventsListener = eventsListener
    controller.setRewardedListener(rewardedListener)
    // A non-Activity context throws ClassCastException here; inside FyberProvider.show this throw
    // happens within Observable.create, which delivers it as onError.
    controller.show(context as Activity)
  }

  override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot) {
    log.debug("onInneractiveSuccessfulAdRequest", mapOf("type" to LogType.AD_NET, "placementId" to placementId))
    // The reward handler hears of the load before the cache result is emitted.
    rewardHandler.onAdLoadSucceeded()
    emitter.onSuccess(AdCacheResultSuccess())
  }

  override fun onInneractiveFailedAdRequest(adSpot: InneractiveAdSpot, errorCode: InneractiveErrorCode) {
    log.debug("onInneractiveFailedAdRequest", mapOf("type" to LogType.AD_NET, "error" to errorCode))
    // A failed request is emitted as a success value that carries a provider fail, so this Single
    // never errors. The message holds the placement and the error code's name.
    emitter.onSuccess(AdCacheResultProviderFail("placement $placementId, error: ${errorCode.name}"))
  }

  private val rewardedListener = object : InneractiveFullScreenAdRewardedListener {
    override fun onAdRewarded(adSpot: InneractiveAdSpot) {
      log.debug("onAdRewarded", mapOf("type" to LogType.AD_NET))
      rewardHandler.onAdRewarded(showEmitter)
    }
  }

  private val eventsListener = object : InneractiveFullscreenAdEventsListener {
    override fun onAdImpression(adSpot: InneractiveAdSpot) {
      log.debug("onAdImpression", mapOf("type" to LogType.AD_NET))
      showEmitter.onNext(AdShowEvent.viewStarted())
    }

    override fun onAdClicked(adSpot: InneractiveAdSpot) {
      log.debug("onAdClicked", mapOf("type" to LogType.AD_NET))
      showEmitter.onNext(AdShowEvent.viewClicked())
    }

    override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot) {
      log.debug("onAdWillCloseInternalBrowser", mapOf("type" to LogType.AD_NET))
    }

    override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot) {
      log.debug("onAdWillOpenExternalApp", mapOf("type" to LogType.AD_NET))
    }

    override fun onAdEnteredErrorState(adSpot: InneractiveAdSpot, error: InneractiveUnitController.AdDisplayError) {
      log.debug("onAdEnteredErrorState", mapOf("type" to LogType.AD_NET))
      // A display error completes the show stream, whereas a dismiss only adds viewClosed and
      // leaves the stream open.
      showEmitter.onNext(AdShowEvent.viewError("FailedToShowAd, Throwable: ${error.message}"))
      showEmitter.onComplete()
    }

    // The reward outcome comes before viewClosed.
    override fun onAdDismissed(adSpot: InneractiveAdSpot) {
      log.debug("onAdDismissed", mapOf("type" to LogType.AD_NET))
      rewardHandler.onAdDismissed(showEmitter)
      showEmitter.onNext(AdShowEvent.viewClosed())
    }
  }
}
