/*
 * Robolectric tests that drive the public BriraRixAds API end to end. Each test records listener
 * callbacks as text in calls and domain events in events, then waits for conditions through
 * SdkHost.await. tearDown disposes the event subscription and resets SdkHost after every test.
 * initializeAndCache is the common start: register one listener for all three ad kinds,
 * initialize, and wait until both full-screen formats are ready.
 */
package com.brirarix.ads

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.sdk.AppLovinPrivacySettings
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.Analytics
import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason
import com.brirarix.libs.ads.core.domain.events.BannerRefreshUpdateStatus
import com.brirarix.libs.ads.core.domain.events.DomainEvent
import com.brirarix.libs.ads.core.domain.events.LifeCycleEvent
import com.brirarix.libs.ads.core.domain.events.LifeCycleState
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicy
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicyReject
import com.brirarix.libs.ads.core.domain.policies.ShowAdPolicySuccess
import com.brirarix.libs.ads.core.domain.regulations.CoppaStatus
import com.brirarix.stubs.ExchangeServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's jobs as a host calls them through BriraRixAds, against the stand-in configuration
 * server, exchange and ad network SDKs.
 */
@RunWith(RobolectricTestRunner::class)
class BriraRixAdsTest {
    /**
     * Thread-safe lists, because assertions read them while callbacks may still be added.
     */
    private val calls = CopyOnWriteArrayList<String>()
    private val events = CopyOnWriteArrayList<DomainEvent>()
    /**
     * JUnit builds a new instance for each test, so each test subscribes once and tearDown
     * disposes that subscription.
     */
    private val eventsSubscription = BriraRixAds.getDomainEventsObservable().subscribe { events.add(it) }

    private val listener = object : InterstitialEventListener, RewardedEventListener, BannerEventListener {
        override fun onInterstitialClick(tag: String?) { calls.add("interstitial click $tag") }
        override fun onInterstitialFail(tag: String?) { calls.add("interstitial fail $tag") }
        // onInterstitialView is recorded as "close", and the show tests wait for that entry as the
        // end of a display.
        override fun onInterstitialView(tag: String?) { calls.add("interstitial close $tag") }
        override fun onInterstitialViewStart(tag: String?) { calls.add("interstitial start $tag") }
        override fun onInterstitialReady() { calls.add("interstitial ready") }
        override fun onRewardedClick(tag: String?) { calls.add("rewarded click $tag") }
        override fun onRewardedViewStart(tag: String?) { calls.add("rewarded start $tag") }
        override fun onRewardedFinishWithNoReward(tag: String?) { calls.add("rewarded no reward $tag") }
        override fun onRewardedFinishWithReward(tag: String?) { calls.add("rewarded reward $tag") }
        override fun onRewardedFail(tag: String?) { calls.add("rewarded fail $tag") }
        override fun onRewardedReady() { calls.add("rewarded ready") }
        override fun onRewardedFailedToLoad() { calls.add("rewarded failed to load") }
        override fun onBannerFail(tag: String?) { calls.add("banner fail $tag") }
        override fun onBannerCompleted(tag: String?) { calls.add("banner completed $tag") }
    }

    @After
    fun tearDown() {
        eventsSubscription.dispose()
        SdkHost.reset()
    }

    private fun initializeAndCache(activity: Activity = SdkHost.activity()): Activity {
        BriraRixAds.addInterstitialListener(listener)
        BriraRixAds.addRewardedListener(listener)
        BriraRixAds.addBannerListener(listener)
        SdkHost.initialize(activity)
        // Waits until both interstitial and rewarded report ready. The result is asserted, so a
        // caching failure fails the test here.
        assertTrue(SdkHost.await { BriraRixAds.isInterstitialReadyToShow() && BriraRixAds.isRewardedReadyToShow() })
        return activity
    }

    @Test
    fun initializeFetchesTheConfigurationCachesAndFeedsTheAnalyticsSinks() {
        val sent = CopyOnWriteArrayList<String>()
        BriraRixAds.addAnalytics(object : Analytics {
            override fun sendEvent(eventName: String, eventParams: Map<String, Any>) { sent.add(eventName) }
        })
        // Counting requests first lets the test pick out the request made by this initialization.
        val requestsBefore = SdkHost.server.requests().size
        assertFalse(BriraRixAds.isInterstitialReadyToShow())
        initializeAndCache()
        // The first new configuration request must carry the server's application id as its first
        // application_id value.
        assertEquals(SdkHost.server.applicationId(), SdkHost.server.requests()[requestsBefore]["application_id"]!![0])
        assertTrue(SdkHost.await { sent.contains("ads:initialization-routine-finished") })
    }

