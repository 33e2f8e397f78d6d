/*
 * Tracks whether the current Fyber video earned a reward and, on dismissal, emits exactly one of
 * videoRewarded or videoNotRewarded, then clears the flag; a new successful load also clears it.
 */
package com.brirarix.libs.ads.adnets.fyber

import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import io.reactivex.ObservableEmitter

class FyberDefaultRewardHandler : FyberRewardHandler {
  private var didRewardVideo: Boolean = false

  override fun onAdLoadSucceeded() {
    didRewardVideo = false
  }

  override fun onAdRewarded(showEmitter: ObservableEmitter<AdShowEvent>) {
    // Only records the reward; nothing is emitted until dismissal.
    didRewardVideo = true
  }

  // The reward outcome is only reported once the ad is dismissed
  override fun onAdDismissed(showEmitter: ObservableEmitter<AdShowEvent>) {
    if (!didRewardVideo) {
      showEmitter.onNext(AdShowEvent.videoNotRewarded())
    } else {
      showEmitter.onNext(AdShowEvent.videoRewarded())
    }
    didRewardVideo = false
  }
}
