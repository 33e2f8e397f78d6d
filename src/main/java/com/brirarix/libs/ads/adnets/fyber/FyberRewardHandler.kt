/*
 * Lets a fullscreen listener hand its load, reward and dismiss moments to one object, which writes
 * any reward outcome to the show stream.
 */
package com.brirarix.libs.ads.adnets.fyber

import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import io.reactivex.ObservableEmitter

/**
 * Every method defaults to a no-op, so interstitials can use an empty object.
 */
interface FyberRewardHandler {
  fun onAdLoadSucceeded() {}

  fun onAdRewarded(showEmitter: ObservableEmitter<AdShowEvent>) {}

  fun onAdDismissed(showEmitter: ObservableEmitter<AdShowEvent>) {}
}