    @Test
    fun initializeTakesTheApplicationContext() {
        var initialized = false
        // Passes the Application instead of an Activity, and the callback flag shows that
        // initialize completes with it.
        BriraRixAds.initialize(SdkHost.activity().application) { initialized = true }
        assertTrue(SdkHost.await { initialized })
    }

    @Test
    fun showInterstitialCallsTheHostAndNotifiesTheImpressionOfTheShownBid() {
        val activity = initializeAndCache()
        BriraRixAds.showInterstitial(activity, "level-end")
        assertTrue(SdkHost.await { "interstitial close level-end" in calls })
        // For this tag there must be exactly start then close, in that order, with no duplicate
        // and no fail.
        assertEquals(listOf("interstitial start level-end", "interstitial close level-end"), calls.filter { it.endsWith("level-end") })
        // The impression notice is looked for in the exchange server's request log.
        assertTrue(SdkHost.await { ExchangeServer.shared().requests().any { it.contains("/impression") } })
    }

    @Test
    fun showRewardedRewardsTheHost() {
        val activity = initializeAndCache()
        BriraRixAds.showRewarded(activity, "bonus")
        assertTrue(SdkHost.await { "rewarded reward bonus" in calls })
        // The first callback for this tag must be the view start.
        assertEquals("rewarded start bonus", calls.first { it.endsWith("bonus") })
    }

    @Test
    fun showBannerRotatesIntoTheContainerAndStopBannerRemovesIt() {
        val activity = initializeAndCache()
        val container = BannerContainer(activity)
        // Places the container in the content view with a fixed 1200 by 200 layout before any
        // banner is shown.
        activity.setContentView(FrameLayout(activity).apply { addView(container, FrameLayout.LayoutParams(1200, 200)) })
        // The banner view lands in child 0 of the container; child 1 is checked after stopBanner.
        val shown = container.getChildAt(0) as ViewGroup
        BriraRixAds.showBanner(activity, container, "home")
        assertTrue(SdkHost.await { shown.childCount == 1 })
        // Also waits for at least one BannerRefreshUpdateStatus domain event.
        assertTrue(SdkHost.await { events.any { it is BannerRefreshUpdateStatus } })
        BriraRixAds.stopBanner(activity, container)
        // stopBanner must leave both container children empty.
        assertTrue(SdkHost.await { shown.childCount == 0 && (container.getChildAt(1) as ViewGroup).childCount == 0 })
    }

    @Test
    fun afterStopInitializeStartsTheSdkAgain() {
        val activity = initializeAndCache()
        BriraRixAds.stop()
        SdkHost.initialize(activity)
        BriraRixAds.showInterstitial(activity, "again")
        assertTrue(SdkHost.await { "interstitial close again" in calls })
        // Each callback once: the stop ended the first start's subscriptions
        assertEquals(listOf("interstitial start again", "interstitial close again"), calls.filter { it.endsWith("again") })
    }

    @Test
    fun segmentationReachesTheNextConfigurationRequest() {
        initializeAndCache()
        // Only requests after this point count, so the segmentation change must trigger a new
        // configuration request.
        val requestsBefore = SdkHost.server.requests().size
        BriraRixAds.updateCustomUserId("player-7")
        BriraRixAds.updateCustomSegmentationTags(setOf("whale"))
        assertTrue(SdkHost.await {
            // In a single request, tags must contain whale and custom_user_id must be exactly
            // player-7.
            SdkHost.server.requests().drop(requestsBefore)
                .any { it["tags"]?.contains("whale") == true && it["custom_user_id"] == listOf("player-7") }
        })
    }

