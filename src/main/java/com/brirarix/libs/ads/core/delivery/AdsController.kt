/*
 * Acts as the SDK's public entry point, passing consent, listener, policy, analytics and session
 * calls straight to the matching repository or service. Startup and fullscreen display run as
 * Completables on IO threads through RxUtils, and each subscription is added to the shared RxUtils
 * set that stop() clears. Banners are handed to the rotation service on the caller's thread.
 * Readiness is decided by merging waterfall entries for the ad type at the moment of the call.
 */
package com.brirarix.libs.ads.core.delivery

import com.brirarix.ads.Banner
import com.brirarix.ads.BannerEventListener
import com.brirarix.ads.InterstitialEventListener
import com.brirarix.ads.RewardedEventListener
import com.brirarix.libs.ads.core.actions.DisplayFullscreenAd
import com.brirarix.libs.ads.core.actions.Start
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.Analytics
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsRepository
import com.brirarix.libs.ads.core.domain.banner.BannerRotationService
import com.brirarix.libs.ads.core.domain.listeners.AdListenersRepository
import com.brirarix.libs.ads.core.domain.policies.AdPoliciesRepository
import com.brirarix.libs.ads.core.domain.policies.AdPolicy
import com.brirarix.libs.ads.core.domain.regulations.CoppaStatus
import com.brirarix.libs.ads.core.domain.regulations.GDPRConsent
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentService
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.domain.session.UserTypeProvider
import com.brirarix.libs.ads.core.domain.waterfalls.MergeWaterfallResult
import com.brirarix.libs.ads.core.domain.waterfalls.MergeWaterfallResultSuccess
import com.brirarix.libs.ads.core.domain.waterfalls.MergeWaterfallService
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.RxUtils
import io.reactivex.Completable

