/*
 * Drives the SDK through one scripted run in which each step starts from a callback of the step
 * before. onCreate lays out a banner strip, subscribes to domain events, registers this activity
 * as all three listeners and then initializes. The init completion waits for and shows the
 * interstitial. Closing the interstitial waits for and shows the rewarded video. The reward shows
 * the banner, and the banner's ViewStarted event schedules the stop that sets done. Each follow-up
 * goes through runOnUiThread, which runs it at once when already on the main thread and posts it
 * otherwise.
 */
package com.brirarix.example

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.brirarix.ads.BannerContainer
import com.brirarix.ads.BannerEventListener
import com.brirarix.ads.BriraRixAds
import com.brirarix.ads.InterstitialEventListener
import com.brirarix.ads.RewardedEventListener
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.events.DisplayEvent
import com.brirarix.libs.ads.core.domain.providers.AdShowEventName
import io.reactivex.disposables.Disposable

/**
 * A host app's Activity: it starts the SDK, registers its listeners and, once ads are ready, shows
 * an interstitial, then a rewarded video, then a banner, printing what the listeners and the
 * domain events report.
 */
class ExampleActivity : Activity(), InterstitialEventListener, RewardedEventListener, BannerEventListener {
    /**
     * Bound to the main looper, so the whenReady polls and the delayed banner stop run on the main
     * thread, where the show calls are made.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var banner: BannerContainer
    private lateinit var events: Disposable

    /** True once every step has run. */
    @Volatile
    var done = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        banner = BannerContainer(this)
        setContentView(FrameLayout(this).apply {
            // The strip is 90dp converted to pixels and as wide as its parent: at density 2.0 that
            // is 180 px, and at 3.0 it is 270 px.
            addView(banner, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (90 * resources.displayMetrics.density).toInt()))
        })
        events = BriraRixAds.getDomainEventsObservable().subscribe { event ->
            if (event is DisplayEvent) {
                report("event: ${event.adType} ${event.name} by ${event.providerId} at ${event.location}")
                // Only the banner's ViewStarted display event leads to the stop, and bannerShown
                // is posted to the main thread because the subscriber's thread is not fixed here.
                if (event.adType == AdType.BANNER && event.name == AdShowEventName.ViewStarted) runOnUiThread { bannerShown() }
            } else {
                report("event: ${event.javaClass.simpleName}")
            }
        }
        BriraRixAds.addInterstitialListener(this)
        BriraRixAds.addRewardedListener(this)
        BriraRixAds.addBannerListener(this)
        // The listeners and the event subscription are in place before initialize, so callbacks
        // from the chain that starts in its completion block reach this activity.
        BriraRixAds.initialize(this) {
            report("SDK initialized")
            whenReady({ BriraRixAds.isInterstitialReadyToShow() }) { BriraRixAds.showInterstitial(this, "level-end") }
        }
    }

    override fun onDestroy() {
        // The subscription is disposed before the SDK is stopped, so events sent while stopping no
        // longer reach report.
        events.dispose()
        BriraRixAds.stop()
        super.onDestroy()
    }

    private fun whenReady(ready: () -> Boolean, action: () -> Unit) {
        // Checks ready() at once and then every 100 ms, re-posting itself on the main handler
        // until the check passes, and then runs action exactly once.
        if (ready()) action() else handler.postDelayed({ whenReady(ready, action) }, 100)
    }

    private fun bannerShown() {
        handler.postDelayed({
            // The done check keeps a second ViewStarted from stopping the banner or reporting it
            // twice.
            if (!done) {
                BriraRixAds.stopBanner(this, banner)
                report("banner stopped")
                done = true
            }
        }, 1000)
    }

    private fun report(line: String) = println("[example] $line")

    override fun onInterstitialViewStart(tag: String?) = report("interstitial started ($tag)")
    override fun onInterstitialClick(tag: String?) = report("interstitial clicked ($tag)")
    override fun onInterstitialFail(tag: String?) = report("interstitial failed ($tag)")
    override fun onInterstitialReady() = report("interstitial ready")

    override fun onInterstitialView(tag: String?) {
        report("interstitial closed ($tag)")
        // Closing the interstitial is the only thing that starts the rewarded step.
        runOnUiThread { whenReady({ BriraRixAds.isRewardedReadyToShow() }) { BriraRixAds.showRewarded(this, "bonus-coins") } }
    }

    override fun onRewardedViewStart(tag: String?) = report("rewarded video started ($tag)")
    override fun onRewardedClick(tag: String?) = report("rewarded video clicked ($tag)")
    override fun onRewardedFail(tag: String?) = report("rewarded video failed ($tag)")
    override fun onRewardedReady() = report("rewarded video ready")
    override fun onRewardedFailedToLoad() = report("rewarded video failed to load")
    override fun onRewardedFinishWithNoReward(tag: String?) = report("rewarded video finished without reward ($tag)")

    override fun onRewardedFinishWithReward(tag: String?) {
        report("rewarded video finished with reward ($tag)")
        // Only a rewarded finish with reward moves on to the banner. The no-reward, failure and
        // load-failure callbacks only report.
        runOnUiThread { BriraRixAds.showBanner(this, banner, "main-menu") }
    }

    override fun onBannerFail(tag: String?) = report("banner failed ($tag)")
    override fun onBannerCompleted(tag: String?) = report("banner completed ($tag)")
}
