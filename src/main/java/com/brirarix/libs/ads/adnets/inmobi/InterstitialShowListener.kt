/*
 * Turns InMobi interstitial show callbacks into AdShowEvent values pushed onto one RxJava emitter.
 * Every callback logs first, then emits or delegates, all inside a try/catch so an exception from
 * logging, the emitter or a handler is logged instead of escaping into the SDK that invoked the
 * callback. A display failure ends the stream and starts a new preload; a dismissal starts a new
 * preload and lets the reward handler act on the emitter before the close event goes out.
 */
package com.brirarix.libs.ads.adnets.inmobi

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent.Companion.viewClicked
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent.Companion.viewClosed
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent.Companion.viewError
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent.Companion.viewStarted
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import io.reactivex.ObservableEmitter

class InterstitialShowListener(
    private val showEmitter: ObservableEmitter<AdShowEvent>,
    private val interstitialHandler: InmobiInterstitialHandler,
    private val rewardHandler: InmobiRewardHandler,
    private val log: Logger = Logger(
        InterstitialShowListener::class, LoggingPackage.AD_NET
    )
) : InterstitialAdEventListener() {
    override fun onAdClicked(
        interstitial: InMobiInterstitial,
        params: Map<Any, Any>
    ) {
        // Click parameters from the SDK are logged as received; only a viewClicked event is
        // emitted, and the stream stays open.
        try {
            log.debug("onAdClicked", mapOf(
                "type" to LogType.AD_NET,
                "params" to params
            ))
            showEmitter.onNext(viewClicked())
        } catch (e: Exception) {
            log.error("onAdClicked", mapOf(
                "errorMessage" to e.message
            ), e)
        }
    }

    override fun onAdDisplayed(
        interstitial: InMobiInterstitial,
        metaInfo: AdMetaInfo
    ) {
        // The creative id and bid info from the SDK's meta info are logged alongside the
        // viewStarted event.
        try {
            log.debug("onAdDisplayed", mapOf(
                "type" to LogType.AD_NET,
                "creative_id" to metaInfo.creativeID,
                "bid_info" to metaInfo.bidInfo
            ))
            showEmitter.onNext(viewStarted())
        } catch (e: Exception) {
            log.error("onAdDisplayed", mapOf(
                "errorMessage" to e.message
            ), e)
        }
    }

    override fun onAdDisplayFailed(interstitial: InMobiInterstitial) {
        try {
            log.debug("onAdDisplayFailed", mapOf(
                "type" to LogType.AD_NET
            ))
            // The error goes out before onComplete, because an RxJava emitter delivers nothing
            // after it completes.
            showEmitter.onNext(viewError(FAILED_TO_DISPLAY_INTERSTITIAL))
            showEmitter.onComplete()
            // Preloading after a failed display readies the next interstitial for the next show
            // attempt.
            interstitialHandler.preload()
        } catch (e: Exception) {
            log.error("onAdDisplayFailed", mapOf(
                "errorMessage" to e.message
            ), e)
        }
    }

    override fun onAdDismissed(interstitial: InMobiInterstitial) {
        try {
            log.debug("onAdDismissed", mapOf(
                "type" to LogType.AD_NET
            ))
            // Preloading on dismissal means the next show request can find an ad ready.
            interstitialHandler.preload()
            // The reward handler gets the emitter before viewClosed, so anything it emits arrives
            // ahead of the close event; the stream is not completed here.
            rewardHandler.onAdDismissed(showEmitter)
            showEmitter.onNext(viewClosed())
        } catch (e: Exception) {
            log.error("onAdDismissed", mapOf(
                "errorMessage" to e.message
            ), e)
        }
    }

    override fun onRewardsUnlocked(
        interstitial: InMobiInterstitial,
        rewards: Map<Any, Any>?
    ) {
        try {
            log.debug("onRewardsUnlocked", mapOf(
                "type" to LogType.AD_NET,
                "rewards" to rewards
            ))
            // The rewards map is only logged; the reward handler receives the emitter, not the
            // map.
            rewardHandler.onRewardsUnlocked(showEmitter)
        } catch (e: Exception) {
            log.error("onRewardsUnlocked", mapOf(
                "errorMessage" to e.message
            ), e)
        }
    }
}
