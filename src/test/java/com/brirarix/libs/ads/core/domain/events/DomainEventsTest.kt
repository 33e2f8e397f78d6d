package com.brirarix.libs.ads.core.domain.events

import com.brirarix.ads.BannerEventListener
import com.brirarix.ads.InterstitialEventListener
import com.brirarix.ads.RewardedEventListener
import com.brirarix.libs.ads.core.NonPayingUserTypeProvider
import com.brirarix.libs.ads.core.Session
import com.brirarix.libs.ads.core.actions.NotifyToClientListeners
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.Analytics
import com.brirarix.libs.ads.core.domain.GlobalErrorHandler
import com.brirarix.libs.ads.core.domain.Waterfall
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsLogger
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsParamsMapper
import com.brirarix.libs.ads.core.domain.analytics.AnalyticsRepository
import com.brirarix.libs.ads.core.domain.analytics.AndroidSDKVersionService
import com.brirarix.libs.ads.core.domain.analytics.ImpressionType
import com.brirarix.libs.ads.core.domain.banner.Caching
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsConfigSource
import com.brirarix.libs.ads.core.domain.configuration.Segment
import com.brirarix.libs.ads.core.domain.configuration.WaterfallConfiguration
import com.brirarix.libs.ads.core.domain.configuration.WaterfallsConfiguration
import com.brirarix.libs.ads.core.domain.exceptions.AdapterVersions
import com.brirarix.libs.ads.core.domain.exceptions.InconsistentAdaptersException
import com.brirarix.libs.ads.core.domain.lifecycle.LifecycleListener
import com.brirarix.libs.ads.core.domain.lifecycle.LifecycleNotifier
import com.brirarix.libs.ads.core.domain.listeners.AdListenersRepository
import com.brirarix.libs.ads.core.domain.providers.AdShowEventName
import com.brirarix.libs.ads.core.domain.record
import com.brirarix.libs.ads.core.domain.resetRx
import com.brirarix.libs.ads.core.domain.runRxOnCallingThread
import com.brirarix.libs.ads.core.infrastructure.device.AndroidDeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.battery.BatteryInfoRepository
import com.brirarix.libs.ads.core.infrastructure.device.battery.BatteryInfoService
import com.brirarix.libs.ads.core.infrastructure.device.DefaultIdForAdvertisingService
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfo
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfoService
import com.brirarix.libs.ads.core.infrastructure.device.memory.DeviceMemoryService
import com.brirarix.libs.ads.core.infrastructure.device.LocationService
import com.brirarix.libs.ads.core.infrastructure.device.ReachabilityService
import com.brirarix.libs.ads.core.infrastructure.device.time.WallClockTimer
import com.brirarix.libs.ads.core.utils.RxUtils
import com.google.gson.Gson
import io.reactivex.Single
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The domain event stream as its subscribers see it: host listeners, analytics sinks, lifecycle
 * and global errors.
 */
@RunWith(RobolectricTestRunner::class)
class DomainEventsTest {

    private val bus = EventBus()
    private val events = bus.record()
    private val calls = mutableListOf<String>()
    private val waterfall = Waterfall("wf", AdType.INTERSTITIAL, emptyList(), Segment.emptySegment())

    @Before
    fun setUp() = runRxOnCallingThread()

    @After
    fun tearDown() = resetRx()

    private fun display(adType: AdType, name: AdShowEventName, location: String = "menu") = DisplayEvent(
        name, adType, "op", "wf", "b", "pb", 0, 1, ProviderType.regular, location, "cache",
        ImpressionType.Waterfall, 5L, "", null, null, Segment.emptySegment()
    )

    @Test
    fun `display events and missed opportunities reach the host listeners once each`() {
        val listeners = AdListenersRepository()
        listeners.registerInterstitialAdListener(object : InterstitialEventListener {
            override fun onInterstitialClick(tag: String?) { calls += "click $tag" }
            override fun onInterstitialFail(tag: String?) { calls += "fail $tag" }
            override fun onInterstitialView(tag: String?) { calls += "view $tag" }
            override fun onInterstitialViewStart(tag: String?) { calls += "start $tag" }
            override fun onInterstitialReady() { calls += "ready" }
        })
        listeners.registerRewardedAdListener(object : RewardedEventListener {
            override fun onRewardedClick(tag: String?) { calls += "r-click $tag" }
            override fun onRewardedViewStart(tag: String?) { calls += "r-start $tag" }
            override fun onRewardedFinishWithNoReward(tag: String?) { calls += "no reward $tag" }
            override fun onRewardedFinishWithReward(tag: String?) { calls += "reward $tag" }
            override fun onRewardedFail(tag: String?) { calls += "r-fail $tag" }
            override fun onRewardedReady() { calls += "r-ready" }
            override fun onRewardedFailedToLoad() { calls += "r-failed-load" }
        })
        listeners.registerBannerAdListener(object : BannerEventListener {
            override fun onBannerFail(tag: String?) { calls += "b-fail $tag" }
            override fun onBannerCompleted(tag: String?) { calls += "b-completed $tag" }
        })
        NotifyToClientListeners(bus.asObservable(), listeners)()

        listOf(AdShowEventName.ViewRequest, AdShowEventName.ViewStarted, AdShowEventName.ViewClicked,
            AdShowEventName.ViewError, AdShowEventName.ViewClosed)
            .forEach { bus.onNext(display(AdType.INTERSTITIAL, it)) }
        bus.onNext(display(AdType.REWARDED_VIDEO, AdShowEventName.VideoRewarded, "shop"))
        bus.onNext(display(AdType.REWARDED_VIDEO, AdShowEventName.VideoNotRewarded, "shop"))
        bus.onNext(display(AdType.BANNER, AdShowEventName.ViewCompleted, "top"))
        DisplayTracker(bus).trackMissedOpportunity("op2", "menu", waterfall, -1, "cache", emptyList(), null)

        assertEquals(
            listOf("start menu", "click menu", "view menu", "reward shop", "no reward shop", "b-completed top", "fail menu"),
            calls
        )
    }

