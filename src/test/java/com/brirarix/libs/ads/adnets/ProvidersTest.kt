/*
 * Creates each ad network adapter through ProviderFactory and initializes it on a Robolectric
 * Activity. The tests check that consent and child-directed settings reach the network's SDK, and
 * that interstitial, rewarded and banner placements cache and show the expected event sequences.
 * For bidding adapters they also check what goes to the auction and how a won bid is shown. The
 * helpers subscribe to the adapters' Singles and Observables, then idle the main looper, and read
 * results only after that idle, because the callbacks arrive on the looper.
 */
package com.brirarix.libs.ads.adnets

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdkUtils
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.auctions.CacheBidParams
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingLogger
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingProviderService
import com.brirarix.libs.ads.core.domain.banner.BANNER_VIEW_TAG
import com.brirarix.libs.ads.core.domain.banner.Banner
import com.brirarix.libs.ads.core.domain.configuration.AdMobConfig
import com.brirarix.libs.ads.core.domain.configuration.AdPlacement
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsProviderTestMode
import com.brirarix.libs.ads.core.domain.configuration.AdsProvidersConfigs
import com.brirarix.libs.ads.core.domain.configuration.AdsStatus
import com.brirarix.libs.ads.core.domain.configuration.AppLovinConfig
import com.brirarix.libs.ads.core.domain.configuration.FyberConfig
import com.brirarix.libs.ads.core.domain.configuration.InMobiConfig
import com.brirarix.libs.ads.core.domain.configuration.RtbAdProvider
import com.brirarix.libs.ads.core.domain.configuration.UnityAdsConfig
import com.brirarix.libs.ads.core.domain.configuration.VungleConfig
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.domain.providers.AdShowEventName
import com.brirarix.libs.ads.core.domain.providers.AdShowEventName.VideoRewarded
import com.brirarix.libs.ads.core.domain.providers.AdShowEventName.ViewClosed
import com.brirarix.libs.ads.core.domain.providers.AdShowEventName.ViewStarted
import com.brirarix.libs.ads.core.domain.providers.ProviderService
import com.brirarix.libs.ads.core.domain.regulations.CoppaStatus
import com.brirarix.libs.ads.core.domain.regulations.GDPRConsent
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentReader
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.providers.AndroidClassResolver
import com.brirarix.libs.ads.core.infrastructure.providers.ProviderFactory
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.inmobi.sdk.InMobiSdk
import com.unity3d.ads.metadata.MetaData
import com.vungle.warren.Vungle
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/**
 * Each network's adapter, created by ProviderFactory as the SDK creates it, over the SDK
 * stand-ins in stubs/ (which call back on the main looper, as the real SDKs do).
 */
@RunWith(RobolectricTestRunner::class)
class ProvidersTest {
    private lateinit var activity: Activity

    /**
     * These are the expected event names of a shown fullscreen ad. The rewarded list adds
     * VideoRewarded between start and close.
     */
    private val fullscreen = listOf(ViewStarted, ViewClosed)
    private val rewarded = listOf(ViewStarted, VideoRewarded, ViewClosed)

    @Before
    fun setUp() {
        // AppLovin caches on the io scheduler; run it in line so results arrive in order.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // Each test gets a new, fully set-up Activity. Banner tests replace its content view.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Removes the io scheduler override so it does not carry into other test classes.
     */
    @After
    fun tearDown() = RxJavaPlugins.reset()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The regulation reader handed to the adapter at init. Only the GDPR answer varies per test;
     * COPPA starts UNKNOWN and no regulation is reported for the user.
     */
    private class Consent(override var gdprConsent: GDPRConsent) : RegulationConsentReader {
        override var coppaStatus = CoppaStatus.UNKNOWN
        override val userCantGiveGDPRConsent = false
        override fun hasUserRegulation(regulation: String) = false
        override val analyticsData: Map<String, Any> = emptyMap()
    }

    /**
     * A dynamic proxy implements SessionService, and every method call on it returns null, so no
     * members need to be written.
     */
    private val session = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(SessionService::class.java)
    ) { _, _, _ -> null } as SessionService

    /**
     * Starts from the disabled config, turns ads on and sets the providers. Real-time bidding is
     * ACTIVE only when at least one RtbAdProvider is passed. For example, config(p) gives INACTIVE
     * with no RTB providers, and config(p, rtb) gives ACTIVE with [rtb].
     */
    private fun config(providers: AdsProvidersConfigs, vararg rtb: RtbAdProvider): AdsConfig {
        val disabled = AdsConfig.disabledConfig()
        return disabled.copy(
            adsEnabled = true,
            providersConfiguration = providers,
            realTimeBiddingConfiguration = disabled.realTimeBiddingConfiguration.copy(
                status = if (rtb.isEmpty()) AdsStatus.INACTIVE else AdsStatus.ACTIVE,
                rtbProviders = rtb.toList()
            )
        )
    }

