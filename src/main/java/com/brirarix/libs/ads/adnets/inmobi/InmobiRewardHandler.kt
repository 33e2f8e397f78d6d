/*
 * Hooks that cache and show listeners call on load, dismissal and reward unlock. Every default
 * does nothing, so the interstitial entry reacts to none.
 */
package com.brirarix.libs.ads.adnets.inmobi

import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import io.reactivex.ObservableEmitter

interface InmobiRewardHandler {
  fun onAdLoadSucceeded() {}

  fun onAdDismissed(showEmitter: ObservableEmitter<AdShowEvent>) {}

  fun onRewardsUnlocked(showEmitter: ObservableEmitter<AdShowEvent>) {}
}