internal class AdsController(
  private val bannerRotationService: BannerRotationService,
  private val displayInterstitialAd: () -> DisplayFullscreenAd,
  private val displayVideoAd: () -> DisplayFullscreenAd,
  private val start: Start,
  private val sessionService: SessionService,
  private val regulationConsentService: RegulationConsentService,
  private val adListenersRepository: AdListenersRepository,
  private val adPolicyRepository: AdPoliciesRepository,
  private val analyticsRepository: AnalyticsRepository,
  private val mergeWaterfallService: MergeWaterfallService
) : BriraRixAdsSdk {

  private val log = Logger(AdsController::class, LoggingPackage.CONTROLLER)

  override fun getGdprConsent(): GDPRConsent = regulationConsentService.gdprConsent

  override fun setGdprConsent(value: GDPRConsent) {
    regulationConsentService.gdprConsent = value
  }

  override fun getCoppaStatus(): CoppaStatus = regulationConsentService.coppaStatus

  override fun setCoppaStatus(value: CoppaStatus) {
    regulationConsentService.coppaStatus = value
  }

  override fun initialize(
    onInitialized: Runnable?
  ) {
    with(RxUtils) {
      // Start runs and completes on IO. Only the user callback is moved to the UI thread. A
      // failed step is logged by Start and ends the routine, and the SDK is still handed on.
      start()
        .runOnIOReturnsOnIO()
        .onErrorComplete()
        .subscribe {
          // When onInitialized is null, the chain still completes and stays registered, but no
          // user code is posted to the UI thread.
          executeOnUiThread {
            onInitialized?.run()
          }
        }
        .addToSubscriptions()
    }
  }

  /**
   * Banner rotations are stopped first and then every subscription registered through
   * addToSubscriptions is disposed, so a pending initialize or show can end before its callback or
   * completion runs.
   */
  override fun stop() {
    bannerRotationService.stopAllBannerRotations()
    RxUtils.disposeEverything()
  }

  /**
   * The location is only logged; readiness depends only on the ad type, so every location gets the
   * same answer.
   */
  override fun isRewardedReadyToShow(location: String): Boolean {
    log.debug(
      "isRewardedReadyToShow",
      mapOf(
        "type" to LogType.CONTROLLER,
        "location" to location
      )
    )
    return isReadyToShow(AdType.REWARDED_VIDEO)
  }

  override fun isInterstitialReadyToShow(location: String): Boolean {
    log.debug(
      "isInterstitialReadyToShow",
      mapOf(
        "type" to LogType.CONTROLLER,
        "location" to location
      )
    )
    return isReadyToShow(AdType.INTERSTITIAL)
  }

  override fun showInterstitial(location: String) {
    // The whole body, including the factory call and the subscribe, runs on IO, so this returns to
    // the caller before any display work starts.
    RxUtils.executeOnIO {
      log.debug(
        "showInterstitial",
        mapOf(
          "type" to LogType.CONTROLLER,
          "location" to location
        )
      )
      // A failure of the display Completable reaches onSubscriptionError and is logged, so it is
      // never thrown back to the caller of showInterstitial.
      safeSubscribe(displayInterstitialAd()(location))
    }
  }

  override fun showRewarded(tag: String) {
    RxUtils.executeOnIO {
      // The tag is logged under the "location" key, which matches the interstitial log and keeps
      // both show paths in one log format.
      log.debug(
        "showRewarded",
        mapOf(
          "type" to LogType.CONTROLLER,
          "location" to tag
        )
      )
      safeSubscribe(displayVideoAd()(tag))
    }
  }

  override fun showBanner(tag: String, bannerContainer: Banner) {
    log.debug(
      "showBanner",
      mapOf(
        "type" to LogType.CONTROLLER,
        "location" to tag
      )
    )
    // The rotation is keyed by the inner banner of the container, so the same container must later
    // be given to stopBanner to end it.
    bannerRotationService.startBannerRotation(tag, bannerContainer.banner)
  }

  override fun stopBanner(bannerContainer: Banner) {
    log.debug(
      "stopBanner",
      mapOf("type" to LogType.CONTROLLER)
    )
    // This stops only the rotation tied to this container's banner; rotations for other banners
    // keep running until stop() is called.
    bannerRotationService.stopBannerRotationForBanner(bannerContainer.banner)
  }

  override fun setUserCantGiveGDPRConsent(status: Boolean) {
    regulationConsentService.setUserCantGiveGDPRConsent(status)
  }

  override fun addBannerListener(listener: BannerEventListener) {
    adListenersRepository.registerBannerAdListener(listener)
  }

  override fun addInterstitialListener(listener: InterstitialEventListener) {
    adListenersRepository.registerInterstitialAdListener(listener)
  }

  override fun addRewardedListener(listener: RewardedEventListener) {
    adListenersRepository.registerRewardedAdListener(listener)
  }

  override fun addAdPolicy(policy: AdPolicy) {
    adPolicyRepository.add(policy)
  }

  override fun addAnalytics(analytics: Analytics) {
    analyticsRepository.add(analytics)
  }

  override fun updateUserTypeProvider(userTypeProvider: UserTypeProvider) {
    sessionService.updateUserTypeProvider(userTypeProvider)
  }

  override fun updateCustomSegmentationTags(tags: Set<String>) {
    sessionService.updateCustomSegmentationTags(tags)
  }

  override fun updateCustomUserId(customUserId: String?) {
    sessionService.updateCustomUserId(customUserId)
  }

  /**
   * Subscribes with both a completion and an error handler and registers the result with RxUtils.
   * If the Completable is null, nothing is subscribed, registered or logged.
   */
  private fun safeSubscribe(
    completable: Completable?
  ) {
    with(RxUtils) {
      completable?.subscribe(
        { onSubscriptionComplete() },
        { onSubscriptionError(it) }
      )?.addToSubscriptions()
    }
  }

  /**
   * Logged under the DISPLAY_ERROR type, since the only callers are the two fullscreen show paths.
   */
  private fun onSubscriptionError(throwable: Throwable) {
    log.error(
      "Subscription error on controller",
      mapOf("type" to LogType.DISPLAY_ERROR),
      throwable
    )
  }

  /**
   * Runs once for each display Completable that completes, and only writes a debug log entry.
   */
  private fun onSubscriptionComplete() {
    log.debug(
      "Subscription complete on controller",
      mapOf("type" to LogType.INITIALIZATION)
    )
  }

  // Ready only when the merged waterfall has at least one entry for the ad type.
  private fun isReadyToShow(adType: AdType): Boolean =
    when (val mergeResult: MergeWaterfallResult = mergeWaterfallService.mergeEntries(adType)) {
      is MergeWaterfallResultSuccess ->
        mergeResult.waterfallEntries.entries.isNotEmpty()
      else -> false
    }
}