    /**
     * Subscribes, then idles the main looper so the network callback runs, then requires exactly
     * one value. A Single still pending after the idle fails the assertion instead of waiting.
     */
    private fun <T : Any> Single<T>.await(): T = test().also { idle() }.assertValueCount(1).values().single()

    /**
     * Collects the event names emitted by the time the looper is idle. Completion is not required,
     * so a stream still open after ViewClosed still passes.
     */
    private fun Observable<AdShowEvent>.names(): List<AdShowEventName> =
        test().also { idle() }.values().map { it.adShowEventName }

    /**
     * The provider as the SDK gets it, by its name in ProviderFactory, initialized on an Activity.
     */
    private fun initialized(name: String, config: AdsConfig, consent: GDPRConsent = GDPRConsent.UNKNOWN): ProviderService {
        // getValue throws when the factory has no provider under that name.
        val provider = ProviderFactory(AndroidClassResolver()).providers.getValue(name)
        val result = provider.initWithProviderConfig(
            activity, config, RealTimeBiddingLogger(EventBus()), Consent(consent), session
        ).await()
        // When initialization fails, the result's error text becomes the assertion message.
        assertTrue(result.error, result.success)
        assertTrue(provider.isInitialized)
        assertEquals(name, provider.providerId)
        return provider
    }

    private fun assertShows(provider: ProviderService, adType: AdType, placementId: String, events: List<AdShowEventName>) {
        // The order matters. The ad must be cached before show, and the second show proves the
        // first one consumed the cache.
        val cached = provider.cache(adType, placementId).await()
        assertTrue(cached.reason, cached.success)
        assertTrue(provider.hasCache(adType, placementId))
        assertEquals(events, provider.show(adType, placementId, "level-end").names())
        // A shown ad is used up: showing it again fails and ends the stream.
        assertFalse(provider.hasCache(adType, placementId))
        provider.show(adType, placementId, "level-end").assertFails()
    }

    private fun Observable<AdShowEvent>.assertFails() {
        // A failed show must emit exactly one ViewError and complete, rather than ending the
        // stream with an error.
        test().also { idle() }.assertComplete().assertValue { it.adShowEventName == AdShowEventName.ViewError }
    }

    /**
     * Runs the same cycle as assertShows, but through the bidding path. The markup is cached
     * against the placement, while the bid cache is checked by ad type only. The expected events
     * are always the fullscreen pair, which is why the vungle test, whose bid show also rewards,
     * does not use this helper.
     */
    private fun assertShowsBid(provider: RealTimeBiddingProviderService, adType: AdType, placementId: String, markup: String) {
        val cached = provider.cacheBid(CacheBidParams(adType, placementId, markup, "html", "bid-1")).await()
        assertTrue(cached.reason, cached.success)
        assertTrue(provider.hasBidCache(adType))
        assertEquals(fullscreen, provider.showBid(adType, "level-end").names())
        assertFalse(provider.hasBidCache(adType))
        provider.showBid(adType, "level-end").assertFails()
    }

    /**
     * The banner is laid out in its container as on screen; its size choice starts the load.
     */
    private fun bannerEvents(provider: ProviderService, placementId: String): List<AdShowEventName> {
        // A new container becomes the content view on each call, so bannerAdView finds the banner
        // of the latest call.
        val container = RelativeLayout(activity)
        activity.setContentView(container)
        // The subscription is made before layout so the test subscriber also keeps events emitted
        // on the later idle, when the size choice starts the load.
        val events = provider.showBanner(placementId, "menu", Banner(activity, container)).test()
        idle()
        val exactly = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        // An exact 800 by 100 pixel measure and layout gives the banner container a size without a
        // real window pass.
        container.measure(exactly(800), exactly(100))
        container.layout(0, 0, 800, 100)
        idle()
        // Only events emitted up to the second idle are returned. A banner that has not answered
        // yet gives an empty list.
        return events.values().map { it.adShowEventName }
    }

    /** The network's own view inside the banner just shown. */
    private fun bannerAdView(): View =
        activity.window.decorView.findViewWithTag<ViewGroup>(BANNER_VIEW_TAG).getChildAt(0)