    @Test
    fun consentAndCoppaGivenBeforeInitializeReachTheProviders() {
        // Both are set before initialize, and the AppLovin checks below show they are applied when
        // the SDK starts.
        BriraRixAds.setHasGDPRConsent(GDPRConsent.GRANTED)
        BriraRixAds.setIsApplicationChildDirected(CoppaStatus.CHILD_TREATMENT_TRUE)
        val activity = SdkHost.initialize()
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity))
        assertTrue(AppLovinPrivacySettings.isAgeRestrictedUser(activity))
        // A change after initialize must reach AppLovin at once, without waiting and without a new
        // initialize.
        BriraRixAds.setHasGDPRConsent(GDPRConsent.NOT_GRANTED)
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity))
    }

    @Test
    fun aPolicyRejectingInterstitialsLeavesRewardedVideosReady() {
        // The flag is reset in finally so the registered policy stops rejecting once this test
        // ends.
        var rejecting = true
        BriraRixAds.addAdPolicy(object : ShowAdPolicy {
            // Rejects only interstitials and only while rejecting is true; every other case
            // succeeds.
            override fun shouldShowAd(adType: AdType, isRTBProvider: Boolean) =
                if (rejecting && adType == AdType.INTERSTITIAL) ShowAdPolicyReject(DisplayFailedReason.INTERSTITIAL_DISABLED)
                else ShowAdPolicySuccess()
        })
        try {
            val activity = SdkHost.initialize()
            assertTrue(SdkHost.await { BriraRixAds.isRewardedReadyToShow() })
            // Under the rejecting policy, rewarded ads cache while the interstitial stays not
            // ready.
            assertFalse(BriraRixAds.isInterstitialReadyToShow())
            BriraRixAds.addInterstitialListener(listener)
            BriraRixAds.showInterstitial(activity, "blocked")
            // A rejected show surfaces as the fail callback carrying the tag.
            assertTrue(SdkHost.await { "interstitial fail blocked" in calls })
        } finally {
            rejecting = false
        }
    }

    @Test
    fun theConfigurationOnDiskServesWhenTheServerFails() {
        val activity = initializeAndCache()
        // The second start runs after a reset with the server down, so readiness must come from
        // the configuration the first start left on disk.
        SdkHost.reset()
        SdkHost.server.setUnavailable(true)
        initializeAndCache(activity)
        // Counts exchange requests so that only notices from this show are inspected.
        val noticesBefore = ExchangeServer.shared().requests().size
        BriraRixAds.showInterstitial(activity, "offline")
        assertTrue(SdkHost.await { "interstitial close offline" in calls })
        // The impression notice carries the application of the configuration read from disk
        assertTrue(SdkHost.await {
            ExchangeServer.shared().requests().drop(noticesBefore)
                .any { it.contains("/impression") && it.contains("\"applicationId\":\"${SdkHost.server.applicationId()}\"") }
        })
    }

    @Test
    fun withoutAnyConfigurationAdsAreOffAndShowsFail() {
        // The server is down from the first start in this test.
        SdkHost.server.setUnavailable(true)
        BriraRixAds.addInterstitialListener(listener)
        val activity = SdkHost.initialize()
        assertFalse(BriraRixAds.isInterstitialReadyToShow())
        BriraRixAds.showInterstitial(activity, "nothing")
        assertTrue(SdkHost.await { "interstitial fail nothing" in calls })
    }

    @Test
    fun launcherExtrasSwitchOnTestMode() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .putExtra("GAID", "test-gaid").putExtra("APP_ID", SdkHost.server.applicationId()).putExtra("PUBLISHER_ID", "test-publisher")
        val activity = Robolectric.buildActivity(Activity::class.java, intent).setup().get()
        val requestsBefore = SdkHost.server.requests().size
        initializeAndCache(SdkHost.withMetaData(activity, "another-app"))
        // The GAID extra must appear as the first device_id.gaid value of the next configuration
        // request.
        assertEquals("test-gaid", SdkHost.server.requests()[requestsBefore]["device_id.gaid"]!![0])
    }

    @Test
    fun theAppGoingToTheBackgroundAndBackIsADomainEvent() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        SdkHost.initialize(SdkHost.withMetaData(controller.get()))
        // Pause then stop sends the activity to the background; start then resume brings it back.
        controller.pause().stop()
        assertTrue(SdkHost.await { events.contains(LifeCycleEvent(LifeCycleState.willEnterBackground)) })
        // Cleared so the foreground check cannot match an earlier event.
        events.clear()
        controller.start().resume()
        assertTrue(SdkHost.await { events.contains(LifeCycleEvent(LifeCycleState.willEnterForeground)) })
    }
}
