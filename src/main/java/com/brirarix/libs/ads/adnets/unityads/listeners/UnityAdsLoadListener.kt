/*
 * Turns Unity Ads load callbacks for one placement into a single AdCacheResult on an RxJava
 * emitter. A successful load for the expected placement is recorded in the PlacementRepository
 * before it is reported. A load for any other id is only logged. Every failure becomes a
 * provider-fail value rather than an error signal.
 */
package com.brirarix.libs.ads.adnets.unityads.listeners

import com.brirarix.libs.ads.adnets.unityads.features.Placement
import com.brirarix.libs.ads.adnets.unityads.features.PlacementRepository
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultProviderFail
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultSuccess
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.UnityAds.UnityAdsLoadError
import io.reactivex.SingleEmitter

class UnityAdsLoadListener(
  private val emitter: SingleEmitter<AdCacheResult>,
  private val placement: Placement,
  private val placementRepository: PlacementRepository,
  private val logger: Logger
) : IUnityAdsLoadListener {

  override fun onUnityAdsAdLoaded(placementId: String) {
    logger.debug("onUnityAdsAdLoaded", mapOf("placementId" to placementId))

    // A load whose id differs from the tracked placement leaves the emitter pending.
    if (placementId != placement.placementId) {
      return
    }

    // The placement is stored before the emitter resolves, so code reacting to the success already
    // finds it in the repository.
    placementRepository.set(placementId, placement)

    emitter.onSuccess(AdCacheResultSuccess())
  }

  /**
   * Unlike the load callback, this one does not check the placement id, so a failure for any id
   * resolves the emitter.
   */
  override fun onUnityAdsFailedToLoad(placementId: String, error: UnityAdsLoadError, message: String) {
    logger.debug("onUnityAdsFailedToLoad", mapOf("placementId" to placementId, "error" to error, "message" to message))
    val data = "FailedToLoadAd. Placement: $placementId, Error: $error, Message: $message"
    emitter.onSuccess(AdCacheResultProviderFail(data))
  }
}