    @Test
    fun admob() {
        val admob = initialized("admob", config(AdsProvidersConfigs(adMobConfig = AdMobConfig(testMode = AdsProviderTestMode.FILL))))
        // In FILL test mode this device is registered as a test device.
        assertEquals(1, MobileAds.getRequestConfiguration().testDeviceIds.size)
        assertShows(admob, AdType.INTERSTITIAL, "ca-app-pub-1/1", fullscreen)
        assertShows(admob, AdType.REWARDED_VIDEO, "ca-app-pub-1/2", rewarded)
        assertEquals(listOf(ViewStarted), bannerEvents(admob, "ca-app-pub-1/3"))
        // A refresh loads the next ad into the view already attached.
        (bannerAdView() as AdView).adListener.onAdLoaded()

        // The COPPA setting must reach the global RequestConfiguration. In the AdMob library, 1 is
        // the TRUE value of tagForChildDirectedTreatment, and likewise of tagForUnderAgeOfConsent
        // below.
        admob.coppaStatus = CoppaStatus.CHILD_TREATMENT_TRUE
        assertEquals(1, MobileAds.getRequestConfiguration().tagForChildDirectedTreatment)
        admob.setUserCantGiveGDPRConsent(true)
        assertEquals(1, MobileAds.getRequestConfiguration().tagForUnderAgeOfConsent)
    }

