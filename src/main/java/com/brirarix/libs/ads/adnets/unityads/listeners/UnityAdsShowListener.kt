/*
 * Translates Unity Ads show callbacks into a stream of AdShowEvent values on an RxJava
 * ObservableEmitter. Start, click and close events follow the order in which the SDK reports them.
 * For rewarded video, the completion state adds a reward outcome just before close. A show failure
 * emits a view error and then completes the stream.
 */
package com.brirarix.libs.ads.adnets.unityads.listeners

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds.UnityAdsShowCompletionState
import com.unity3d.ads.UnityAds.UnityAdsShowError
import io.reactivex.ObservableEmitter

class UnityAdsShowListener(
  private val adType: AdType,
  private val emitter: ObservableEmitter<AdShowEvent>,
  private val logger: Logger
) : IUnityAdsShowListener {

  override fun onUnityAdsShowFailure(placementId: String, error: UnityAdsShowError, message: String) {
    logger.debug("onUnityAdsShowFailure", mapOf("placementId" to placementId, "error" to error, "message" to message))
    val data = "FailedToShowAd. Placement: $placementId, Error: $error, Message: $message"
    emitter.onNext(AdShowEvent.viewError(data))
    // After onComplete, the emitter passes no further events to subscribers.
    emitter.onComplete()
  }

  override fun onUnityAdsShowStart(placementId: String) {
    logger.debug("onUnityAdsShowStart", mapOf("placementId" to placementId))
    emitter.onNext(AdShowEvent.viewStarted())
  }

  override fun onUnityAdsShowClick(placementId: String) {
    logger.debug("onUnityAdsShowClick", mapOf("placementId" to placementId))
    emitter.onNext(AdShowEvent.viewClicked())
  }

  override fun onUnityAdsShowComplete(placementId: String, state: UnityAdsShowCompletionState) {
    logger.debug("onUnityAdsShowComplete", mapOf("placementId" to placementId))

    // Only REWARDED_VIDEO reports a reward outcome. Other ad types go straight to the close event,
    // whatever the state.
    if (adType == AdType.REWARDED_VIDEO) {
      // COMPLETED maps to rewarded and SKIPPED to not rewarded. Any other state emits no reward
      // event.
      when (state) {
        UnityAdsShowCompletionState.COMPLETED -> emitter.onNext(AdShowEvent.videoRewarded())
        UnityAdsShowCompletionState.SKIPPED -> emitter.onNext(AdShowEvent.videoNotRewarded())
        else -> {}
      }
    }

    // Close is emitted on every completion and comes after any reward event, so subscribers see
    // the outcome before close.
    emitter.onNext(AdShowEvent.viewClosed())
  }
}
