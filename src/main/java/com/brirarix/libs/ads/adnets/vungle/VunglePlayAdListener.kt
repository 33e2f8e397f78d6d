/*
 * Turns Vungle playback callbacks for one show into AdShowEvent values on an RxJava emitter, with
 * the ad type choosing which events are sent. Interstitials and rewarded videos report start,
 * click, close and error, while banners only report clicks. A reward flag is shared between the
 * reward and end callbacks, so a rewarded video that closes without a reward is reported as not
 * rewarded.
 */
package com.brirarix.libs.ads.adnets.vungle

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.error.VungleException
import io.reactivex.ObservableEmitter

internal class VunglePlayAdListener(
    private val showEmitter: ObservableEmitter<AdShowEvent>,
    private val adType: AdType
) : PlayAdCallback {

    private val log = Logger(VunglePlayAdListener::class, LoggingPackage.AD_NET)
    /**
     * Set by onAdRewarded and read and then cleared by the single-argument onAdEnd, so a listener
     * reused for another play starts unrewarded.
     */
    private var didRewardVideo: Boolean = false

    override fun onAdStart(placementId: String) {
        log.debug("onAdStart", mapOf("type" to LogType.AD_NET))
        when (adType) {
            AdType.BANNER -> {
            }
            AdType.REWARDED_VIDEO -> showEmitter.onNext(AdShowEvent.viewStarted())
            AdType.INTERSTITIAL -> showEmitter.onNext(AdShowEvent.viewStarted())
        }
    }

    /**
     * Error is the only callback here that completes the emitter; for banners it sends nothing at
     * all.
     */
    override fun onError(id: String, exception: VungleException) {
        log.debug("onError", mapOf("type" to LogType.AD_NET, "error" to exception.toString()))
        when (adType) {
            AdType.BANNER -> {
            }
            AdType.REWARDED_VIDEO -> {
                showEmitter.onNext(AdShowEvent.viewError("FailedToShowRewarded, Exception: ${exception.message}"))
                showEmitter.onComplete()
            }
            AdType.INTERSTITIAL -> {
                showEmitter.onNext(AdShowEvent.viewError("FailedToShowInterstitial, Exception: ${exception.message}"))
                showEmitter.onComplete()
            }
        }
    }

    override fun creativeId(creativeId: String?) {
        // no-op
    }

    /**
     * Only the single-argument onAdEnd below emits the close events; this overload sends nothing.
     */
    override fun onAdEnd(id: String, completed: Boolean, isCTAClicked: Boolean) {
        // no-op
    }

    override fun onAdViewed(id: String) {
        log.debug("onAdViewed", mapOf("type" to LogType.AD_NET, "placement" to id))
    }

    override fun onAdClick(placementId: String) {
        log.debug("onAdClick", mapOf("type" to LogType.AD_NET, "placementId" to placementId))
        // Sent for every ad type, banners included, unlike the start, error and close events.
        showEmitter.onNext(AdShowEvent.viewClicked())
    }

    override fun onAdRewarded(placementId: String) {
        log.debug("onAdRewarded", mapOf("type" to LogType.AD_NET, "placementId" to placementId))
        didRewardVideo = true
        showEmitter.onNext(AdShowEvent.videoRewarded())
    }

    override fun onAdLeftApplication(id: String) {
        log.debug("onAdLeftApplication", mapOf("type" to LogType.AD_NET, "placementId" to id))
    }

    override fun onAdEnd(placementId: String) {
        log.debug("onAdEnd", mapOf("type" to LogType.AD_NET, "placementId" to placementId))
        when (adType) {
            AdType.BANNER -> {
            }
            AdType.REWARDED_VIDEO -> {
                // Example: a reward followed by end gives videoRewarded, then viewClosed; end with
                // no reward gives videoNotRewarded, then viewClosed. The stream is not completed
                // here.
                if (!didRewardVideo) {
                    showEmitter.onNext(AdShowEvent.videoNotRewarded())
                }
                didRewardVideo = false
                showEmitter.onNext(AdShowEvent.viewClosed())
            }
            AdType.INTERSTITIAL -> {
                showEmitter.onNext(AdShowEvent.viewClosed())
            }
        }
    }
}