    @Test
    fun applovin() {
        // GRANTED consent at init is expected to reach AppLovin's privacy settings before any ad
        // is cached.
        val applovin = initialized(
            "applovin", config(AdsProvidersConfigs(appLovinConfig = AppLovinConfig(key = "sdk-key"))), GDPRConsent.GRANTED
        )
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity))
        assertShows(applovin, AdType.INTERSTITIAL, "inter-zone", fullscreen)
        assertShows(applovin, AdType.REWARDED_VIDEO, "video-zone", rewarded)
        assertEquals(listOf(ViewStarted), bannerEvents(applovin, "banner-zone"))
        // The expected height goes through AppLovin's own dp-to-pixel helper so that it matches
        // the device density.
        assertEquals(AppLovinSdkUtils.dpToPx(activity, 50), bannerAdView().layoutParams.height)
        // A tablet gets the 90 dp tall LEADER size.
        RuntimeEnvironment.setQualifiers("sw600dp")
        // The events are not checked here. The call only lays out a new banner under the sw600dp
        // qualifiers so its height can be read.
        bannerEvents(applovin, "banner-zone")
        assertEquals(AppLovinSdkUtils.dpToPx(activity, 90), bannerAdView().layoutParams.height)

        // Changing consent or COPPA after init must update the network's settings at once, with no
        // new init.
        applovin.gdprConsent = GDPRConsent.NOT_GRANTED
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity))
        applovin.coppaStatus = CoppaStatus.CHILD_TREATMENT_TRUE
        assertTrue(AppLovinPrivacySettings.isAgeRestrictedUser(activity))
    }

    @Test
    fun unityAdsWaterfall() {
        val unity = initialized(
            "unityads", config(AdsProvidersConfigs(unityAds = UnityAdsConfig(appId = "1234567"))), GDPRConsent.GRANTED
        )
        // Unity's consent is read back from its MetaData store under the gdpr.consent key.
        assertEquals(true, MetaData(activity).get("gdpr.consent"))
        assertShows(unity, AdType.INTERSTITIAL, "video", fullscreen)
        assertShows(unity, AdType.REWARDED_VIDEO, "rewardedVideo", rewarded)
        // This adapter's banner show is expected to end in ViewError alone.
        assertEquals(listOf(AdShowEventName.ViewError), bannerEvents(unity, "banner"))

        unity.gdprConsent = GDPRConsent.NOT_GRANTED
        assertEquals(false, MetaData(activity).get("gdpr.consent"))
    }

    @Test
    fun unityAdsBid() {
        // Listing unityads with an interstitial placement makes real-time bidding active, and the
        // adapter must then be a RealTimeBiddingProviderService for the cast below.
        val rtb = RtbAdProvider("unityads", "1234567", listOf(AdPlacement("rtb-video", AdType.INTERSTITIAL)))
        val unity = initialized(
            "unityads", config(AdsProvidersConfigs(unityAds = UnityAdsConfig(appId = "1234567")), rtb)
        ) as RealTimeBiddingProviderService

        // The auction sends the SDK's token as buyer_id; the bid's markup goes back to the SDK.
        val data = unity.getProviderData(AdType.INTERSTITIAL)!!.toProviderData()
        // The provider data holds an entry keyed by the provider id. Its buyer_id must be
        // non-empty, but its value is not checked.
        assertTrue((data["unityads"] as Map<*, *>)["buyer_id"].toString().isNotEmpty())
        assertShowsBid(unity, AdType.INTERSTITIAL, "rtb-video", "unityads:auction-1")
    }

    @Test
    fun fyber() {
        // Fyber starts with NOT_GRANTED, the reverse of the other tests, so both directions of the
        // consent switch are covered.
        val fyber = initialized(
            "fyber", config(AdsProvidersConfigs(fyberConfig = FyberConfig(appId = "fyber-app"))), GDPRConsent.NOT_GRANTED
        )
        assertEquals(false, InneractiveAdManager.getGdprConsent())
        assertShows(fyber, AdType.INTERSTITIAL, "spot-1", fullscreen)
        assertShows(fyber, AdType.REWARDED_VIDEO, "spot-2", rewarded)
        assertEquals(listOf(ViewStarted), bannerEvents(fyber, "spot-3"))

        fyber.gdprConsent = GDPRConsent.GRANTED
        assertEquals(true, InneractiveAdManager.getGdprConsent())
    }

    @Test
    fun inmobi() {
        // InMobi bids on placement 2001, while the waterfall uses 1001 to 1003, so the bidding and
        // waterfall paths use separate placements.
        val rtb = RtbAdProvider("inmobi", "account", listOf(AdPlacement("2001", AdType.INTERSTITIAL)))
        val inmobiConfig = InMobiConfig(accountId = "account", interstitialPlacement = "1001")
        val inmobi = initialized("inmobi", config(AdsProvidersConfigs(inmobiConfig = inmobiConfig), rtb), GDPRConsent.GRANTED)
        // InMobi keeps consent in a JSON object, and the test reads it back through InMobi's
        // consent-available key.
        assertTrue(InMobiSdk.getGdprConsent().getBoolean(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE))
        assertShows(inmobi, AdType.INTERSTITIAL, "1001", fullscreen)
        assertShows(inmobi, AdType.REWARDED_VIDEO, "1002", rewarded)
        assertEquals(listOf(ViewStarted), bannerEvents(inmobi, "1003"))

        // The bid preloaded at init is what the auction sends for InMobi.
        val bidding = inmobi as RealTimeBiddingProviderService
        val expected = mapOf("providerId" to "inmobi", "inmobi" to mapOf("bidprice" to 1.0))
        assertEquals(expected, bidding.getProviderData(AdType.INTERSTITIAL)!!.toProviderData())
        // Only the interstitial, the one ad type with an RTB placement, has provider data.
        assertNull(bidding.getProviderData(AdType.REWARDED_VIDEO))
        // InMobi's bid is cached with empty markup.
        assertShowsBid(bidding, AdType.INTERSTITIAL, "2001", "")
        // Its dismissal preloads the next bid.
        assertEquals(expected, bidding.getProviderData(AdType.INTERSTITIAL)!!.toProviderData())

        inmobi.gdprConsent = GDPRConsent.NOT_GRANTED
        assertFalse(InMobiSdk.getGdprConsent().getBoolean(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE))
    }

    @Test
    fun vungle() {
        val rtb = RtbAdProvider("vungle", "vungle-app", listOf(AdPlacement("BID-1", AdType.INTERSTITIAL)))
        val vungle = initialized(
            "vungle", config(AdsProvidersConfigs(vungleConfig = VungleConfig(appId = "vungle-app")), rtb), GDPRConsent.GRANTED
        )
        // GRANTED at init must map to Vungle's OPTED_IN status, and NOT_GRANTED later to
        // OPTED_OUT.
        assertEquals(Vungle.Consent.OPTED_IN, Vungle.getConsentStatus())
        // VunglePlayAdListener passes Vungle's reward callback on for every ad type.
        assertShows(vungle, AdType.INTERSTITIAL, "INTER-1", rewarded)
        assertShows(vungle, AdType.REWARDED_VIDEO, "REWARD-1", rewarded)
        // This adapter's banner show is expected to end in ViewError alone.
        assertEquals(listOf(AdShowEventName.ViewError), bannerEvents(vungle, "BANNER-1"))

        val bidding = vungle as RealTimeBiddingProviderService
        val data = bidding.getProviderData(AdType.INTERSTITIAL)!!.toProviderData()
        // The auction data for Vungle must carry a non-empty token under the provider's key.
        assertTrue((data["vungle"] as Map<*, *>)["token"].toString().isNotEmpty())
        // The bid is cached and shown by hand, not through assertShowsBid, because this bid show
        // emits the rewarded sequence.
        val cached = bidding.cacheBid(CacheBidParams(AdType.INTERSTITIAL, "BID-1", "<markup/>", "html", "bid-1")).await()
        assertTrue(cached.success)
        assertEquals(rewarded, bidding.showBid(AdType.INTERSTITIAL, "level-end").names())

        vungle.gdprConsent = GDPRConsent.NOT_GRANTED
        assertEquals(Vungle.Consent.OPTED_OUT, Vungle.getConsentStatus())
    }
}
