/*
 * Tracks whether a reward was unlocked between a load and the dismissal that follows. On dismissal
 * it emits videoRewarded or videoNotRewarded, then clears the flag. The flag is also cleared on
 * each successful load, so an earlier showing cannot carry its reward over.
 */
package com.brirarix.libs.ads.adnets.inmobi

import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import io.reactivex.ObservableEmitter

class InmobiDefaultRewardHandler : InmobiRewardHandler {
    private var didRewardVideo = false

    override fun onAdLoadSucceeded() {
        didRewardVideo = false
    }

    override fun onAdDismissed(showEmitter: ObservableEmitter<AdShowEvent>) {
        if (!didRewardVideo) {
            showEmitter.onNext(AdShowEvent.videoNotRewarded())
        } else {
            showEmitter.onNext(AdShowEvent.videoRewarded())
        }
        // The flag is cleared after emitting, so a second dismissal without a new unlock reports
        // not rewarded.
        didRewardVideo = false
    }

    override fun onRewardsUnlocked(showEmitter: ObservableEmitter<AdShowEvent>) {
        didRewardVideo = true
    }
}