    @Test
    fun `tracked events reach every analytics sink with the base params, a failing sink aside`() {
        val context = RuntimeEnvironment.getApplication()
        val base = AdsConfig.disabledConfig()
        val tagged = WaterfallConfiguration("wf", emptyList(), listOf("t1", "t2"))
        val config = base.copy(waterfallsConfiguration = WaterfallsConfiguration(tagged, tagged, tagged))
        val devices = AndroidDeviceInfoService(
            context, LocationService(), ReachabilityService(context), DeviceMemoryService(context),
            BatteryInfoService(context, BatteryInfoRepository()), DefaultIdForAdvertisingService(context)
        )
        val sent = mutableListOf<Pair<String, Map<String, Any>>>()
        val failing = object : Analytics {
            override fun sendEvent(eventName: String, eventParams: Map<String, Any>) = throw IllegalStateException("down")
        }
        val sink = object : Analytics {
            override fun sendEvent(eventName: String, eventParams: Map<String, Any>) { sent += eventName to eventParams }
        }
        fun logger(deviceInfoService: DeviceInfoService) = AnalyticsLogger(
            AnalyticsRepository(listOf(failing, sink)), bus.asObservable(),
            AnalyticsParamsMapper(
                deviceInfoService,
                Session(context, WallClockTimer, NonPayingUserTypeProvider(), emptySet(), null, emptyMap(), bus),
                AdsConfigSource.cads, config, WallClockTimer, AndroidSDKVersionService(), null, Gson()
            )
        )
        logger(devices).start()

        bus.onNext(display(AdType.INTERSTITIAL, AdShowEventName.ViewStarted))
        bus.onNext(CadsRequestEvent())
        bus.onNext(BannerRefreshUpdateStatus("banner", Caching))

        val (name, params) = sent.single()
        assertEquals("ads:view-start", name)
        assertEquals("b", params["provider"])
        assertEquals("INTERSTITIAL", params["type"])
        assertEquals("9.0.0", params["sdkVersion"])
        assertEquals("t1,t2", params["waterfallTags"])

        // Without device facts the event still goes out, with its own params only.
        sent.clear()
        val noDevice = object : DeviceInfoService {
            override fun get(): Single<DeviceInfo> = Single.error(IllegalStateException("no device"))
        }
        RxUtils.disposeEverything()
        logger(noDevice).start()
        bus.onNext(display(AdType.INTERSTITIAL, AdShowEventName.ViewClicked))
        assertEquals("ads:view-click", sent.single().first)
        assertEquals(null, sent.single().second["sdkVersion"])
    }

    @Test
    fun `lifecycle changes and unhandled errors are sent on the bus`() {
        var resumed = 0
        val notifier = LifecycleNotifier(listOf(object : LifecycleListener {
            override fun onActivityResume() { resumed++ }
        }), bus)
        notifier.onActivityResume()
        notifier.onActivityPause()
        notifier.onActivityDestroy()
        assertEquals(1, resumed)
        assertEquals(
            listOf(LifeCycleState.willEnterForeground, LifeCycleState.willEnterBackground, LifeCycleState.willTerminate),
            events.filterIsInstance<LifeCycleEvent>().map { it.state }
        )

        val handler = GlobalErrorHandler(bus)
        RxJavaPlugins.onError(IllegalArgumentException("bug"))
        handler.uncaughtException(Thread.currentThread(), RuntimeException("crash"))
        assertEquals(listOf("bug", "crash"), events.filterIsInstance<ExceptionEvent>().map { it.e.message })

        val inconsistent = InconsistentAdaptersException("max", mapOf("a" to AdapterVersions("1", "2")))
        try {
            handler.uncaughtException(Thread.currentThread(), RuntimeException(inconsistent))
            fail("an inconsistent adapters error is rethrown")
        } catch (e: InconsistentAdaptersException) {
            assertTrue(events.filterIsInstance<ExceptionEvent>().size == 2)
        }
    }
}
